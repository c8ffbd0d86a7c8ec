/*
 * Keeps one lazily loaded set of named track lists, stored as pretty-printed JSON in the Fabric
 * config directory. get() loads it once; load() reads the file through Gson and otherwise falls
 * back to an empty set that it saves at once. save() writes the whole object back, creating parent
 * directories first, and only logs I/O failures.
 */
package com.pellerel.music;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class MusicPlaylists {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PLAYLISTS_PATH = FabricLoader.getInstance().getConfigDir().resolve("music-playlists.json");

    private static MusicPlaylists instance;

    /**
     * Insertion-ordered, so playlists keep the order in which they were added when iterated and
     * written; public and mutable, so callers edit it and then call save().
     */
    public Map<String, List<MusicTrack>> playlists = new LinkedHashMap<>();

    private MusicPlaylists() {
    }

    /**
     * Synchronized on the class, so concurrent first callers trigger one load and share one
     * instance.
     */
    public static synchronized MusicPlaylists get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public static Path path() {
        return PLAYLISTS_PATH;
    }

    public synchronized void save() {
        try {
            Path parent = PLAYLISTS_PATH.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The writer replaces the file's content, and try-with-resources closes it even if
            // serialization throws.
            try (Writer writer = Files.newBufferedWriter(PLAYLISTS_PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            MusicMod.LOGGER.warn("Failed to save music playlists {}", PLAYLISTS_PATH, exception);
        }
    }

    private static MusicPlaylists load() {
        if (Files.isRegularFile(PLAYLISTS_PATH)) {
            try (Reader reader = Files.newBufferedReader(PLAYLISTS_PATH)) {
                MusicPlaylists playlists = GSON.fromJson(reader, MusicPlaylists.class);
                if (playlists != null) {
                    // An explicit null for the map in the file would leave the field null, so it
                    // is reset to keep callers from seeing null.
                    if (playlists.playlists == null) {
                        playlists.playlists = new LinkedHashMap<>();
                    }
                    return playlists;
                }
            } catch (IOException | JsonParseException exception) {
                MusicMod.LOGGER.warn("Failed to load music playlists {}, using defaults", PLAYLISTS_PATH, exception);
            }
        }

        // Reached when the file is missing, holds no JSON, or could not be read or parsed; the
        // defaults are saved, replacing that file.
        MusicPlaylists playlists = new MusicPlaylists();
        playlists.save();
        return playlists;
    }
}
