// Stand-in for the PDF SDK's licence check, which is not served: it refuses every serial and key.
package com.foxit.sdk.common;

public class Library {

    /** Returns 0 for a valid licence; this stand-in has none, so it always answers an error. */
    public static int initialize(String sn, String key) {
        return 1;
    }
}
