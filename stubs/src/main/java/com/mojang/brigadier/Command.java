// Stand-in for Brigadier: not the real library; a small working replacement written from ATLAS's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The action at a command node; its int is what CommandDispatcher.execute returns. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
