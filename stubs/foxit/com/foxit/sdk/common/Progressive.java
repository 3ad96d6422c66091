// Stand-in for the PDF SDK's progressive task: the stand-in does the work when a task starts.
package com.foxit.sdk.common;

public class Progressive {

    private final boolean done;

    public Progressive(boolean done) {
        this.done = done;
    }

    /** 0 for an error, 1 while work remains, 2 once finished. */
    public int resume() {
        return done ? 2 : 0;
    }
}
