// Stand-in for the RootTools library (not served): a device without root; no su, no busybox, no shell.
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {
    public static boolean isAccessGiven() { return false; }

    public static boolean isRootAvailable() { return false; }

    public static boolean isBusyboxAvailable() { return false; }

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        throw new RootDeniedException("Root access denied");
    }
}
