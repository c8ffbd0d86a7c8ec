// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): an online player, named on
// the stand-in server's command line, whose messages are printed for them.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class ServerPlayer {
    private final String name;
    private final UUID uuid;

    public ServerPlayer(String name) {
        this.name = name;
        // Offline-mode ids come from the name, so a player keeps the same id across restarts.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + name + "] " + message.getString());
    }
}
