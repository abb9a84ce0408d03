// Stand-in for Brigadier: not the real library; a small working replacement written from ATLAS's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Turns one space-separated word of the input into an argument value. */
@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
