// Stand-in for Brigadier's ArgumentType (com.mojang.brigadier.arguments), which no registry here
// serves: it parses the word it is given, or the rest of the line when it is greedy.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String input) throws CommandSyntaxException;

    default boolean isGreedy() {
        return false;
    }
}
