// Stand-in for Brigadier's ParseResults: how far a command parsed, and why it stopped.
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandNode<S> lastNode;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContext<S> context, CommandNode<S> lastNode, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.lastNode = lastNode;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    /**
     * Brigadier's real ParseResults has no such getter; its last node comes from the context
     * builder's node list.
     */
    public CommandNode<S> getLastNode() {
        return lastNode;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
