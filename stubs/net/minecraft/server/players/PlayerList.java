// Stand-in for Minecraft's PlayerList (net.minecraft.server.players): the online players.
package net.minecraft.server.players;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players;

    public PlayerList(List<ServerPlayer> players) {
        // Never changes, unlike Minecraft's live player list.
        this.players = List.copyOf(players);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
