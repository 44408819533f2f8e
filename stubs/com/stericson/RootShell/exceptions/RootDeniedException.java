// Stand-in for the RootShell library (not served): thrown when no root shell can be opened.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) { super(message); }
}
