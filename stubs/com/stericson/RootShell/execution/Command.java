// Stand-in for the RootShell library (not served): a shell command with its id; output lines go to commandOutput.
package com.stericson.RootShell.execution;

public class Command {
    public final int id;
    public final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {}
}
