// Stand-in for Brigadier's StringArgumentType (com.mojang.brigadier.arguments), which no registry
// here serves.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Returns the input unchecked, whereas Brigadier's word reads only unquoted-string characters.
     */
    @Override
    public String parse(String input) {
        return input;
    }

    @Override
    public boolean isGreedy() {
        return greedy;
    }
}
