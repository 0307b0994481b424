// Stand-in for Brigadier's command tree nodes: a literal word or a typed argument, with its children.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /**
     * A null type makes a literal node that matches its own name.
     */
    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /**
     * A node registered twice under one name is merged: the later command wins and the children
     * of both are kept.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> child : node.getChildren()) {
            existing.addChild(child);
        }
    }

    /**
     * Returns the parsed argument value, or null for a literal.
     */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) {
            return type.parse(reader);
        }
        int start = reader.getCursor();
        if (reader.getRemaining().startsWith(name)) {
            reader.setCursor(start + name.length());
            if (!reader.canRead() || reader.peek() == ' ') {
                return null;
            }
        }
        reader.setCursor(start);
        throw new CommandSyntaxException("Expected literal " + name, reader.getString(), start);
    }
}
