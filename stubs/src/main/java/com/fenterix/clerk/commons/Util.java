// Stand-in for the host platform's Util: small I/O helpers.
package com.fenterix.clerk.commons;

import java.io.Closeable;
import java.io.IOException;

public final class Util {

    private Util() {
    }

    /** Closes quietly; accepts null. */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do on a failed close
        }
    }
}
