// Stand-in for Brigadier: not the real library; a small working replacement written from ATLAS's callers.
package com.mojang.brigadier.builder;

import java.util.Objects;

/** A node matched by one fixed word. */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        if (Objects.requireNonNull(literal, "literal").isEmpty() || literal.contains(" ")) {
            throw new IllegalArgumentException("A literal is one non-empty word: '" + literal + "'");
        }
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    @Override
    protected LiteralArgumentBuilder<S> self() {
        return this;
    }

    @Override
    public String getName() {
        return literal;
    }
}
