// Stand-in for the PDF SDK's document, which is not served: it hands on to Apache PDFBox.
package com.foxit.sdk.pdf;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.Progressive;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;

public class PDFDoc {

    private final byte[] bytes;
    private PDDocument document;

    public PDFDoc(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Opens the bytes with the password; an error when they are no PDF or the password is wrong. */
    public Progressive startLoad(byte[] password, boolean cacheStream, Object pause) {
        try {
            document = Loader.loadPDF(bytes, new String(password));
            return new Progressive(true);
        } catch (IOException e) {
            return new Progressive(false);
        }
    }

    public PDFPage getPage(int index) throws PDFException {
        if (document == null || index < 0 || index >= document.getNumberOfPages()) {
            throw new PDFException("No page " + index);
        }
        return new PDFPage(document, index);
    }
}
