// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands): who sent a command, the
// console (no player) or an online player.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * This stub ignores broadcastToOps, while in Minecraft true also sends the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (player == null) {
            System.out.println("[to console] " + message.get().getString());
        } else {
            player.sendSystemMessage(message.get());
        }
    }
}
