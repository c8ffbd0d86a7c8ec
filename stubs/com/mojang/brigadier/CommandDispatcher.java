// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier), which no registry here serves:
// it keeps the registered command tree and runs a line through it word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * A literal matches its own word and is tried before the arguments beside it; a word argument
     * takes one word, a greedy one the rest of the line. The deepest matched node's command runs.
     */
    public int execute(String line, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        String rest = line.trim();
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            String afterWord = space < 0 ? "" : rest.substring(space + 1).trim();
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    rest = afterWord;
                    break;
                }
            }
            if (next == null) {
                for (ArgumentBuilder<S, ?> child : children) {
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                        boolean greedy = argument.getType().isGreedy();
                        context.putArgument(argument.getName(), argument.getType().parse(greedy ? rest : word));
                        rest = greedy ? "" : afterWord;
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incorrect argument: " + word);
            }
            node = next;
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line.trim());
        }
        return node.getCommand().run(context);
    }
}
