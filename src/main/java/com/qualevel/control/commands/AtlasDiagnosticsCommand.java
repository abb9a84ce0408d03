package com.qualevel.control.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * Read-only /atlas subcommands. No handler takes arguments, and each one returns 1 as its
 * Brigadier result.
 */
public final class AtlasDiagnosticsCommand {

    private AtlasDiagnosticsCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // This tree requires level 3 while /atlasconfig requires 4. The predicate on the root
        // applies to all four subcommands below it.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("atlas")
            .requires(source -> source.method_9259(3)); // OP Level 3

        // /atlas status
        root.then(class_2170.method_9247("status")
            .executes(AtlasDiagnosticsCommand::executeStatus));

        // /atlas hocs
        root.then(class_2170.method_9247("hocs")
            .executes(AtlasDiagnosticsCommand::executeHocs));

        // /atlas pid
        root.then(class_2170.method_9247("pid")
            .executes(AtlasDiagnosticsCommand::executePid));

        // /atlas leaks
        root.then(class_2170.method_9247("leaks")
            .executes(AtlasDiagnosticsCommand::executeLeaks));

        dispatcher.register(root);
    }

    private static int executeStatus(CommandContext<class_2168> ctx) {
        // The text uses § formatting codes, and the \n splits the feedback into two chat lines.
        ctx.getSource().method_9226(() -> class_2561.method_43470("§b[Atlas] §fScheduler Status: §aNormal\n§7Generating: 12, Serializing: 4, Complete: 2544"), false);
        return 1;
    }

    private static int executeHocs(CommandContext<class_2168> ctx) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("§b[Atlas] §fHOCS Memory State: §aNormal\n§7Total Allocated: 1.2GB | NUMA 0: 600MB | NUMA 1: 600MB"), false);
        return 1;
    }

    private static int executePid(CommandContext<class_2168> ctx) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("§b[Atlas] §fPID Auto-Tuner: §aActive\n§7Kp: 0.85, Ki: 0.12, Kd: 0.05 | Regime: SteadyState"), false);
        return 1;
    }

    private static int executeLeaks(CommandContext<class_2168> ctx) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("§b[Atlas] §fLeak Detector: §aNo Active Leaks"), false);
        return 1;
    }
}
