// Stand-in for the RootShell library (not served): a shell never opens here (RootTools.getShell throws).
package com.stericson.RootShell.execution;

public class Shell {
    public enum ShellContext { NORMAL, SYSTEM_APP }

    public static ShellContext defaultContext = ShellContext.NORMAL;

    public Command add(Command command) { return command; }
}
