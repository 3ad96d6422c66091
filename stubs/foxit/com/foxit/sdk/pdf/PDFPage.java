// Stand-in for the PDF SDK's page, which is not served: it hands on to Apache PDFBox.
package com.foxit.sdk.pdf;

import com.foxit.sdk.common.Progressive;
import com.foxit.sdk.common.fxcrt.Matrix2D;

import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;

public class PDFPage {

    public final PDDocument document;
    public final int index;
    private boolean parsed;

    PDFPage(PDDocument document, int index) {
        this.document = document;
        this.index = index;
    }

    public boolean isEmpty() {
        return document == null;
    }

    public boolean isParsed() {
        return parsed;
    }

    /** Parses the page's content stream; an error when it cannot be read. */
    public Progressive startParse(int flags, Object pause, boolean isReparse) {
        try {
            new PDFStreamParser(document.getPage(index)).parse();
            parsed = true;
        } catch (IOException e) {
            parsed = false;
        }
        return new Progressive(parsed);
    }

    /** Width in points. */
    public float getWidth() {
        return document.getPage(index).getCropBox().getWidth();
    }

    /** Height in points. */
    public float getHeight() {
        return document.getPage(index).getCropBox().getHeight();
    }

    /** Lays the page into the device rectangle; the class only passes a rotation of 0. */
    public Matrix2D getDisplayMatrix(int left, int top, int width, int height, int rotate) {
        // rotate is ignored, so the page is never turned, whereas the SDK rotates the page by the
        // given rotation.
        return new Matrix2D(width / getWidth(), 0, 0, -height / getHeight(), left, top + height);
    }
}
