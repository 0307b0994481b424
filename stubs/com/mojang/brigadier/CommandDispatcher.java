// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses input against them and runs the matching node.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContext<S> context = new CommandContext<>(source, command);
        CommandNode<S> node = root;
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    break;
                }
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> matched = null;
            errors.clear();
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", command, reader.getCursor());
                    }
                    if (value != null) {
                        context.putArgument(child.getName(), value);
                    }
                    // This stub keeps the first usable child that parses and stops trying the
                    // rest, whereas Brigadier's parser tries every relevant child and keeps the
                    // best of the parses.
                    matched = child;
                    break;
                } catch (CommandSyntaxException error) {
                    // A word that is not this literal is no error; only arguments report one.
                    if (!child.isLiteral()) {
                        errors.put(child, error);
                    }
                }
            }
            if (matched == null) {
                reader.setCursor(node == root ? start : start - 1);
                break;
            }
            node = matched;
        }
        return new ParseResults<>(context, node == root ? null : node, reader, new LinkedHashMap<>(errors));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getReader().getString();
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw new CommandSyntaxException(parse.getLastNode() == null ? "Unknown command" : "Incorrect argument for command", input, parse.getReader().getCursor());
        }
        if (parse.getLastNode() == null || parse.getLastNode().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return parse.getLastNode().getCommand().run(parse.getContext());
    }
}
