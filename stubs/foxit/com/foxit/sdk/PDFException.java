// Stand-in for the PDF SDK's exception, which is not served; see stubs/foxit.
package com.foxit.sdk;

public class PDFException extends Exception {

    public PDFException(String message) {
        super(message);
    }
}
