/*
 * Registers the operator-only /atlasconfig command with Brigadier. "reload" re-reads the config
 * file through AtlasConfig.load, and "set pidGainP <value>" writes a double into the instance
 * returned by AtlasConfig.get(). Each handler reports back to the command source and returns 1 on
 * success or 0 on failure, following Brigadier's result convention.
 */
package com.qualevel.control.commands;

import com.qualevel.config.AtlasConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public final class AtlasConfigCommand {

    private AtlasConfigCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The permission predicate sits on the root node, so every subcommand added below it
        // inherits the same check.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("atlasconfig")
            .requires(source -> source.method_9259(4)); // OP Level 4

        // /atlasconfig reload
        root.then(class_2170.method_9247("reload")
            .executes(AtlasConfigCommand::executeReload));

        // /atlasconfig set <key> <value>
        root.then(class_2170.method_9247("set")
            .then(class_2170.method_9247("pidGainP")
                .then(class_2170.method_9244("value", DoubleArgumentType.doubleArg(0.0, 5.0))
                    .executes(ctx -> executeSetDouble(ctx, "pidGainP", DoubleArgumentType.getDouble(ctx, "value")))))
        );

        dispatcher.register(root);
    }

    /**
     * Any exception from load is caught here, so a bad file never escapes the command; the sender
     * gets the exception text and the command returns 0.
     */
    private static int executeReload(CommandContext<class_2168> ctx) {
        try {
            AtlasConfig.load(AtlasConfig.file(), false);
        } catch (Exception e) {
            ctx.getSource().method_9213(class_2561.method_43470("§c[Atlas] Config not reloaded, current config kept: " + e));
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("§a[Atlas] Config force-reloaded from disk. Hot/Warm parameters applied."), true);
        return 1;
    }

    /**
     * Brigadier has already bounded the value to 0.0–5.0, so "set pidGainP 7" is rejected before
     * this runs, while "set pidGainP 0.8" writes 0.8. The default branch answers any key that has
     * no case here.
     */
    private static int executeSetDouble(CommandContext<class_2168> ctx, String key, double value) {
        // Patches the live config instance in place
        AtlasConfig current = AtlasConfig.get();

        switch (key) {
            case "pidGainP": current.pidGainP = value; break;
            default:
                ctx.getSource().method_9213(class_2561.method_43470("§c[Atlas] Unknown or un-hot-reloadable config key."));
                return 0;
        }

        ctx.getSource().method_9226(() -> class_2561.method_43470("§a[Atlas] Set " + key + " to " + value + " (HOT reload applied)"), true);
        return 1;
    }
}
