/*
 * Plays audio from a URL through Lavaplayer, using youtube-source clients for YouTube and the
 * standard remote sources for everything else, and exposes playback state through MusicBackend.
 * start turns the input into an ordered list of candidate identifiers, loads them one at a time,
 * and falls back to the next candidate on each miss until one starts a track or all have failed.
 * loadMetadata and resolveTracks use the same candidate list but only hand back MusicMetadata and
 * never touch the player. pollFrame pulls PCM frames from the player and marks a track as failed
 * when it never yields a frame. When OAuth is enabled in MusicConfig, an optional YouTube OAuth
 * login runs alongside, and a background task copies any new refresh token into the config.
 */
package com.pellerel.music;

import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.playback.MutableAudioFrame;

import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.AndroidMusicWithThumbnail;
import dev.lavalink.youtube.clients.AndroidVrWithThumbnail;
import dev.lavalink.youtube.clients.AndroidWithThumbnail;
import dev.lavalink.youtube.clients.MWebWithThumbnail;
import dev.lavalink.youtube.clients.MusicWithThumbnail;
import dev.lavalink.youtube.clients.Tv;
import dev.lavalink.youtube.clients.TvHtml5SimplyWithThumbnail;
import dev.lavalink.youtube.clients.WebEmbeddedWithThumbnail;
import dev.lavalink.youtube.clients.WebWithThumbnail;
import dev.lavalink.youtube.clients.skeleton.Client;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class LavaplayerBackend implements MusicBackend {
    /**
     * Number of failed provide calls, with no frame read yet for the current track, after which
     * pollFrame gives the track up as blocked.
     */
    private static final long EMPTY_FRAME_FAIL_THRESHOLD = 120L;

    private final AudioPlayerManager playerManager;
    private final AudioPlayer audioPlayer;
    /**
     * Reused for every pollFrame call, with a single 4096-byte buffer allocated once in the
     * constructor.
     */
    private final MutableAudioFrame frame;
    private final YoutubeAudioSourceManager youtube;
    /**
     * Single daemon thread that runs only the periodic refresh-token save task.
     */
    private final ScheduledExecutorService oauthExecutor;
    /**
     * Derived once from the client array; configureOauth refuses OAuth when it is false.
     */
    private final boolean hasOauthCompatibleClient;
    /**
     * One of "idle", "loading", "playing", "paused", "stopped", "finished" or "failed". It is
     * written both by the player's event thread and by callers, hence volatile.
     */
    private volatile String status = "idle";
    private volatile String title = "";
    private volatile String creator = "";
    private volatile String url = "";
    private volatile String lastError = "";
    /**
     * -1 means no track; otherwise it is the track length reported by Lavaplayer.
     */
    private volatile long durationMillis = -1L;
    private volatile long framesRead;
    /**
     * Counts both failed provide calls and frames with no data since the last reset; start, stop,
     * startTrack and seekToMillis reset it.
     */
    private volatile long emptyFramePolls;
    /**
     * Ensures the no-frames failure is reported at most once per track.
     */
    private volatile boolean reportedNoFrames;
    /**
     * True once OAuth has been handed to the YouTube source, either as a device login or with a
     * refresh token.
     */
    private volatile boolean oauthConfigured;
    /**
     * The refresh token last passed to useOauth2, so the same token is not re-applied on every
     * call.
     */
    private volatile String oauthRefreshTokenInUse = "";
    private volatile ScheduledFuture<?> oauthTokenSaveTask;
    /**
     * Receives asynchronous playback errors; set by start and left in place by stop.
     */
    private volatile Consumer<String> activeFeedback;
    /**
     * Read and written only inside synchronized methods. Each stop increments it, so a load
     * callback carrying an older value is ignored.
     */
    private long loadGeneration;

    public LavaplayerBackend() {
        this.playerManager = new DefaultAudioPlayerManager();
        // Lets audio filters be changed on a track that is already playing.
        this.playerManager.getConfiguration().setFilterHotSwapEnabled(true);
        Client[] youtubeClients = new Client[] {
                new MusicWithThumbnail(),
                new AndroidVrWithThumbnail(),
                new AndroidWithThumbnail(),
                new AndroidMusicWithThumbnail(),
                new Tv(),
                new WebWithThumbnail(),
                new MWebWithThumbnail(),
                new WebEmbeddedWithThumbnail(),
                new TvHtml5SimplyWithThumbnail()
        };
        // The check must run on the same array that is passed to the source manager, so it
        // reflects the clients actually registered.
        this.hasOauthCompatibleClient = Arrays.stream(youtubeClients).anyMatch(Client::supportsOAuth);
        // The true flag allows search, which the "ytsearch:" candidates built by loadAttempts rely
        // on.
        this.youtube = new YoutubeAudioSourceManager(true, youtubeClients);
        this.playerManager.registerSourceManager(this.youtube);
        // Registers the usual remote sources but leaves out Lavaplayer's built-in YouTube source,
        // so YouTube URLs reach the youtube-source manager registered above.
        AudioSourceManagers.registerRemoteSources(this.playerManager,
                com.sedmelluq.discord.lavaplayer.source.youtube.YoutubeAudioSourceManager.class);
        // A daemon thread, so a pending token-save task never keeps the JVM alive; uncaught errors
        // are logged rather than lost.
        this.oauthExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "MusicOauthTokenSaver");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> MusicMod.LOGGER.error("Uncaught exception in {}", t.getName(), e));
            return thread;
        });
        this.audioPlayer = this.playerManager.createPlayer();
        this.audioPlayer.addListener(new AudioEventAdapter() {
            @Override
            public void onTrackStart(AudioPlayer player, AudioTrack track) {
                // Repeats what startTrack already set, so the fields also match any track the
                // player starts by itself. A missing title falls back to the URI.
                title = track.getInfo().title == null ? track.getInfo().uri : track.getInfo().title;
                creator = cleanCreator(track.getInfo().author);
                // Keeps the previous url when the track reports no URI.
                url = track.getInfo().uri == null ? url : track.getInfo().uri;
                durationMillis = track.getInfo().length;
                status = "playing";
            }

            @Override
            public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
                // A REPLACED end comes from startTrack swapping in a new track, so it must not
                // mark playback finished. A "failed" status is kept so that the error survives the
                // end event.
                if (endReason != AudioTrackEndReason.REPLACED && !status.equals("failed")) {
                    status = "finished";
                }
            }

            @Override
            public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
                // Errors here are asynchronous, so they reach the user through activeFeedback
                // rather than a return value.
                lastError = userFriendlyError(exception);
                status = "failed";
                Consumer<String> feedback = activeFeedback;
                if (feedback != null) {
                    feedback.accept("[Music] Lavaplayer playback failed: " + lastError + oauthBlockedHint(lastError));
                }
            }
        });
        // Frame buffer setup happens after the player is created; pollFrame is the only reader.
        this.frame = new MutableAudioFrame();
        this.frame.setBuffer(ByteBuffer.allocate(4096));
    }

    @Override
    public synchronized boolean start(String inputUrl, Consumer<String> feedback) {
        // Stopping first increments loadGeneration, so callbacks from an earlier start cannot
        // override this one.
        stop();
        this.activeFeedback = feedback;

        this.title = inputUrl;
        this.creator = "";
        this.url = inputUrl;
        this.status = "loading";
        this.lastError = "";
        this.framesRead = 0L;
        this.emptyFramePolls = 0L;
        this.reportedNoFrames = false;
        // OAuth is set up before loading, so the first attempt already uses any saved refresh
        // token.
        this.configureOauth(feedback);

        // The list is never empty, because loadAttempts always adds the normalized input, which is
        // why get(0) is safe. Loading is asynchronous, so true only means a load was queued.
        List<String> attempts = loadAttempts(inputUrl, false);
        feedback.accept("[Music] Loading with Lavaplayer: " + attempts.get(0));
        this.loadAttempt(attempts, 0, feedback, this.loadGeneration);
        return true;
    }

    @Override
    public void loadMetadata(String inputUrl, Consumer<MusicMetadata> success, Consumer<String> failure) {
        if (inputUrl == null || inputUrl.isBlank()) {
            failure.accept("URL cannot be empty.");
            return;
        }

        // OAuth messages are only logged here, because metadata lookups have no user-facing
        // channel.
        this.configureOauth(message -> MusicMod.LOGGER.debug("Metadata OAuth: {}", message));
        List<String> attempts = loadAttempts(inputUrl.trim(), false);
        // Unlike start, this does not stop playback or check loadGeneration; the result goes
        // straight to the callbacks.
        this.loadMetadataAttempt(attempts, 0, success, failure);
    }

    @Override
    public void resolveTracks(String inputUrl, Consumer<List<MusicMetadata>> success, Consumer<String> failure) {
        if (inputUrl == null || inputUrl.isBlank()) {
            failure.accept("URL cannot be empty.");
            return;
        }

        this.configureOauth(message -> MusicMod.LOGGER.debug("Resolve OAuth: {}", message));
        // true keeps playlist URLs as candidates, so a playlist link can resolve to every track
        // instead of just one.
        List<String> attempts = loadAttempts(inputUrl.trim(), true);
        this.resolveTracksAttempt(attempts, 0, success, failure);
    }

    /**
     * Returns one frame of audio, or null when there is no track, playback is paused, or no data
     * is ready. Each non-null result is a fresh copy, so the caller owns it.
     */
    @Override
    public byte[] pollFrame() {
        AudioTrack track = this.audioPlayer.getPlayingTrack();
        if (track == null || this.audioPlayer.isPaused()) {
            return null;
        }
        // provide returns false when no frame is ready yet; this is counted and may end in the
        // no-frames failure below.
        if (!this.audioPlayer.provide(this.frame)) {
            ++this.emptyFramePolls;
            // This only fires for a track that has never produced a frame. For example, after 120
            // empty polls with framesRead still 0, the track is stopped and marked failed, once.
            if (!this.reportedNoFrames && this.framesRead == 0L && this.emptyFramePolls >= EMPTY_FRAME_FAIL_THRESHOLD) {
                this.reportedNoFrames = true;
                this.lastError = "Track loaded but Lavaplayer produced no audio frames. YouTube likely blocked this client.";
                this.status = "failed";
                this.audioPlayer.stopTrack();
                Consumer<String> feedback = this.activeFeedback;
                if (feedback != null) {
                    feedback.accept("[Music] " + this.lastError + oauthBlockedHint(this.lastError));
                }
            }
            return null;
        }

        byte[] data = this.frame.getData();
        // A frame with no data counts as empty but cannot trigger the failure check, which only
        // runs in the branch above.
        if (data == null || data.length == 0) {
            ++this.emptyFramePolls;
            return null;
        }

        ++this.framesRead;
        this.saveOauthRefreshTokenIfAvailable();
        // A successful frame is also used as a point to store any newly issued OAuth refresh
        // token.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public synchronized void stop() {
        // stopTrack may raise an end event that writes "finished". Setting status afterwards makes
        // "stopped" the final value. lastError and activeFeedback are left as they are. A load
        // still pending from before this stop drops its result, so it cannot start a track.
        ++this.loadGeneration;
        this.audioPlayer.stopTrack();
        this.status = "stopped";
        this.title = "";
        this.creator = "";
        this.url = "";
        this.durationMillis = -1L;
        this.framesRead = 0L;
        this.emptyFramePolls = 0L;
        this.reportedNoFrames = false;
    }

    @Override
    public boolean pause() {
        // Refuses when there is nothing playing or it is already paused, so status only changes on
        // a real transition.
        if (this.audioPlayer.getPlayingTrack() == null || this.audioPlayer.isPaused()) {
            return false;
        }
        this.audioPlayer.setPaused(true);
        this.status = "paused";
        return true;
    }

    @Override
    public boolean resume() {
        if (this.audioPlayer.getPlayingTrack() == null || !this.audioPlayer.isPaused()) {
            return false;
        }
        this.audioPlayer.setPaused(false);
        this.status = "playing";
        return true;
    }

    @Override
    public void setVolume(int volume) {
        // Clamps to 1..100; for example 0 becomes 1 and 150 becomes 100.
        this.audioPlayer.setVolume(Math.max(1, Math.min(100, volume)));
    }

    @Override
    public boolean isRunning() {
        // A failed track may still be attached to the player, so status is checked as well.
        return this.audioPlayer.getPlayingTrack() != null && !this.status.equals("failed");
    }

    @Override
    public String status() {
        return this.status;
    }

    @Override
    public String title() {
        return this.title;
    }

    @Override
    public String creator() {
        return this.creator;
    }

    @Override
    public String url() {
        return this.url;
    }

    @Override
    public String lastError() {
        return this.lastError;
    }

    @Override
    public String diagnostics() {
        // Saves any pending token first, so the "present" or "missing" report reflects it.
        this.saveOauthRefreshTokenIfAvailable();
        MusicConfig config = MusicConfig.get();
        return "OAuth: " + (config.youtubeOAuthEnabled ? "enabled" : "disabled")
                + ". Refresh token: " + (config.hasRefreshToken() ? "present" : "missing");
    }

    @Override
    public long durationMillis() {
        return this.durationMillis;
    }

    @Override
    public long positionMillis() {
        AudioTrack track = this.audioPlayer.getPlayingTrack();
        return track == null ? -1L : track.getPosition();
    }

    @Override
    public boolean isSeekable() {
        AudioTrack track = this.audioPlayer.getPlayingTrack();
        return track != null && track.isSeekable();
    }

    @Override
    public boolean seekToMillis(long positionMillis) {
        AudioTrack track = this.audioPlayer.getPlayingTrack();
        if (track == null || !track.isSeekable()) {
            return false;
        }

        // Negative positions clamp to 0. The upper clamp applies only when the duration is known:
        // for example, 90000 on a 60000 ms track seeks to 60000, while a stream reporting
        // Long.MAX_VALUE is not capped.
        long target = Math.max(0L, positionMillis);
        long duration = track.getDuration();
        if (duration > 0L && duration != Long.MAX_VALUE) {
            target = Math.min(target, duration);
        }
        track.setPosition(target);
        // Resets the empty-poll count so the seek's buffering does not count toward the no-frames
        // threshold.
        this.emptyFramePolls = 0L;
        this.reportedNoFrames = false;
        this.status = this.audioPlayer.isPaused() ? "paused" : "playing";
        return true;
    }

    @Override
    public long framesRead() {
        return this.framesRead;
    }

    @Override
    public long emptyFramePolls() {
        return this.emptyFramePolls;
    }

    @Override
    public void close() {
        // After close the executor and player manager are shut down, so this instance must not be
        // started again.
        this.stop();
        if (this.oauthTokenSaveTask != null) {
            this.oauthTokenSaveTask.cancel(false);
            this.oauthTokenSaveTask = null;
        }
        this.oauthExecutor.shutdownNow();
        this.playerManager.shutdown();
    }

    private void loadAttempt(List<String> attempts, int index, Consumer<String> feedback, long generation) {
        String identifier = attempts.get(index);
        // Using this backend as the ordering key queues playback loads one after another.
        this.playerManager.loadItemOrdered(this, identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                startTrack(track, feedback, generation);
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                AudioTrack selected = playlist.getSelectedTrack();
                // When a playlist has no selected track, its first track is played instead; an
                // empty playlist moves on to the next candidate.
                if (selected == null && !playlist.getTracks().isEmpty()) {
                    selected = playlist.getTracks().get(0);
                }
                if (selected == null) {
                    tryNextOrFail(attempts, index, feedback, "Playlist had no playable tracks.", generation);
                    return;
                }
                startTrack(selected, feedback, generation);
            }

            @Override
            public void noMatches() {
                tryNextOrFail(attempts, index, feedback, "Unsupported URL or no playable track found.", generation);
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                String message = userFriendlyError(exception);
                MusicMod.LOGGER.warn("Lavaplayer failed to load {}", identifier, exception);
                tryNextOrFail(attempts, index, feedback, message, generation);
            }
        });
    }

    private void loadMetadataAttempt(List<String> attempts, int index, Consumer<MusicMetadata> success, Consumer<String> failure) {
        String identifier = attempts.get(index);
        // A fresh key for each call, so metadata lookups are not queued behind playback loads or
        // behind each other.
        this.playerManager.loadItemOrdered(new Object(), identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                success.accept(metadata(track));
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                AudioTrack selected = playlist.getSelectedTrack();
                if (selected == null && !playlist.getTracks().isEmpty()) {
                    selected = playlist.getTracks().get(0);
                }
                if (selected == null) {
                    tryNextMetadata(attempts, index, success, failure, "Playlist had no playable tracks.");
                    return;
                }
                success.accept(metadata(selected));
            }

            @Override
            public void noMatches() {
                tryNextMetadata(attempts, index, success, failure, "Unsupported URL or no playable track found.");
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                String message = userFriendlyError(exception);
                MusicMod.LOGGER.debug("Lavaplayer metadata load failed for {}", identifier, exception);
                tryNextMetadata(attempts, index, success, failure, message);
            }
        });
    }

    private void resolveTracksAttempt(List<String> attempts, int index, Consumer<List<MusicMetadata>> success, Consumer<String> failure) {
        String identifier = attempts.get(index);
        this.playerManager.loadItemOrdered(new Object(), identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                success.accept(List.of(metadata(track)));
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // A real playlist returns all of its tracks, with the selected one first. A search
                // result returns only its selected or first hit, as in the branch below.
                if (!playlist.isSearchResult() && !playlist.getTracks().isEmpty()) {
                    success.accept(metadataList(orderedPlaylistTracks(playlist)));
                    return;
                }

                AudioTrack selected = playlist.getSelectedTrack();
                if (selected == null && !playlist.getTracks().isEmpty()) {
                    selected = playlist.getTracks().get(0);
                }
                if (selected == null) {
                    tryNextResolve(attempts, index, success, failure, "Playlist had no playable tracks.");
                    return;
                }
                success.accept(List.of(metadata(selected)));
            }

            @Override
            public void noMatches() {
                tryNextResolve(attempts, index, success, failure, "Unsupported URL or no playable track found.");
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                String message = userFriendlyError(exception);
                MusicMod.LOGGER.debug("Lavaplayer track resolve failed for {}", identifier, exception);
                tryNextResolve(attempts, index, success, failure, message);
            }
        });
    }

    /**
     * Moves to the next candidate, or reports the last reason only when every candidate has been
     * tried.
     */
    private void tryNextMetadata(List<String> attempts, int index, Consumer<MusicMetadata> success, Consumer<String> failure, String reason) {
        int next = index + 1;
        if (next < attempts.size()) {
            loadMetadataAttempt(attempts, next, success, failure);
            return;
        }
        failure.accept(reason);
    }

    private void tryNextResolve(List<String> attempts, int index, Consumer<List<MusicMetadata>> success, Consumer<String> failure, String reason) {
        int next = index + 1;
        if (next < attempts.size()) {
            resolveTracksAttempt(attempts, next, success, failure);
            return;
        }
        failure.accept(reason);
    }

    private static MusicMetadata metadata(AudioTrack track) {
        // Uses the URI when there is one, otherwise the track identifier, and that value also
        // stands in for a missing title.
        String fallbackIdentifier = track.getInfo().uri == null ? track.getIdentifier() : track.getInfo().uri;
        String title = track.getInfo().title == null ? fallbackIdentifier : track.getInfo().title;
        String creator = cleanCreator(track.getInfo().author);
        return new MusicMetadata(title, creator, fallbackIdentifier, track.getInfo().length);
    }

    private static List<MusicMetadata> metadataList(List<AudioTrack> tracks) {
        List<MusicMetadata> metadata = new ArrayList<>();
        for (AudioTrack track : tracks) {
            metadata.add(metadata(track));
        }
        return metadata;
    }

    /**
     * Moves the selected track to the front and keeps the others in their order. For example, [A,
     * B, C] with B selected becomes [B, A, C]. The selected track is matched by reference.
     */
    private static List<AudioTrack> orderedPlaylistTracks(AudioPlaylist playlist) {
        List<AudioTrack> tracks = playlist.getTracks();
        AudioTrack selected = playlist.getSelectedTrack();
        if (selected == null || tracks.isEmpty()) {
            return tracks;
        }

        List<AudioTrack> ordered = new ArrayList<>();
        ordered.add(selected);
        for (AudioTrack track : tracks) {
            if (track != selected) {
                ordered.add(track);
            }
        }
        return ordered;
    }

    /**
     * Counters are reset before the track starts, so pollFrame measures the no-frames threshold
     * from zero for this track. Unpausing ensures a track loaded while paused actually plays. A
     * load that a stop() overtook starts nothing.
     */
    private synchronized void startTrack(AudioTrack track, Consumer<String> feedback, long generation) {
        // A stop() after this load began has already incremented loadGeneration, so the loaded
        // track is dropped here.
        if (generation != this.loadGeneration) {
            return;
        }
        this.saveOauthRefreshTokenIfAvailable();
        this.title = track.getInfo().title == null ? track.getInfo().uri : track.getInfo().title;
        this.creator = cleanCreator(track.getInfo().author);
        this.url = track.getInfo().uri == null ? this.url : track.getInfo().uri;
        this.durationMillis = track.getInfo().length;
        this.lastError = "";
        this.status = "playing";
        this.framesRead = 0L;
        this.emptyFramePolls = 0L;
        this.reportedNoFrames = false;
        // false makes startTrack replace whatever is playing; the old track then ends with
        // REPLACED, which leaves status alone.
        this.audioPlayer.startTrack(track, false);
        this.audioPlayer.setPaused(false);
        feedback.accept("[Music] Now playing: " + displayName(this.title, this.creator));
    }

    /**
     * Shares start's generation check, so retries from an overtaken load stop here.
     */
    private synchronized void tryNextOrFail(List<String> attempts, int index, Consumer<String> feedback, String reason, long generation) {
        if (generation != this.loadGeneration) {
            return;
        }
        this.saveOauthRefreshTokenIfAvailable();
        int next = index + 1;
        // Retries carry the same generation, so a stop during the retry chain still cancels it.
        if (next < attempts.size()) {
            MusicMod.LOGGER.info("Retrying Lavaplayer load with alternate identifier: {}", attempts.get(next));
            this.loadAttempt(attempts, next, feedback, generation);
            return;
        }

        this.lastError = reason;
        this.status = "failed";
        feedback.accept("[Music] Lavaplayer could not load URL: " + reason + oauthBlockedHint(reason));
    }

    /**
     * Decides the OAuth mode on each load: nothing when disabled, an error when no client supports
     * it, the saved refresh token when one exists, and otherwise a device login whose token is
     * later saved by the background task.
     */
    private synchronized void configureOauth(Consumer<String> feedback) {
        MusicConfig config = MusicConfig.get();
        if (!config.youtubeOAuthEnabled) {
            return;
        }
        // lastError is set even though this path does not stop the load that follows.
        if (!this.hasOauthCompatibleClient) {
            this.lastError = "YouTube OAuth is enabled, but no OAuth-compatible youtube-source client is registered.";
            feedback.accept("[Music] " + this.lastError);
            return;
        }

        // The save may store a token obtained by a device login, which the check below then sees.
        this.saveOauthRefreshTokenIfAvailable();

        if (config.hasRefreshToken()) {
            this.applyOauthRefreshToken(config.youtubeOAuthRefreshToken, feedback);
            return;
        }

        // A device login has already begun, so it is not started again; only the save task is
        // restarted if it has ended.
        if (this.oauthConfigured) {
            this.startOauthTokenSaveTask(feedback);
            feedback.accept("[Music] YouTube OAuth login is still pending. Complete the device login shown in the Minecraft log/console.");
            return;
        }

        // No token is passed in; the second argument comes from the config's skip-initialization
        // flag, and the message below depends on it as well.
        this.youtube.useOauth2(null, config.youtubeOAuthSkipInitialization);
        this.oauthConfigured = true;
        this.oauthRefreshTokenInUse = "";
        this.startOauthTokenSaveTask(feedback);
        if (config.youtubeOAuthSkipInitialization) {
            feedback.accept("[Music] YouTube OAuth enabled, but initialization is skipped and no refresh token is present.");
        } else {
            feedback.accept("[Music] YouTube OAuth login may be required. Go to https://www.google.com/device and enter the code from the Minecraft log/console.");
        }
    }

    /**
     * Blank tokens are ignored. oauthConfigured is set even when the token matches the one in use,
     * so repeated calls cost nothing.
     */
    private synchronized void applyOauthRefreshToken(String refreshToken, Consumer<String> feedback) {
        if (refreshToken == null || refreshToken.isBlank()) {
            return;
        }
        if (!refreshToken.equals(this.oauthRefreshTokenInUse)) {
            this.youtube.useOauth2(refreshToken, true);
            this.oauthRefreshTokenInUse = refreshToken;
            feedback.accept("[Music] YouTube OAuth enabled. Refresh token: present.");
        }
        this.oauthConfigured = true;
    }

    /**
     * At most one save task runs at a time; a cancelled or finished task is replaced.
     */
    private synchronized void startOauthTokenSaveTask(Consumer<String> feedback) {
        if (this.oauthTokenSaveTask != null && !this.oauthTokenSaveTask.isDone()) {
            return;
        }

        // First run after 1 second, then every 2 seconds. The 150-run limit below comes to 1 + 149
        // × 2 = 299 seconds before the timeout message.
        this.oauthTokenSaveTask = this.oauthExecutor.scheduleAtFixedRate(new Runnable() {
            private int attempts;

            @Override
            public void run() {
                ++this.attempts;
                boolean saved = saveOauthRefreshTokenIfAvailable();
                // The new token is applied only when this run stored it; either way the task
                // reports and cancels itself through the field, which it reads at run time.
                if (MusicConfig.get().hasRefreshToken()) {
                    if (saved) {
                        applyOauthRefreshToken(MusicConfig.get().youtubeOAuthRefreshToken, feedback);
                    }
                    feedback.accept("[Music] YouTube OAuth refresh token saved. Try /music play again.");
                    oauthTokenSaveTask.cancel(false);
                    return;
                }

                if (this.attempts >= 150) {
                    feedback.accept("[Music] YouTube OAuth login timed out. Run /music play again to request a new device code.");
                    oauthTokenSaveTask.cancel(false);
                }
            }
        }, 1L, 2L, TimeUnit.SECONDS);
    }

    /**
     * Returns true only when updateRefreshToken reports that it changed the stored token, so
     * callers can tell a new token from an unchanged one.
     */
    private boolean saveOauthRefreshTokenIfAvailable() {
        MusicConfig config = MusicConfig.get();
        if (!config.youtubeOAuthEnabled) {
            return false;
        }
        String refreshToken = this.youtube.getOauth2RefreshToken();
        if (config.updateRefreshToken(refreshToken)) {
            MusicMod.LOGGER.info("Saved YouTube OAuth refresh token to {}", MusicConfig.path());
            return true;
        }
        return false;
    }

    /**
     * Adds the login hint only for errors that look like a bot check, and only while OAuth is
     * disabled or has no refresh token.
     */
    private static String oauthBlockedHint(String reason) {
        String lower = reason == null ? "" : reason.toLowerCase();
        // The (?s) flag lets the whole-word "bot" match across line breaks in multi-line messages.
        if (lower.contains("sign in to confirm") || lower.contains("not a bot") || lower.matches("(?s).*\\bbot\\b.*") || lower.contains("youtube likely blocked")) {
            MusicConfig config = MusicConfig.get();
            if (!config.youtubeOAuthEnabled || !config.hasRefreshToken()) {
                return " [Music] YouTube blocked Lavaplayer. OAuth is enabled by default; complete the device login shown in the Minecraft log/console, then try again.";
            }
        }
        return "";
    }

    // Candidate identifiers in the order they are tried, without duplicates.
    private static List<String> loadAttempts(String input, boolean preservePlaylist) {
        Set<String> attempts = new LinkedHashSet<>();
        String playlistId = youtubePlaylistId(input);
        // Playlist forms come first, so a watch URL that carries a list parameter is tried as a
        // playlist before it is tried as a single video.
        if (preservePlaylist && playlistId != null) {
            attempts.add(input);
            attempts.add("https://www.youtube.com/playlist?list=" + playlistId);
            attempts.add("https://music.youtube.com/playlist?list=" + playlistId);
        }

        // The normalized URL goes before the raw input; for non-YouTube input the two are equal
        // and only one is kept.
        String normalized = normalizeUrl(input);
        attempts.add(normalized);
        attempts.add(input);

        // The short link and a search by ID are last-resort fallbacks when the full URLs fail.
        String videoId = youtubeVideoId(input);
        if (videoId != null) {
            attempts.add("https://youtu.be/" + videoId);
            attempts.add("ytsearch:" + videoId);
        }

        return new ArrayList<>(attempts);
    }

    private static String normalizeUrl(String input) {
        String videoId = youtubeVideoId(input);
        if (videoId != null) {
            return "https://www.youtube.com/watch?v=" + videoId;
        }
        return input;
    }

    /**
     * Returns an ID from a bare 11-character ID, from the "v" query value on YouTube hosts, or
     * from the path on youtu.be. Anything else, or input that is not a parseable URI, gives null.
     */
    private static String youtubeVideoId(String input) {
        // A bare ID such as "abcdefghijk" is returned as-is, without URI parsing.
        if (input.matches("^[A-Za-z0-9_-]{11}$")) {
            return input;
        }

        try {
            URI uri = new URI(input);
            String host = uri.getHost();
            if (host == null) {
                return null;
            }
            String normalizedHost = host.toLowerCase();
            if (normalizedHost.equals("music.youtube.com") || normalizedHost.equals("www.music.youtube.com")
                    || normalizedHost.equals("youtube.com") || normalizedHost.equals("www.youtube.com")
                    || normalizedHost.equals("m.youtube.com")) {
                // The value is taken from the raw query, so it stays percent-encoded.
                String videoId = queryValue(uri.getRawQuery(), "v");
                if (videoId != null && !videoId.isBlank()) {
                    return videoId;
                }
            }
            // "/abcdefghijk" becomes "abcdefghijk"; a path of "/" or nothing gives null.
            if (normalizedHost.equals("youtu.be") || normalizedHost.equals("www.youtu.be")) {
                String path = uri.getPath();
                return path == null || path.length() <= 1 ? null : path.substring(1);
            }
        } catch (URISyntaxException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Unlike youtubeVideoId, this accepts youtu.be hosts as well, but only reads the "list" query
     * value.
     */
    private static String youtubePlaylistId(String input) {
        try {
            URI uri = new URI(input);
            String host = uri.getHost();
            if (host == null) {
                return null;
            }

            String normalizedHost = host.toLowerCase();
            if (!(normalizedHost.equals("music.youtube.com") || normalizedHost.equals("www.music.youtube.com")
                    || normalizedHost.equals("youtube.com") || normalizedHost.equals("www.youtube.com")
                    || normalizedHost.equals("m.youtube.com") || normalizedHost.equals("youtu.be")
                    || normalizedHost.equals("www.youtu.be"))) {
                return null;
            }

            // A blank list value counts as no playlist.
            String playlistId = queryValue(uri.getRawQuery(), "list");
            return playlistId == null || playlistId.isBlank() ? null : playlistId;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Returns the first matching value. A key with no "=" gives "", a missing key gives null, and
     * values are not decoded. For example, "v=x&list=PL1" with key "list" gives "PL1".
     */
    private static String queryValue(String query, String key) {
        if (query == null || query.isBlank()) {
            return null;
        }

        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            String pairKey = separator >= 0 ? pair.substring(0, separator) : pair;
            if (pairKey.equals(key)) {
                return separator >= 0 ? pair.substring(separator + 1) : "";
            }
        }
        return null;
    }

    private static String conciseError(FriendlyException exception) {
        Throwable cause = exception;
        // Walks to the deepest cause; a chain of length one leaves cause equal to the exception
        // itself.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        String message = exception.getMessage();
        String root = cause.getMessage();
        // The root message is appended only when it adds something. For example, "Load failed"
        // with root "timeout" becomes "Load failed Root cause: timeout".
        if (root != null && !root.isBlank() && !root.equals(message)) {
            return message + " Root cause: " + root;
        }
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Only the youtube-source "all clients failed" message is rewritten, and the checks run in
     * order, so a bot check without a refresh token wins over the later cases. Every other message
     * passes through unchanged.
     */
    private static String userFriendlyError(FriendlyException exception) {
        String message = conciseError(exception);
        String lower = message.toLowerCase();
        if (lower.contains("all clients failed")) {
            if ((lower.contains("sign in to confirm") || lower.contains("not a bot")) && !MusicConfig.get().hasRefreshToken()) {
                return "YouTube blocked all Lavaplayer clients. Complete OAuth device login, then try again.";
            }
            if (lower.contains("must find sig function")) {
                return "YouTube changed its player script and youtube-source could not decipher this URL. OAuth is working, but this client still failed.";
            }
            if (lower.contains("sign in to confirm") || lower.contains("not a bot")) {
                return "YouTube still blocked the available Lavaplayer clients even with OAuth enabled.";
            }
            return "(yts.version: 1.18.0) All youtube-source clients failed to load the item.";
        }
        return message;
    }

    /**
     * Fills in placeholders for a blank title or creator, so the result is never empty on either
     * side of " - ".
     */
    private static String displayName(String title, String creator) {
        String safeTitle = title == null || title.isBlank() ? "title unknown" : title;
        String cleanedCreator = cleanCreator(creator);
        String safeCreator = cleanedCreator.isBlank() ? "unknown creator" : cleanedCreator;
        return safeTitle + " - " + safeCreator;
    }

    /**
     * The result is expected to be non-null, because displayName calls isBlank on it.
     */
    private static String cleanCreator(String creator) {
        return MusicTrack.cleanCreatorName(creator);
    }
}
