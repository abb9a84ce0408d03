// Stand-in for Brigadier: not the real library; a small working replacement written from ATLAS's callers.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Holds the registered command tree and runs input against it. Input is split on spaces; each
 * word is matched first against the literal children of the current node, then parsed by its
 * argument children in registration order.
 */
public final class CommandDispatcher<S> {

    private final Node<S> root = new Node<>("", null, source -> true, null);

    /**
     * Adds the command tree built by the builder. A literal that is already registered is merged
     * into: the existing node keeps its requirement, a new command replaces the old one, and the
     * children are merged the same way, recursively.
     */
    public synchronized void register(LiteralArgumentBuilder<S> command) {
        root.add(command);
    }

    /**
     * Runs the input for the source and returns the command's result.
     *
     * @throws CommandSyntaxException if the input names no registered command, a node's
     *         requirement fails for the source, an argument is missing, malformed or out of range,
     *         the input ends at a node without a command, or the command itself throws it
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.strip();
        if (trimmed.isEmpty()) {
            throw new CommandSyntaxException("Empty command");
        }
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command;
        synchronized (this) {
            Node<S> node = root;
            for (String word : trimmed.split(" +")) {
                Node<S> next = node.literals.get(word);
                CommandSyntaxException parseError = null;
                if (next == null) {
                    for (Node<S> argument : node.arguments.values()) {
                        try {
                            arguments.put(argument.name, argument.type.parse(word));
                            next = argument;
                            break;
                        } catch (CommandSyntaxException e) {
                            if (parseError == null) {
                                parseError = e;
                            }
                        }
                    }
                }
                if (next == null) {
                    if (parseError != null) {
                        throw parseError;
                    }
                    throw new CommandSyntaxException(node == root
                            ? "Unknown command '" + word + "'"
                            : "Unknown argument '" + word + "' in '" + trimmed + "'");
                }
                if (!next.requirement.test(source)) {
                    throw new CommandSyntaxException("Not permitted: '" + word + "' in '" + trimmed + "'");
                }
                node = next;
            }
            if (node.command == null) {
                throw new CommandSyntaxException(node.arguments.isEmpty()
                        ? "Incomplete command '" + trimmed + "'"
                        : "Missing argument <" + node.arguments.keySet().iterator().next() + "> in '" + trimmed + "'");
            }
            command = node.command;
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** A registered node; literal when type is null. Guarded by the dispatcher's lock. */
    private static final class Node<S> {
        final String name;
        final ArgumentType<?> type;
        final Predicate<S> requirement;
        Command<S> command;
        final Map<String, Node<S>> literals = new LinkedHashMap<>();
        final Map<String, Node<S>> arguments = new LinkedHashMap<>();

        Node(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
            this.name = name;
            this.type = type;
            this.requirement = requirement;
            this.command = command;
        }

        /** Adds the builder as a child, or merges it into the child of the same kind and name. */
        void add(ArgumentBuilder<S, ?> builder) {
            ArgumentType<?> type = builder instanceof RequiredArgumentBuilder<?, ?> argument ? argument.getType() : null;
            Map<String, Node<S>> siblings = type == null ? literals : arguments;
            Node<S> child = siblings.get(builder.getName());
            if (child == null) {
                child = new Node<>(builder.getName(), type, builder.getRequirement(), builder.getCommand());
                siblings.put(child.name, child);
            } else if (builder.getCommand() != null) {
                child.command = builder.getCommand();
            }
            for (ArgumentBuilder<S, ?> grandchild : builder.getChildren()) {
                child.add(grandchild);
            }
        }
    }
}
