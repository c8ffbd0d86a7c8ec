/*
 * Plays audio from URLs into a Simple Voice Chat static audio channel, and manages an in-memory
 * queue and saved playlists for the server's music commands. The backend resolves URLs
 * asynchronously, and its callbacks re-enter the server thread through server.execute before they
 * touch the queue or playlists. startTrack resets the playback state, opens the channel, picks the
 * targets and starts the backend. A daemon thread then polls frames every 20 ms and sends them.
 * onServerTick refreshes the targets periodically and moves to the next track when the backend
 * reaches finished or failed. All shared fields are guarded by this object's monitor, and a stop
 * counter lets resolutions still pending after a stop discard their results.
 */
package com.pellerel.music;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MusicService {
	/**
	 * Single shared instance, created eagerly; every caller goes through getInstance.
	 */
	private static final MusicService INSTANCE = new MusicService();
	/**
	 * Server ticks between voice-target refreshes while playing.
	 */
	private static final int TARGET_REFRESH_TICKS = 20;
	/**
	 * Wall-clock format in the JVM's default zone; used only by formatTime.
	 */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	private final MusicBackend backend = new LavaplayerBackend();
	/**
	 * A single thread sends frames one after another in poll order.
	 */
	private final ScheduledExecutorService audioExecutor;
	/**
	 * Upcoming tracks only; the playing track lives in currentTrack.
	 */
	private final List<MusicTrack> queue = new ArrayList<>();
	private final Random random = new Random();

	private VoicechatServerApi voicechatApi;
	private StaticAudioChannel channel;
	private ScheduledFuture<?> frameTask;
	private MusicTrack currentTrack;
	/**
	 * Empty when nothing is playing; used as the title fallback when currentTrack is null.
	 */
	private String currentUrl = "";
	private int volume = 10;
	/**
	 * Starts at 0, so the first tick decrements it to -1 and refreshes targets at once.
	 */
	private int ticksUntilTargetRefresh;
	private int targetCount;
	/**
	 * Reset by startTrack and stopPlaybackLocked; a non-zero value still counts as "playing" even
	 * after the backend stops.
	 */
	private long opusFramesSent;
	private boolean paused;
	/**
	 * Last backend status seen by maybeAdvanceQueue, so the queue advances once per change into a
	 * terminal state, not on every tick.
	 */
	private String lastBackendState = "idle";
	/**
	 * Incremented only by stop(); async callbacks compare it with a snapshot taken before
	 * resolving.
	 */
	private int stopRequests;

	private MusicService() {
		// The daemon thread does not keep the JVM alive, and uncaught errors are logged with the
		// thread name instead of vanishing silently.
		this.audioExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "MusicAudioSender");
			thread.setDaemon(true);
			thread.setUncaughtExceptionHandler((bad, throwable) -> MusicMod.LOGGER.error("Uncaught exception in {}",
					bad.getName(), throwable));
			return thread;
		});
	}

	public static MusicService getInstance() {
		return INSTANCE;
	}

	/**
	 * Dropping the channel when the API goes away makes ensureChannel create a fresh one once an
	 * API is set again.
	 */
	public synchronized void setVoicechatApi(VoicechatServerApi api) {
		this.voicechatApi = api;
		if (api == null) {
			this.channel = null;
		}
	}

	/**
	 * Replaces the queue and plays the URL after resolving it. If the backend returns no metadata,
	 * or resolution fails, the raw URL is played directly. For a multi-track result, the first
	 * track starts and the rest become the queue.
	 */
	public void playNow(MinecraftServer server, String url, ServerPlayer requestedBy, Consumer<String> feedback) {
		MusicTrack track = new MusicTrack(url.trim(), requestedBy);
		if (track.url.isEmpty()) {
			feedback.accept("[Music] URL cannot be empty.");
			return;
		}

		int stops;
		synchronized (this) {
			// The stop counter is read in the same locked block, so a stop issued after this point
			// is detected by the callbacks.
			queue.clear();
			stops = stopRequests;
		}

		backend.resolveTracks(track.url, metadata -> server.execute(() -> {
			// A stop typed while the URL was resolving wins, so the track is not started.
			if (stoppedSince(stops)) {
				return;
			}
			List<MusicTrack> tracks = tracksFromMetadata(metadata, track);
			if (tracks.isEmpty()) {
				startTrack(server, track, feedback);
				return;
			}

			// For example, a resolved playlist of 5 starts track 1 and queues 4, and the message
			// reports 5 tracks with 4 queued.
			MusicTrack first = tracks.remove(0);
			synchronized (this) {
				// Clearing again discards anything queued while the URL was resolving.
				queue.clear();
				queue.addAll(tracks);
			}

			if (!tracks.isEmpty()) {
				feedback.accept("[Music] Resolved playlist with " + (tracks.size() + 1)
						+ " track(s). Queued " + tracks.size() + " after the first.");
			}
			startTrack(server, first, feedback);
		}), reason -> server.execute(() -> {
			if (stoppedSince(stops)) {
				return;
			}
			feedback.accept("[Music] Could not resolve playlist metadata: " + reason + ". Trying URL directly.");
			startTrack(server, track, feedback);
		}));
	}

	/**
	 * Adds a placeholder track right away so its position can be reported, then resolves it in the
	 * background. The callback finds the entry again with indexOf and does nothing if it was
	 * removed, cleared or played in the meantime.
	 */
	public void queueTrack(MinecraftServer server, String url, ServerPlayer requestedBy, Consumer<String> feedback) {
		MusicTrack track = new MusicTrack(url.trim(), requestedBy);
		if (track.url.isEmpty()) {
			feedback.accept("[Music] URL cannot be empty.");
			return;
		}

		int index;
		synchronized (this) {
			queue.add(track);
			// Size after the add is the 1-based position of the new entry.
			index = queue.size();
			feedback.accept("[Music] Queued #" + index + ": title loading: " + track.url);
		}

		UUID requesterUuid = requestedBy == null ? null : requestedBy.getUUID();
		backend.resolveTracks(track.url, metadata -> server.execute(() -> {
			String message;
			synchronized (this) {
				int currentIndex = queue.indexOf(track);
				if (currentIndex < 0) {
					return;
				}

				List<MusicTrack> tracks = tracksFromMetadata(metadata, track);
				if (tracks.isEmpty()) {
					track.metadataFailed = true;
					message = "[Music] Queue metadata unavailable for #" + (currentIndex + 1) + ". It will still try to play.";
				} else if (tracks.size() == 1) {
					// One result is written into the existing entry, keeping its position and
					// requester.
					applyMetadata(track, metadata.get(0));
					message = "[Music] Queued #" + (currentIndex + 1) + ": " + track.displayName() + " | "
							+ formatDuration(track.durationMillis);
				} else {
					// A multi-track result replaces the entry in place; for example, [A, P, B]
					// with P resolving to 3 tracks becomes [A, P1, P2, P3, B].
					queue.remove(currentIndex);
					queue.addAll(currentIndex, tracks);
					message = "[Music] Expanded queued playlist at #" + (currentIndex + 1)
							+ " into " + tracks.size() + " track(s).";
				}
			}

			feedback.accept(message);
			// The requester already got the message through feedback, so the broadcast skips them
			// to avoid a duplicate.
			broadcastToListenersExcept(server, requesterUuid, message);
		}), reason -> server.execute(() -> {
			int currentIndex;
			synchronized (this) {
				currentIndex = queue.indexOf(track);
				if (currentIndex < 0) {
					return;
				}

				track.metadataFailed = true;
			}

			feedback.accept("[Music] Queue metadata unavailable for #" + (currentIndex + 1) + ". It will still try to play.");
		}));
	}

	/**
	 * Each line uses 1-based numbering, matching the indexes removeQueuedTrack accepts.
	 */
	public synchronized List<String> describeQueue() {
		if (queue.isEmpty()) {
			return List.of("[Music] Queue is empty.", "Use /music queue add <url> to add a track.");
		}

		List<String> lines = new ArrayList<>();
		lines.add("[Music] Queue (" + queue.size() + "):");
		for (int i = 0; i < queue.size(); i++) {
			MusicTrack track = queue.get(i);
			lines.add((i + 1) + ". " + track.displayName() + " | " + formatDuration(track.durationMillis)
					+ " | requested by " + track.requestedByName + " | added "
					+ formatTime(track.addedAtEpochMillis));
		}
		return lines;
	}

	/**
	 * Index is 1-based; valid values are 1 to queue size, so 1 removes the head of the queue.
	 */
	public synchronized String removeQueuedTrack(int index) {
		if (index < 1 || index > queue.size()) {
			return "[Music] Queue index out of range.";
		}
		MusicTrack removed = queue.remove(index - 1);
		return "[Music] Removed #" + index + ": " + removed.displayName();
	}

	public synchronized String clearQueue() {
		int size = queue.size();
		queue.clear();
		return "[Music] Cleared " + size + " queued track(s).";
	}

	/**
	 * The next track is chosen under the lock, which applies repeat and shuffle. With no next
	 * track, the queue is cleared and playback stops. Otherwise startTrack itself stops the
	 * current track before starting the next.
	 */
	public void skip(MinecraftServer server, Consumer<String> feedback) {
		MusicTrack next;
		synchronized (this) {
			next = nextTrackAfterCurrent();
			if (next == null) {
				stopLocked();
				feedback.accept("[Music] Skipped. Queue is empty.");
				return;
			}
		}

		feedback.accept("[Music] Skipped current track.");
		startTrack(server, next, feedback);
	}

	/**
	 * Bumping stopRequests makes pending playNow resolutions return without starting anything. The
	 * return value reports whether something was playing or had sent frames.
	 */
	public synchronized boolean stop() {
		stopRequests++;
		queue.clear();
		return stopLocked();
	}

	/**
	 * paused is set only when the backend accepts the pause; sendFrame checks it to stop polling
	 * frames.
	 */
	public synchronized boolean pause() {
		if (!backend.pause()) {
			return false;
		}
		paused = true;
		return true;
	}

	public synchronized boolean resume() {
		if (!backend.resume()) {
			return false;
		}
		paused = false;
		return true;
	}

	public synchronized void setVolume(int volume) {
		// Clamped to 1..100, so 0 becomes 1 and 250 becomes 100, before it is passed to the
		// backend.
		this.volume = Math.max(1, Math.min(100, volume));
		backend.setVolume(this.volume);
	}

	/**
	 * Accepts off, one or queue in any letter case, and stores the lowercase form in the saved
	 * config.
	 */
	public synchronized String setRepeat(String mode) {
		String normalized = mode.toLowerCase(Locale.ROOT);
		if (!normalized.equals("off") && !normalized.equals("one") && !normalized.equals("queue")) {
			return "[Music] Repeat must be off, one, or queue.";
		}
		MusicConfig config = MusicConfig.get();
		config.repeatMode = normalized;
		config.save();
		return "[Music] Repeat set to " + normalized + ".";
	}

	public synchronized String setShuffle(boolean shuffle) {
		MusicConfig config = MusicConfig.get();
		config.shuffle = shuffle;
		config.save();
		return "[Music] Shuffle " + (shuffle ? "enabled" : "disabled") + ".";
	}

	public synchronized String describeNowPlaying() {
		// Pulls title, creator and duration from the backend first, so the report shows resolved
		// metadata.
		syncCurrentTrackMetadata();
		MusicConfig config = MusicConfig.get();
		// An empty target-only map means every eligible player is a target.
		String targetMode = config.targetOnlyPlayers.isEmpty() ? "all" : "only " + config.targetOnlyPlayers.size();
		// Reports "nothing playing" only when the backend is idle and no frames have been sent
		// since the last startTrack; stopping playback resets that count.
		if (!backend.isRunning() && opusFramesSent <= 0L) {
			return "[Music] Nothing playing | volume " + volume + " | queue " + queue.size() + " | repeat "
					+ config.repeatMode + " | shuffle " + onOff(config.shuffle) + " | listeners " + targetCount
					+ " | targets " + targetMode + " | opted out " + config.optedOutPlayers.size()
					+ " | lavaplayer/" + backend.status() + lastErrorSuffix();
		}

		// The local paused flag overrides the backend status in the report.
		String state = paused ? "paused" : backend.status();
		MusicTrack track = currentTrack;
		String title = track == null ? currentUrl : track.displayName();
		return "[Music] " + state + " | " + title + " | requested by " + (track == null ? "server" : track.requestedByName)
				+ " | started " + (track == null ? "unknown" : formatTime(track.startedAtEpochMillis))
				+ " | position " + formatDuration(backend.positionMillis())
				+ "/" + formatDuration(track == null ? backend.durationMillis() : track.durationMillis)
				+ " | duration " + formatDuration(track == null ? backend.durationMillis() : track.durationMillis)
				+ " | volume " + volume
				+ " | queue " + queue.size() + " | listeners " + targetCount
				+ " | repeat " + config.repeatMode + " | shuffle " + onOff(config.shuffle)
				+ " | targets " + targetMode + " | opted out " + config.optedOutPlayers.size()
				+ " | " + backend.diagnostics() + " | frames " + opusFramesSent
				+ lastErrorSuffix();
	}

	/**
	 * Called on the server thread every tick. Targets refresh only every TARGET_REFRESH_TICKS
	 * ticks and only while the backend runs, but the queue check runs on every tick.
	 */
	public void onServerTick(MinecraftServer server) {
		if (--ticksUntilTargetRefresh <= 0) {
			ticksUntilTargetRefresh = TARGET_REFRESH_TICKS;
			if (backend.isRunning()) {
				refreshTargets(server);
			}
		}
		maybeAdvanceQueue(server);
	}

	/**
	 * Playback is stopped before the backend is closed, and the frame executor is shut down last.
	 */
	public synchronized void shutdown() {
		stopLocked();
		backend.close();
		audioExecutor.shutdownNow();
	}

	public synchronized String createPlaylist(String name) {
		// Names are trimmed and lowercased, so " Chill " and "chill" refer to the same playlist.
		String key = normalizePlaylistName(name);
		if (key.isEmpty()) {
			return "[Music] Playlist name cannot be empty.";
		}

		MusicPlaylists playlists = MusicPlaylists.get();
		if (playlists.playlists.containsKey(key)) {
			return "[Music] Playlist already exists: " + key;
		}
		playlists.playlists.put(key, new ArrayList<>());
		playlists.save();
		return "[Music] Created playlist: " + key;
	}

	public synchronized String deletePlaylist(String name) {
		String key = normalizePlaylistName(name);
		MusicPlaylists playlists = MusicPlaylists.get();
		if (playlists.playlists.remove(key) == null) {
			return "[Music] Playlist not found: " + key;
		}
		playlists.save();
		return "[Music] Deleted playlist: " + key;
	}

	public synchronized List<String> listPlaylists() {
		MusicPlaylists playlists = MusicPlaylists.get();
		if (playlists.playlists.isEmpty()) {
			return List.of("[Music] No saved playlists.");
		}
		List<String> lines = new ArrayList<>();
		lines.add("[Music] Saved playlists:");
		for (Map.Entry<String, List<MusicTrack>> entry : playlists.playlists.entrySet()) {
			lines.add("- " + entry.getKey() + " (" + entry.getValue().size() + ")");
		}
		return lines;
	}

	public synchronized List<String> showPlaylist(String name) {
		String key = normalizePlaylistName(name);
		List<MusicTrack> tracks = MusicPlaylists.get().playlists.get(key);
		if (tracks == null) {
			return List.of("[Music] Playlist not found: " + key);
		}
		if (tracks.isEmpty()) {
			return List.of("[Music] Playlist " + key + " is empty.");
		}

		List<String> lines = new ArrayList<>();
		lines.add("[Music] Playlist " + key + " (" + tracks.size() + "):");
		for (int i = 0; i < tracks.size(); i++) {
			MusicTrack track = tracks.get(i);
			lines.add((i + 1) + ". " + track.displayName() + " | requested by " + track.requestedByName
					+ " | added " + formatTime(track.addedAtEpochMillis) + " | "
					+ formatDuration(track.durationMillis));
		}
		return lines;
	}

	/**
	 * Saves a placeholder entry right away, then resolves the URL in the background and rewrites
	 * the entry the same way queueTrack does. The playlist is saved after each change.
	 */
	public void addToPlaylist(MinecraftServer server, String name, String url, ServerPlayer requestedBy,
			Consumer<String> feedback) {
		String key = normalizePlaylistName(name);
		MusicTrack track = new MusicTrack(url.trim(), requestedBy);
		int index;
		synchronized (this) {
			MusicPlaylists playlists = MusicPlaylists.get();
			List<MusicTrack> tracks = playlists.playlists.get(key);
			if (tracks == null) {
				feedback.accept("[Music] Playlist not found: " + key);
				return;
			}
			tracks.add(track);
			playlists.save();
			index = tracks.size();
		}
		feedback.accept("[Music] Added to " + key + " as #" + index + ": title loading: " + track.url);

		backend.resolveTracks(track.url, metadata -> server.execute(() -> {
			String message;
			synchronized (this) {
				MusicPlaylists playlists = MusicPlaylists.get();
				// The playlist is looked up again because it may have been deleted while the URL
				// was resolving.
				List<MusicTrack> tracks = playlists.playlists.get(key);
				if (tracks == null) {
					return;
				}

				int currentIndex = tracks.indexOf(track);
				if (currentIndex < 0) {
					return;
				}

				List<MusicTrack> resolvedTracks = tracksFromMetadata(metadata, track);
				if (resolvedTracks.isEmpty()) {
					track.metadataFailed = true;
					message = "[Music] Playlist metadata unavailable for " + key + " #" + (currentIndex + 1)
							+ ". It will still try to play.";
				} else if (resolvedTracks.size() == 1) {
					applyMetadata(track, metadata.get(0));
					message = "[Music] Added to " + key + " as #" + (currentIndex + 1) + ": "
							+ track.displayName();
				} else {
					tracks.remove(currentIndex);
					tracks.addAll(currentIndex, resolvedTracks);
					message = "[Music] Imported " + resolvedTracks.size() + " track(s) into playlist " + key
							+ " at #" + (currentIndex + 1) + ".";
				}

				// Saved in all three branches, including the failure branch that only sets
				// metadataFailed.
				playlists.save();
			}
			feedback.accept(message);
		}), reason -> server.execute(() -> {
			int currentIndex;
			synchronized (this) {
				MusicPlaylists playlists = MusicPlaylists.get();
				List<MusicTrack> tracks = playlists.playlists.get(key);
				currentIndex = tracks == null ? -1 : tracks.indexOf(track);
				if (currentIndex < 0) {
					return;
				}

				track.metadataFailed = true;
				playlists.save();
			}
			feedback.accept("[Music] Playlist metadata unavailable for " + key + " #" + (currentIndex + 1)
					+ ". It will still try to play.");
		}));
	}

	public synchronized String removeFromPlaylist(String name, int index) {
		String key = normalizePlaylistName(name);
		MusicPlaylists playlists = MusicPlaylists.get();
		List<MusicTrack> tracks = playlists.playlists.get(key);
		if (tracks == null) {
			return "[Music] Playlist not found: " + key;
		}
		if (index < 1 || index > tracks.size()) {
			return "[Music] Playlist index out of range.";
		}
		MusicTrack removed = tracks.remove(index - 1);
		playlists.save();
		return "[Music] Removed #" + index + " from " + key + ": " + removed.displayName();
	}

	/**
	 * Plays copies of the saved tracks, so playback changes never alter the stored playlist. The
	 * current queue is replaced by the rest of the playlist.
	 */
	public void playPlaylist(MinecraftServer server, String name, Consumer<String> feedback) {
		List<MusicTrack> tracks = playlistCopy(name, feedback);
		if (tracks.isEmpty()) {
			return;
		}
		MusicTrack first = tracks.remove(0);
		synchronized (this) {
			queue.clear();
			queue.addAll(tracks);
		}
		feedback.accept("[Music] Playing playlist " + normalizePlaylistName(name) + " with " + (tracks.size() + 1)
				+ " track(s).");
		startTrack(server, first, feedback);
	}

	/**
	 * Appends copies of the playlist's tracks after the existing queue; a missing or empty
	 * playlist reports through feedback and changes nothing.
	 */
	public synchronized void queuePlaylist(String name, Consumer<String> feedback) {
		List<MusicTrack> tracks = playlistCopy(name, feedback);
		if (tracks.isEmpty()) {
			return;
		}
		queue.addAll(tracks);
		feedback.accept("[Music] Queued playlist " + normalizePlaylistName(name) + " (" + tracks.size() + " track(s)).");
	}

	public synchronized String targetAll() {
		MusicConfig.get().clearTargets();
		return "[Music] Target mode set to all players.";
	}

	/**
	 * Replaces the target set; passing an empty collection leaves the map empty, which means
	 * targeting all players.
	 */
	public synchronized String targetOnly(Collection<ServerPlayer> players) {
		MusicConfig config = MusicConfig.get();
		config.targetOnlyPlayers.clear();
		for (ServerPlayer player : players) {
			config.targetOnlyPlayers.put(player.getUUID(), player.getName().getString());
		}
		config.save();
		return "[Music] Targeting only " + players.size() + " player(s).";
	}

	/**
	 * Adding to an empty target map switches the mode from all players to only these.
	 */
	public synchronized String addTargets(Collection<ServerPlayer> players) {
		MusicConfig config = MusicConfig.get();
		for (ServerPlayer player : players) {
			config.targetOnlyPlayers.put(player.getUUID(), player.getName().getString());
		}
		config.save();
		return "[Music] Added " + players.size() + " target player(s).";
	}

	/**
	 * Removing the last target empties the map, which switches back to all players.
	 */
	public synchronized String removeTargets(Collection<ServerPlayer> players) {
		MusicConfig config = MusicConfig.get();
		for (ServerPlayer player : players) {
			config.targetOnlyPlayers.remove(player.getUUID());
		}
		config.save();
		return "[Music] Removed " + players.size() + " target player(s).";
	}

	public synchronized String addExclusions(Collection<ServerPlayer> players) {
		MusicConfig config = MusicConfig.get();
		for (ServerPlayer player : players) {
			config.excludedPlayers.put(player.getUUID(), player.getName().getString());
		}
		config.save();
		return "[Music] Excluded " + players.size() + " player(s).";
	}

	public synchronized String removeExclusions(Collection<ServerPlayer> players) {
		MusicConfig config = MusicConfig.get();
		for (ServerPlayer player : players) {
			config.excludedPlayers.remove(player.getUUID());
		}
		config.save();
		return "[Music] Removed " + players.size() + " exclusion(s).";
	}

	public synchronized String clearExclusions() {
		MusicConfig.get().clearExclusions();
		return "[Music] Cleared excluded players.";
	}

	/**
	 * Moves relative to the current position and clamps the result to the range from 0 to the
	 * duration. For example, at 30 s, -45 seconds seeks to 0, and +300 on a 200 s track seeks to
	 * 200 s.
	 */
	public synchronized String seekRelativeSeconds(int seconds) {
		if (!backend.isRunning()) {
			return "[Music] Nothing is playing.";
		}
		if (!backend.isSeekable()) {
			return "[Music] Current track is not seekable.";
		}

		long current = Math.max(0L, backend.positionMillis());
		// The long factor 1000L makes the product long, so large second counts cannot overflow
		// int arithmetic.
		long target = current + seconds * 1000L;
		long duration = backend.durationMillis();
		// Zero or Long.MAX_VALUE is treated as having no known end, so only the lower bound
		// applies.
		if (duration > 0L && duration != Long.MAX_VALUE) {
			target = Math.min(target, duration);
		}
		target = Math.max(0L, target);

		if (!backend.seekToMillis(target)) {
			return "[Music] Current track is not seekable.";
		}
		return "[Music] Seeked to " + formatDuration(backend.positionMillis()) + " / " + formatDuration(duration) + ".";
	}

	public synchronized List<String> describeTargets() {
		MusicConfig config = MusicConfig.get();
		List<String> lines = new ArrayList<>();
		lines.add("[Music] Voice targets now: " + targetCount + ".");
		lines.add("Mode: " + (config.targetOnlyPlayers.isEmpty() ? "all players" : "only " + names(config.targetOnlyPlayers)));
		lines.add("Excluded: " + (config.excludedPlayers.isEmpty() ? "none" : names(config.excludedPlayers)));
		lines.add("Opted out: " + (config.optedOutPlayers.isEmpty() ? "none" : names(config.optedOutPlayers)));
		return lines;
	}

	public void broadcastToListeners(MinecraftServer server, String message) {
		broadcastToListenersExcept(server, null, message);
	}

	/**
	 * Sends on the server thread to each player who passes isListener, skipping excludedPlayer
	 * when it is non-null.
	 */
	public void broadcastToListenersExcept(MinecraftServer server, UUID excludedPlayer, String message) {
		server.execute(() -> {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (excludedPlayer != null && player.getUUID().equals(excludedPlayer)) {
					continue;
				}
				if (isListener(player)) {
					player.sendSystemMessage(Component.literal(message));
				}
			}
		});
	}

	/**
	 * Opting out is stored in the config; the player is dropped from targets at the next refresh.
	 */
	public synchronized String leave(ServerPlayer player) {
		MusicConfig.get().optOut(player);
		return "[Music] You left the music stream. Use /music join to listen again.";
	}

	public synchronized String join(ServerPlayer player) {
		MusicConfig.get().optIn(player);
		return "[Music] You joined the music stream. Use the Simple Voice Chat Music slider for personal volume.";
	}

	/**
	 * Resets state and prepares the channel under the lock, then starts the backend outside it. If
	 * the API is not ready, it returns before touching the current playback. If the backend fails
	 * to start, no frame task is scheduled, but currentTrack stays set.
	 */
	private void startTrack(MinecraftServer server, MusicTrack track, Consumer<String> feedback) {
		synchronized (this) {
			VoicechatServerApi api = voicechatApi;
			if (api == null) {
				feedback.accept("[Music] Simple Voice Chat API is not ready.");
				return;
			}

			// Must run before currentTrack is assigned, because stopping playback clears
			// currentTrack and currentUrl.
			stopPlaybackLocked();
			ensureChannel(api);
			currentTrack = track;
			currentUrl = track.url;
			currentTrack.startedAtEpochMillis = Instant.now().toEpochMilli();
			paused = false;
			opusFramesSent = 0L;
			// Marking the state as loading means the new track's first finished or failed status
			// counts as a change in maybeAdvanceQueue.
			lastBackendState = "loading";
			backend.setVolume(volume);
			// Targets are set before the backend starts, so the first frames already have
			// listeners.
			refreshTargets(server);
		}

		boolean started = backend.start(track.url, feedback);
		if (!started) {
			feedback.accept("[Music] Could not start Lavaplayer: " + backend.lastError());
			return;
		}
		// The previous task was cancelled by stopPlaybackLocked, so a new fixed-rate task is
		// scheduled here.
		startFrameTask();
		feedback.accept("[Music] Voice targets: " + targetCount + ".");
	}

	/**
	 * Advances only when the backend status changes into finished or failed while a track is set.
	 * For example, playing then finished triggers one advance, and the next tick sees the new
	 * track's state. With nothing next, playback stops and the status is recorded, so later ticks
	 * do nothing.
	 */
	private void maybeAdvanceQueue(MinecraftServer server) {
		MusicTrack next = null;
		synchronized (this) {
			String state = backend.status();
			boolean terminal = state.equals("finished") || state.equals("failed");
			if (!terminal || state.equals(lastBackendState) || currentTrack == null) {
				syncCurrentTrackMetadata();
				lastBackendState = state;
				return;
			}

			syncCurrentTrackMetadata();
			next = nextTrackAfterCurrent();
			if (next == null) {
				stopPlaybackLocked();
				lastBackendState = state;
				return;
			}
			lastBackendState = "loading";
		}

		broadcastToListeners(server, "[Music] Now playing next: " + next.displayName()
				+ " (requested by " + next.requestedByName + ")");
		// With no single requester, both the announcement and startTrack's feedback go to every
		// listener.
		startTrack(server, next, message -> broadcastToListeners(server, message));
	}

	/**
	 * Repeat one returns a copy of the current track whatever the queue holds. Repeat queue
	 * re-appends a copy of the current track before taking the next one. For example, current A
	 * and queue [B, C] with no shuffle returns B and leaves [C, A'].
	 */
	private synchronized MusicTrack nextTrackAfterCurrent() {
		MusicConfig config = MusicConfig.get();
		if (currentTrack != null && config.repeatMode.equals("one")) {
			return copyTrack(currentTrack);
		}
		if (queue.isEmpty()) {
			if (currentTrack != null && config.repeatMode.equals("queue")) {
				return copyTrack(currentTrack);
			}
			return null;
		}

		if (currentTrack != null && config.repeatMode.equals("queue")) {
			queue.add(copyTrack(currentTrack));
		}

		if (config.shuffle) {
			// The queue is non-empty here, so the nextInt bound is at least 1; a random entry is
			// removed and returned.
			return queue.remove(random.nextInt(queue.size()));
		}
		return queue.remove(0);
	}

	private synchronized boolean stoppedSince(int stops) {
		return stopRequests != stops;
	}

	/**
	 * Clears the queue and stops playback, but unlike stop() leaves the stop counter unchanged.
	 */
	private synchronized boolean stopLocked() {
		queue.clear();
		return stopPlaybackLocked();
	}

	private synchronized boolean stopPlaybackLocked() {
		// Sent frames count as playing even if the backend has already ended.
		boolean wasPlaying = backend.isRunning() || opusFramesSent > 0L;
		backend.stop();
		if (frameTask != null) {
			// cancel(false) lets a sendFrame call already in progress finish instead of
			// interrupting it.
			frameTask.cancel(false);
			frameTask = null;
		}
		if (channel != null) {
			channel.flush();
			channel.clearTargets();
		}
		currentTrack = null;
		currentUrl = "";
		paused = false;
		targetCount = 0;
		opusFramesSent = 0L;
		lastBackendState = backend.status();
		return wasPlaying;
	}

	/**
	 * Reuses an open channel; otherwise it creates one with a random id. If the API returns null,
	 * sendFrame skips sending until a channel exists.
	 */
	private synchronized void ensureChannel(VoicechatServerApi api) {
		if (channel != null && !channel.isClosed()) {
			return;
		}

		channel = api.createStaticAudioChannel(UUID.randomUUID());
		if (channel != null) {
			channel.setBypassGroupIsolation(true);
			channel.setCategory(MusicVoicechatPlugin.MUSIC_CATEGORY);
		}
	}

	/**
	 * Rebuilds the target set from scratch. A player is added only with a connected voice
	 * connection that is not disabled, only when in the target-only map (if that map is
	 * non-empty), and only when neither excluded nor opted out.
	 */
	private synchronized void refreshTargets(MinecraftServer server) {
		VoicechatServerApi api = voicechatApi;
		StaticAudioChannel staticChannel = channel;
		if (api == null || staticChannel == null || staticChannel.isClosed()) {
			return;
		}

		MusicConfig config = MusicConfig.get();
		staticChannel.clearTargets();
		int count = 0;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			VoicechatConnection connection = api.getConnectionOf(player.getUUID());
			if (connection == null || !connection.isConnected() || connection.isDisabled()) {
				continue;
			}

			UUID uuid = player.getUUID();
			if (!config.targetOnlyPlayers.isEmpty() && !config.targetOnlyPlayers.containsKey(uuid)) {
				continue;
			}
			if (config.excludedPlayers.containsKey(uuid) || config.optedOutPlayers.containsKey(uuid)) {
				continue;
			}

			staticChannel.addTarget(connection);
			count++;
		}
		targetCount = count;
	}

	private synchronized void startFrameTask() {
		if (frameTask != null && !frameTask.isDone()) {
			return;
		}
		// Zero initial delay, then a run every 20 ms on the single audio thread.
		frameTask = audioExecutor.scheduleAtFixedRate(this::sendFrame, 0L, 20L, TimeUnit.MILLISECONDS);
	}

	/**
	 * Checks pause and the channel state and polls a frame under the lock, but sends outside it,
	 * so the network send never holds the monitor. A null or empty frame skips this run without
	 * counting.
	 */
	private void sendFrame() {
		StaticAudioChannel staticChannel;
		byte[] opus;
		synchronized (this) {
			if (paused) {
				return;
			}
			staticChannel = channel;
			if (staticChannel == null || staticChannel.isClosed()) {
				return;
			}
			opus = backend.pollFrame();
			if (opus == null || opus.length == 0) {
				return;
			}
		}

		staticChannel.send(opus);
		synchronized (this) {
			opusFramesSent++;
		}
	}

	/**
	 * Returns fresh copies so metadata updates and start times applied during playback never reach
	 * the saved entries. An empty result means a message was already sent to feedback.
	 */
	private List<MusicTrack> playlistCopy(String name, Consumer<String> feedback) {
		String key = normalizePlaylistName(name);
		List<MusicTrack> tracks = MusicPlaylists.get().playlists.get(key);
		if (tracks == null) {
			feedback.accept("[Music] Playlist not found: " + key);
			return Collections.emptyList();
		}
		if (tracks.isEmpty()) {
			feedback.accept("[Music] Playlist is empty: " + key);
			return Collections.emptyList();
		}
		List<MusicTrack> copy = new ArrayList<>();
		for (MusicTrack track : tracks) {
			copy.add(copyTrack(track));
		}
		return copy;
	}

	private static MusicTrack copyTrack(MusicTrack source) {
		// Passing a null requester and then copying the requester fields keeps the original
		// requester and added time.
		MusicTrack copy = new MusicTrack(source.url, null);
		copy.title = source.title;
		copy.creator = source.creator;
		copy.requestedByUuid = source.requestedByUuid;
		copy.requestedByName = source.requestedByName;
		copy.addedAtEpochMillis = source.addedAtEpochMillis;
		copy.startedAtEpochMillis = source.startedAtEpochMillis;
		copy.durationMillis = source.durationMillis;
		copy.metadataResolved = source.metadataResolved;
		copy.metadataFailed = source.metadataFailed;
		return copy;
	}

	private static String normalizePlaylistName(String name) {
		return name.trim().toLowerCase(Locale.ROOT);
	}

	private static String names(Map<UUID, String> players) {
		return String.join(", ", players.values());
	}

	/**
	 * Only non-blank backend values overwrite the track, so a backend that has not reported
	 * metadata yet leaves the queued values in place.
	 */
	private synchronized void syncCurrentTrackMetadata() {
		if (currentTrack == null) {
			return;
		}

		String title = backend.title();
		if (title != null && !title.isBlank()) {
			currentTrack.title = title;
			currentTrack.metadataResolved = true;
			currentTrack.metadataFailed = false;
		}

		String creator = backend.creator();
		if (creator != null && !creator.isBlank()) {
			currentTrack.creator = MusicTrack.cleanCreatorName(creator);
		}

		long duration = backend.durationMillis();
		if (duration > 0L) {
			currentTrack.durationMillis = duration;
		}
	}

	/**
	 * Blank or non-positive fields keep the track's existing values; a resolved URL may replace
	 * the one the user typed.
	 */
	private static void applyMetadata(MusicTrack track, MusicMetadata metadata) {
		if (metadata.title != null && !metadata.title.isBlank()) {
			track.title = metadata.title;
		}
		if (metadata.creator != null && !metadata.creator.isBlank()) {
			track.creator = MusicTrack.cleanCreatorName(metadata.creator);
		}
		if (metadata.url != null && !metadata.url.isBlank()) {
			track.url = metadata.url;
		}
		if (metadata.durationMillis > 0L) {
			track.durationMillis = metadata.durationMillis;
		}
		track.metadataResolved = true;
		track.metadataFailed = false;
	}

	/**
	 * Each result starts as a copy of the source, so every entry keeps the source's requester and
	 * added time. A null list yields an empty result, which callers treat as a failure.
	 */
	private static List<MusicTrack> tracksFromMetadata(List<MusicMetadata> metadata, MusicTrack source) {
		List<MusicTrack> tracks = new ArrayList<>();
		if (metadata == null) {
			return tracks;
		}
		for (MusicMetadata item : metadata) {
			MusicTrack track = copyTrack(source);
			applyMetadata(track, item);
			tracks.add(track);
		}
		return tracks;
	}

	/**
	 * Applies the same connection, target, exclusion and opt-out rules as refreshTargets, for one
	 * player.
	 */
	private synchronized boolean isListener(ServerPlayer player) {
		VoicechatServerApi api = voicechatApi;
		if (api == null) {
			return false;
		}
		VoicechatConnection connection = api.getConnectionOf(player.getUUID());
		if (connection == null || !connection.isConnected() || connection.isDisabled()) {
			return false;
		}

		MusicConfig config = MusicConfig.get();
		UUID uuid = player.getUUID();
		if (!config.targetOnlyPlayers.isEmpty() && !config.targetOnlyPlayers.containsKey(uuid)) {
			return false;
		}
		return !config.excludedPlayers.containsKey(uuid) && !config.optedOutPlayers.containsKey(uuid);
	}

	private static String formatTime(long epochMillis) {
		if (epochMillis <= 0L) {
			return "unknown";
		}
		return TIME_FORMAT.format(Instant.ofEpochMilli(epochMillis));
	}

	/**
	 * Zero, negative and Long.MAX_VALUE print as unknown. For example, 3725000 ms gives 1 h, 2
	 * min, 5 s, shown as "1:02:05", while 65000 ms gives "1:05".
	 */
	private static String formatDuration(long durationMillis) {
		if (durationMillis <= 0L || durationMillis == Long.MAX_VALUE) {
			return "unknown";
		}
		long seconds = durationMillis / 1000L;
		long minutes = seconds / 60L;
		long hours = minutes / 60L;
		seconds = seconds % 60L;
		minutes = minutes % 60L;
		if (hours > 0L) {
			return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
	}

	private static String onOff(boolean value) {
		return value ? "on" : "off";
	}

	/**
	 * Appends the backend's last error only when it is non-blank; otherwise it adds nothing.
	 */
	private String lastErrorSuffix() {
		String error = backend.lastError();
		if (error == null || error.isBlank()) {
			return "";
		}
		return ". Last error: " + error;
	}
}
