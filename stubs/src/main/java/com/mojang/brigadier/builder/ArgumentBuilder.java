// Stand-in for Brigadier: not the real library; a small working replacement written from ATLAS's callers.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

/**
 * What literal and argument builders share: children, a requirement on the source (default: any
 * source) and an optional command. B is the concrete builder, so chained calls keep its type.
 */
public abstract class ArgumentBuilder<S, B extends ArgumentBuilder<S, B>> {

    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract B self();

    public B then(ArgumentBuilder<S, ?> child) {
        children.add(Objects.requireNonNull(child, "child"));
        return self();
    }

    public B requires(Predicate<S> requirement) {
        this.requirement = Objects.requireNonNull(requirement, "requirement");
        return self();
    }

    public B executes(Command<S> command) {
        this.command = command;
        return self();
    }

    /** The node's name: the literal word, or the argument's name. */
    public abstract String getName();

    public List<ArgumentBuilder<S, ?>> getChildren() {
        return List.copyOf(children);
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** The command, or null when this node cannot end a command. */
    public Command<S> getCommand() {
        return command;
    }
}
