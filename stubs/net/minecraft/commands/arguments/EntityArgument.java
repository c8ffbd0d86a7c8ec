// Stand-in for Minecraft's EntityArgument (net.minecraft.commands.arguments): one word, an online
// player's name or @a for every online player.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
            // Only an exact name or @a matches here. Minecraft also accepts other selectors such
            // as @p, @s, @r and UUIDs.
            if (selector.equals("@a") || player.getName().getString().equals(selector)) {
                found.add(player);
            }
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }

    @Override
    public String parse(String input) {
        return input;
    }
}
