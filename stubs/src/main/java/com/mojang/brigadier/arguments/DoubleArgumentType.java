// Stand-in for Brigadier: not the real library; a small working replacement written from ATLAS's callers.
package com.mojang.brigadier.arguments;

import java.util.regex.Pattern;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A decimal number within [min, max], written like 1, -0.5 or .25. */
public final class DoubleArgumentType implements ArgumentType<Double> {

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private final double min;
    private final double max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        // Unlike Brigadier, whose doubleArg(min, max) does not check its bounds, this stub throws
        // when min exceeds max or either is NaN.
        if (!(min <= max)) {
            throw new IllegalArgumentException("min " + min + " is above max " + max);
        }
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String word) throws CommandSyntaxException {
        if (!NUMBER.matcher(word).matches()) {
            throw new CommandSyntaxException("Expected a number, found '" + word + "'");
        }
        double value = Double.parseDouble(word);
        if (value < min) {
            throw new CommandSyntaxException("Number must not be less than " + min + ", found " + word);
        }
        if (value > max) {
            throw new CommandSyntaxException("Number must not be more than " + max + ", found " + word);
        }
        return value;
    }
}
