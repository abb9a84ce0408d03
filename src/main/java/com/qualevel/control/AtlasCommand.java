/*
 * Registers an "atlas" command tree with metrics, status and budget subcommands that print
 * read-only snapshots back to the caller. Each subcommand reads current values from the
 * MetricsCollector or PolicyEngine given at construction and sends one or more formatted lines
 * through the command source. None of them changes state, so they can run at any time.
 */
package com.qualevel.control;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AtlasCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Command");
    private final MetricsCollector metrics;
    private final PolicyEngine policyEngine;

    public AtlasCommand(MetricsCollector metrics, PolicyEngine policyEngine) {
        this.metrics = metrics;
        this.policyEngine = policyEngine;
    }

    public void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires predicate sits on the root literal, so Brigadier applies it to every
        // subcommand below it; a source that fails it can run none of them.
        dispatcher.register(class_2170
            .method_9247("atlas")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("metrics")
                .executes(this::showMetrics))
            .then(class_2170.method_9247("status")
                .executes(this::showStatus))
            .then(class_2170.method_9247("budget")
                .executes(this::showBudget)));
    }

    private int showMetrics(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // Each message is built inside a supplier, so the string formatting happens only if the
        // source asks for the text.
        source.method_9226(() -> class_2561.method_43470(String.format(
            "[ATLAS] TPS: %.1f | MSPT: %.1fms | Heap: %.1f%%",
            metrics.getCurrentTPS(),
            metrics.getCurrentMSPT(),
            metrics.getHeapUsagePercent())), false);

        // Integer division truncates toward zero: 3,670,016 bytes is 3.5 MiB but prints as 3 MB.
        source.method_9226(() -> class_2561.method_43470(String.format(
            "[ATLAS] Off-heap: %d MB | Gen queue: %d | IO queue: %d",
            metrics.getOffHeapAllocatedBytes() / (1024L * 1024L),
            metrics.getGenerationQueueDepth(),
            metrics.getIOQueueDepth())), false);

        source.method_9226(() -> class_2561.method_43470(String.format(
            "[ATLAS] Throughput: %.1f chunks/s | Total generated: %d",
            metrics.getGenerationThroughput(),
            metrics.getTotalChunksGenerated())), false);

        // Brigadier takes the returned int as the command result; 1 marks one successful
        // execution.
        return 1;
    }

    private int showStatus(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // The map is a fresh ConcurrentHashMap, so lines print in no fixed order, and an empty map
        // prints only the header line.
        Map<String, Double> durations = metrics.getAverageStatusDurations();
        source.method_9226(() -> class_2561.method_43470("[ATLAS] Average status durations:"), false);
        for (Map.Entry<String, Double> entry : durations.entrySet()) {
            // Key and value are copied into locals so each supplier lambda captures effectively
            // final values from its own entry.
            String statusName = entry.getKey();
            double ms = entry.getValue();
            source.method_9226(() -> class_2561.method_43470(String.format("  %s: %.2fms", statusName, ms)), false);
        }
        return 1;
    }

    private int showBudget(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // getCurrentBudget returns the value the last policy interval stored without stepping the
        // PID, so running this command repeatedly leaves the controller untouched.
        double budget = policyEngine.getCurrentBudget();
        String compression = policyEngine.getPreferredCompression().name();
        source.method_9226(() -> class_2561.method_43470(String.format(
            "[ATLAS] Budget multiplier: %.2f | Compression: %s",
            budget, compression)), false);
        return 1;
    }
}
