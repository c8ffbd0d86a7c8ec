/*
 * Holds the mod's music settings as a lazily loaded singleton persisted as pretty-printed JSON in
 * music.json in the Fabric config directory. It covers OAuth options, repeat and shuffle, and
 * three player maps. Each synchronized mutator changes one value and then rewrites the whole file
 * at once. The fields are public, so direct writes skip both the lock and the save.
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
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

public final class MusicConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("music.json");
	/**
	 * Set on the first get(); load() never returns null, so every later call gets the same object.
	 */
	private static MusicConfig instance;

	public boolean youtubeOAuthEnabled = true;
	public String youtubeOAuthRefreshToken = "";
	public boolean youtubeOAuthSkipInitialization = false;
	public String repeatMode = "off";
	public boolean shuffle = false;
	/**
	 * Keys are player UUIDs and values are the name at the time of the call; putting an existing
	 * UUID again only replaces the stored name.
	 */
	public Map<UUID, String> targetOnlyPlayers = new LinkedHashMap<>();
	public Map<UUID, String> excludedPlayers = new LinkedHashMap<>();
	public Map<UUID, String> optedOutPlayers = new LinkedHashMap<>();

	/**
	 * Gson builds instances through this constructor, so the field initializers supply defaults
	 * for keys missing from the JSON.
	 */
	private MusicConfig() {
	}

	/**
	 * Synchronized so that concurrent first calls load and write the file only once.
	 */
	public static synchronized MusicConfig get() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	public static Path path() {
		return CONFIG_PATH;
	}

	/**
	 * Rewrites every public field into the file. An IOException is only logged, so callers cannot
	 * tell whether the change reached disk.
	 */
	public synchronized void save() {
		try {
			Path parent = CONFIG_PATH.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			MusicMod.LOGGER.warn("Failed to save music config {}", CONFIG_PATH, exception);
		}
	}

	/**
	 * Returns true only when a non-blank token differs from the stored one. For example, passing
	 * the current token returns false and skips the write.
	 */
	public synchronized boolean updateRefreshToken(String refreshToken) {
		if (refreshToken == null || refreshToken.isBlank() || refreshToken.equals(youtubeOAuthRefreshToken)) {
			return false;
		}
		youtubeOAuthRefreshToken = refreshToken;
		save();
		return true;
	}

	/**
	 * Not synchronized, so it reads the field without taking the lock.
	 */
	public boolean hasRefreshToken() {
		return youtubeOAuthRefreshToken != null && !youtubeOAuthRefreshToken.isBlank();
	}

	public synchronized void rememberTarget(ServerPlayer player) {
		targetOnlyPlayers.put(player.getUUID(), player.getName().getString());
		save();
	}

	public synchronized void forgetTarget(ServerPlayer player) {
		targetOnlyPlayers.remove(player.getUUID());
		save();
	}

	public synchronized void clearTargets() {
		targetOnlyPlayers.clear();
		save();
	}

	public synchronized void rememberExclusion(ServerPlayer player) {
		excludedPlayers.put(player.getUUID(), player.getName().getString());
		save();
	}

	public synchronized void forgetExclusion(ServerPlayer player) {
		excludedPlayers.remove(player.getUUID());
		save();
	}

	public synchronized void clearExclusions() {
		excludedPlayers.clear();
		save();
	}

	public synchronized void optOut(ServerPlayer player) {
		optedOutPlayers.put(player.getUUID(), player.getName().getString());
		save();
	}

	public synchronized void optIn(ServerPlayer player) {
		optedOutPlayers.remove(player.getUUID());
		save();
	}

	private static MusicConfig load() {
		if (Files.isRegularFile(CONFIG_PATH)) {
			try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
				MusicConfig config = GSON.fromJson(reader, MusicConfig.class);
				if (config != null) {
					// Gson sets a field to null when its key is written as null in the JSON, so
					// these checks restore empty maps and the "off" repeat mode.
					if (config.targetOnlyPlayers == null) {
						config.targetOnlyPlayers = new LinkedHashMap<>();
					}
					if (config.excludedPlayers == null) {
						config.excludedPlayers = new LinkedHashMap<>();
					}
					if (config.optedOutPlayers == null) {
						config.optedOutPlayers = new LinkedHashMap<>();
					}
					if (config.repeatMode == null || config.repeatMode.isBlank()) {
						config.repeatMode = "off";
					}
					return config;
				}
			} catch (IOException | JsonParseException exception) {
				MusicMod.LOGGER.warn("Failed to load music config {}, using defaults", CONFIG_PATH, exception);
			}
		}
		// Reached when the file is missing, empty (Gson returns null), unreadable or malformed;
		// the defaults are written back, replacing the old file.
		MusicConfig config = new MusicConfig();
		config.save();
		return config;
	}
}
