// Stand-in for the Simple Voice Chat mod's server side, which is not rebuilt here: no audio leaves
// this process. It loads the `voicechat` entrypoints, fires the started and stopped events, treats
// every online player as connected and enabled, and prints each volume category it registers or
// removes. A static channel counts the frames sent to each target; flush prints them and counts
// afresh.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class VoicechatServer implements VoicechatServerApi, EventRegistration {
    private final MinecraftServer server;
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new LinkedHashMap<>();

    public VoicechatServer(MinecraftServer server) {
        this.server = server;
    }

    public void start() {
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.initialize(this);
            plugin.registerEvents(this);
        }
        fire(VoicechatServerStartedEvent.class, (VoicechatServerStartedEvent) () -> this);
    }

    public void stop() {
        fire(VoicechatServerStoppedEvent.class, (VoicechatServerStoppedEvent) () -> this);
    }

    private void fire(Class<?> eventClass, Object event) {
        for (Consumer<Object> listener : listeners.getOrDefault(eventClass, List.of())) {
            listener.accept(event);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> listener) {
        listeners.computeIfAbsent(eventClass, key -> new ArrayList<>()).add((Consumer<Object>) listener);
    }

    @Override
    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new CategoryBuilder();
    }

    @Override
    public void registerVolumeCategory(VolumeCategory category) {
        System.out.println("[voicechat] Registered volume category " + category.getId());
    }

    @Override
    public void unregisterVolumeCategory(VolumeCategory category) {
        System.out.println("[voicechat] Removed volume category " + category.getId());
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
        return new Channel();
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(playerUuid)) {
                return new Connection(player.getName().getString());
            }
        }
        return null;
    }

    /**
     * As a record, two connections with the same player name are equal, so adding one player twice
     * leaves a single target.
     */
    private record Connection(String playerName) implements VoicechatConnection {
        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean isDisabled() {
            return false;
        }
    }

    private record Category(String id, String name, String description) implements VolumeCategory {
        @Override
        public String getId() {
            return id;
        }
    }

    private static final class CategoryBuilder implements VolumeCategory.Builder {
        private String id;
        private String name;
        private String description;

        @Override
        public VolumeCategory.Builder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public VolumeCategory.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public VolumeCategory.Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        @Override
        public VolumeCategory build() {
            return new Category(id, name, description);
        }
    }

    private static final class Channel implements StaticAudioChannel {
        private final Set<Connection> targets = new LinkedHashSet<>();
        private final Map<String, Long> framesByPlayer = new LinkedHashMap<>();
        private String category = "";
        private long frames;

        @Override
        public void setBypassGroupIsolation(boolean bypass) {
            // There are no voice chat groups here, so no group isolates a player from the channel.
        }

        @Override
        public synchronized void setCategory(String category) {
            this.category = category;
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        /**
         * Only connections from this class's getConnectionOf can be added, because any other
         * VoicechatConnection fails the cast.
         */
        @Override
        public synchronized void addTarget(VoicechatConnection connection) {
            targets.add((Connection) connection);
        }

        @Override
        public synchronized void clearTargets() {
            targets.clear();
        }

        /**
         * The Opus bytes are never read. Each call adds one to frames even with no target, and one
         * to every target's count.
         */
        @Override
        public synchronized void send(byte[] opusData) {
            frames++;
            for (Connection target : targets) {
                framesByPlayer.merge(target.playerName(), 1L, Long::sum);
            }
        }

        @Override
        public synchronized void flush() {
            List<String> counts = new ArrayList<>();
            framesByPlayer.forEach((player, count) -> counts.add(player + " " + count));
            System.out.println("[voicechat] " + category + ": " + frames + " frames; "
                    + (counts.isEmpty() ? "none" : String.join(", ", counts)));
            frames = 0L;
            framesByPlayer.clear();
        }
    }
}
