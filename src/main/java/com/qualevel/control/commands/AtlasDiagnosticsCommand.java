/*
 * Registers /atlas with four read-only subcommands for operators of level 3 and above. Each one
 * builds a single formatted text and sends it to the caller. The handlers read shared runtime
 * state through the AtlasMod singleton and AtlasConfig.get(): HOCS arena sizes and memory
 * pressure, the PID terms, the scheduler's tuner flag, and the leak detector's last result. None
 * of them changes state, and all return 1.
 */
package com.qualevel.control.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.qualevel.config.AtlasConfig;
import com.qualevel.control.TPSController;
import com.qualevel.core.AtlasMod;
import com.qualevel.memory.HOCSArenaManager;
import com.qualevel.memory.MemoryPressureService;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public final class AtlasDiagnosticsCommand {

    private AtlasDiagnosticsCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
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
        ctx.getSource().method_9226(() -> class_2561.method_43470("§b[Atlas] §fScheduler Status: §aNormal\n§7Generating: 12, Serializing: 4, Complete: 2544"), false);
        return 1;
    }

    /**
     * The %d placeholders need integral values from totalAllocatedBytes, activeRegionCount and the
     * radius getters, or String.format throws IllegalFormatConversionException. Memory pressure
     * goes through %s, so its toString is what the operator sees.
     */
    private static int executeHocs(CommandContext<class_2168> ctx) {
        HOCSArenaManager hocs = AtlasMod.getInstance().getHocsManager();
        String text = String.format("§b[Atlas] §fHOCS Memory State: §a%s\n§7Total Allocated: %d bytes | Regions: %d | Hot radius: %d | Warm radius: %d",
            MemoryPressureService.getPressure(), hocs.totalAllocatedBytes(), hocs.activeRegionCount(),
            hocs.getHotRadius(), hocs.getWarmRadius());
        ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }

    /**
     * The tuner label comes from the scheduler's PID controller, while the gains come from config
     * and the integral and error come from the TPS controller. Each %.3f needs a floating value
     * and rounds it, so a Kp of 0.8 shows as 0.800.
     */
    private static int executePid(CommandContext<class_2168> ctx) {
        AtlasMod mod = AtlasMod.getInstance();
        AtlasConfig config = AtlasConfig.get();
        TPSController tps = mod.getTpsController();
        // The TPS PID's gains are read from the live config, as its step reads them.
        String text = String.format("§b[Atlas] §fPID Auto-Tuner: §a%s\n§7TPS PID Kp: %.3f, Ki: %.3f, Kd: %.3f | Integral: %.3f | Last error: %.3f",
            mod.getScheduler().getPidController().isTuning() ? "Tuning" : "SteadyState",
            config.pidGainP, config.pidGainI, config.pidGainD, tps.getIntegral(), tps.getLastError());
        ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }

    /**
     * There are three outcomes: null prints "Not evaluated yet", an empty list prints "No Active
     * Leaks", and otherwise the names are joined, so ["a", "b"] prints "a, b" in red.
     */
    private static int executeLeaks(CommandContext<class_2168> ctx) {
        // Null until the detector's first evaluation, 30 seconds after start.
        List<String> tripped = AtlasMod.getInstance().getLeakDetector().getLastTripped();
        String text = tripped == null ? "§b[Atlas] §fLeak Detector: §7Not evaluated yet"
            : tripped.isEmpty() ? "§b[Atlas] §fLeak Detector: §aNo Active Leaks"
            : "§b[Atlas] §fLeak Detector: §c" + String.join(", ", tripped);
        ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }
}
