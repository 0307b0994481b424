// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run, with where it stopped.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /**
     * Takes plain text, where Brigadier builds the message from a CommandExceptionType and a
     * Message.
     */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int from = Math.max(0, cursor - 10);
        return rawMessage + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
