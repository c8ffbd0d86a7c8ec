/*
 * Checks YouTube links against a local catalogue. Before each test, the folder the server gets as
 * youtube.catalogue is filled with three-second WAVs named by 11-character video IDs, plus a
 * one-second one named shortshorts. A playlist file lists three of those IDs, one per line. Tracks
 * report their video ID as the title with an unknown artist. Each test starts its own server, so
 * it can stop, edit music.json and start again on the same game folder; that is how saved
 * playlists, repeat, shuffle and the OAuth settings are shown to persist.
 */
package com.pellerel.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** YouTube links answered by the youtube-source stand-in's catalogue, saved playlists, repeat, shuffle and OAuth. */
class YoutubeTest {
    private static final String WATCH = "https://www.youtube.com/watch?v=";

    @TempDir
    Path gameDir;
    private ServerConsole server;

    @BeforeEach
    void catalogue() throws Exception {
        Path youtube = Files.createDirectories(gameDir.resolve("youtube"));
        // These three IDs are the ones listed in the playlist file PLmix, in this order.
        for (String id : List.of("aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc")) {
            LoopbackAudio.writeWav(youtube.resolve(id + ".wav"), 3.0);
        }
        // The one-second file is used where a track must end quickly, and as an ID that the
        // playlist does not contain.
        LoopbackAudio.writeWav(youtube.resolve("shortshorts.wav"), 1.0);
        Files.writeString(youtube.resolve("PLmix.txt"), "aaaaaaaaaaa\nbbbbbbbbbbb\nccccccccccc\n");
    }

    @AfterEach
    void close() {
        server.close();
    }

    /**
     * Not run before each test, so a test can write config before starting and start again after a
     * stop.
     */
    private void startServer() throws Exception {
        server = ServerConsole.start(gameDir, "player1", "player2");
    }

    /**
     * Waits for the start line naming the video ID as the title.
     */
    private void play(String link, String video) throws Exception {
        server.send("/music play " + link).await("[to console] [Music] Now playing: " + video + " - Unknown artist");
    }

    @Test
    void watchShortAndBareIdLinksPlayTheirVideoAndAMissingOneDoesNot() throws Exception {
        startServer();
        play(WATCH + "aaaaaaaaaaa", "aaaaaaaaaaa");
        play("https://youtu.be/bbbbbbbbbbb", "bbbbbbbbbbb");
        play("ccccccccccc", "ccccccccccc");
        // No file exists for this ID, so the load fails and the failure also reaches the players.
        server.send("/music play " + WATCH + "zzzzzzzzzzz").await("[to console] [Music] Lavaplayer could not load URL");
        server.await("[to player1] [Music] Lavaplayer could not load URL");
    }

    @Test
    void aPlaylistLinkPlaysItsVideoFirstQueuesTheRestAndExpandsInTheQueue() throws Exception {
        startServer();
        // Video b is in PLmix, so it plays first and the other two, a and c, are queued in
        // playlist order.
        server.send("/music play " + WATCH + "bbbbbbbbbbb&list=PLmix")
                .await("[to console] [Music] Resolved playlist with 3 track(s). Queued 2 after the first.");
        server.await("[to console] [Music] Now playing: bbbbbbbbbbb - Unknown artist");
        server.send("/music queue list").await("[to console] 1. aaaaaaaaaaa - Unknown artist | 0:03");
        server.await("[to console] 2. ccccccccccc - Unknown artist | 0:03");
        // A playlist link added to the queue sits at #3, behind the two queued tracks, and is
        // expanded there into all three tracks, making five.
        server.send("/music queue add https://www.youtube.com/playlist?list=PLmix")
                .await("[to console] [Music] Expanded queued playlist at #3 into 3 track(s).");
        server.send("/music queue list").await("[to console] [Music] Queue (5):");
        server.await("[to console] 3. aaaaaaaaaaa");
        server.await("[to console] 5. ccccccccccc");
    }

    @Test
    void linksParseOnEveryYoutubeHostAndAMissingPlaylistFallsBackToTheVideo() throws Exception {
        startServer();
        // Extra query parameters before or after v, other YouTube hosts and an si parameter on
        // short links are all ignored when picking the ID.
        play("https://m.youtube.com/watch?feature=share&v=aaaaaaaaaaa", "aaaaaaaaaaa");
        play("https://music.youtube.com/watch?v=bbbbbbbbbbb&t=10", "bbbbbbbbbbb");
        play("https://youtu.be/ccccccccccc?si=abc", "ccccccccccc");
        // No PLgone file exists, so the link plays its video alone and no playlist is resolved.
        play(WATCH + "aaaaaaaaaaa&list=PLgone", "aaaaaaaaaaa");
        assertFalse(server.since().contains("Resolved playlist"), server.since());
        // A video that is not in the playlist selects nothing, so the playlist plays in its own order.
        server.send("/music play " + WATCH + "shortshorts&list=PLmix").await("Resolved playlist with 3 track(s).");
        server.await("[to console] [Music] Now playing: aaaaaaaaaaa - Unknown artist");
    }

    @Test
    void savedPlaylistsImportPlayQueueAndPersist() throws Exception {
        startServer();
        // Playlist names are stored lower-case and looked up regardless of case, so Chill, chill
        // and CHILL name one playlist.
        server.send("/music playlist create Chill").await("[to console] [Music] Created playlist: chill");
        server.send("/music playlist create chill").await("[to console] [Music] Playlist already exists: chill");
        server.send("/music playlist add CHILL https://youtu.be/ccccccccccc")
                .await("[to console] [Music] Added to chill as #1: ccccccccccc - Unknown artist");
        // Importing PLmix appends its three tracks from #2, giving c, a, b, c; removing #2 then
        // leaves c, b, c.
        server.send("/music playlist add chill https://www.youtube.com/playlist?list=PLmix")
                .await("[to console] [Music] Imported 3 track(s) into playlist chill at #2.");
        server.send("/music playlist add nope ccccccccccc").await("[to console] [Music] Playlist not found: nope");
        server.send("/music playlist remove chill 9").await("[to console] [Music] Playlist index out of range.");
        server.send("/music playlist remove chill 2").await("[to console] [Music] Removed #2 from chill: aaaaaaaaaaa");
        server.send("/music playlist create empty").await("Created playlist: empty");
        // A playlist with no tracks plays nothing.
        server.send("/music playlist play empty").await("[to console] [Music] Playlist is empty: empty");
        // Stopping and starting again shows that the playlists were saved with their contents.
        server.stop();

        startServer();
        server.send("/music playlist list").await("[to console] - chill (3)");
        server.await("[to console] - empty (0)");
        server.send("/music playlist show chill").await("[to console] 3. ccccccccccc - Unknown artist | requested by server");
        // Playing chill starts its first track, c, and queues the other two. Queueing it again
        // appends all three, for five in total with b first.
        server.send("/music playlist play chill").await("[to console] [Music] Playing playlist chill with 3 track(s).");
        server.await("[to console] [Music] Now playing: ccccccccccc - Unknown artist");
        server.send("/music playlist queue chill").await("[to console] [Music] Queued playlist chill (3 track(s)).");
        server.send("/music queue list").await("[to console] [Music] Queue (5):");
        server.await("[to console] 1. bbbbbbbbbbb");
        server.send("/music playlist delete chill").await("[to console] [Music] Deleted playlist: chill");
        server.send("/music playlist show chill").await("[to console] [Music] Playlist not found: chill");
    }

    @Test
    void repeatAndShuffleDecideTheNextTrackAndPersist() throws Exception {
        startServer();
        // Repeat one replays the one-second track when it ends, even though b is queued behind it.
        server.send("/music repeat one").await("[to console] [Music] Repeat set to one.");
        server.send("/music play " + WATCH + "shortshorts").await("Now playing: shortshorts");
        server.send("/music queue add bbbbbbbbbbb").await("Queued #1: bbbbbbbbbbb");
        server.await("[to player1] [Music] Now playing next: shortshorts - Unknown artist");
        // next looks past the "Now playing next" line just found, so this matches the replay that
        // starts afterwards.
        server.next("[to player1] [Music] Now playing: shortshorts");
        // Skip under repeat one restarts the same track instead of taking b.
        server.send("/music skip").await("[to console] [Music] Now playing: shortshorts");

        server.send("/music repeat queue").await("[to console] [Music] Repeat set to queue.");
        // With repeat queue, skip plays b and puts the current track back at the end of the queue.
        server.send("/music skip").await("[to console] [Music] Now playing: bbbbbbbbbbb");
        server.send("/music queue list").await("[to console] 1. shortshorts - Unknown artist");
        server.send("/music shuffle on").await("[to console] [Music] Shuffle enabled.");
        // Stopping ends the process so the config file can be read back; the restart after that
        // must report the same modes.
        server.stop();

        JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/music.json"))).getAsJsonObject();
        assertEquals("queue", config.get("repeatMode").getAsString());
        assertTrue(config.get("shuffle").getAsBoolean());
        startServer();
        server.send("/music now").await("| repeat queue | shuffle on |");
    }

    @Test
    void shuffleDrawsFromTheWholeQueueAndRepeatQueueKeepsEveryTrack() throws Exception {
        startServer();
        server.send("/music repeat queue").await("Repeat set to queue.");
        server.send("/music shuffle on").await("Shuffle enabled.");
        // The playlist link starts a and queues b and c, so three tracks circulate under repeat
        // queue.
        server.send("/music play " + WATCH + "aaaaaaaaaaa&list=PLmix").await("Now playing: aaaaaaaaaaa");
        List<String> played = new ArrayList<>();
        for (int skip = 0; skip < 9; skip++) {
            String line = server.send("/music skip").await("[to console] [Music] Now playing: ");
            // "Now playing: " has 13 characters, so the next 11 are the video ID.
            played.add(line.substring(line.indexOf("Now playing: ") + 13, line.indexOf("Now playing: ") + 24));
        }
        // In order, repeat queue would play b, c, a, b, c, a, b, c, a.
        assertNotEquals(List.of("bbbbbbbbbbb", "ccccccccccc", "aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc", "aaaaaaaaaaa",
                "bbbbbbbbbbb", "ccccccccccc", "aaaaaaaaaaa"), played);
        // Repeat queue keeps all three tracks: one playing and the other two queued.
        server.send("/music queue list").await("[to console] [Music] Queue (2):");
    }

    @Test
    void oauthAsksForDeviceLoginUsesASavedTokenOrStaysOff() throws Exception {
        startServer();
        // OAuth is on by default and no token is saved, so a play asks for device login, which is
        // not available in this setup.
        play("aaaaaaaaaaa", "aaaaaaaaaaa");
        server.await("[to console] [Music] YouTube OAuth login is still pending.");
        server.await("YouTube OAuth device login is not available here");
        server.send("/music now").await("| OAuth: enabled. Refresh token: missing |");
        server.stop();

        Path config = gameDir.resolve("config/music.json");
        // A config holding only the token keeps every other setting at its default, so OAuth stays
        // enabled and uses the token without asking for device login.
        Files.writeString(config, "{\"youtubeOAuthRefreshToken\": \"saved-token\"}");
        startServer();
        play("aaaaaaaaaaa", "aaaaaaaaaaa");
        server.await("Resolve OAuth: [Music] YouTube OAuth enabled. Refresh token: present.");
        server.send("/music now").await("| OAuth: enabled. Refresh token: present |");
        assertFalse(server.all().contains("device login") || server.all().contains("pending"), server.all());
        server.stop();

        // With OAuth turned off no OAuth message is printed at all, and the token is reported
        // missing because this file holds none.
        Files.writeString(config, "{\"youtubeOAuthEnabled\": false}");
        startServer();
        play("aaaaaaaaaaa", "aaaaaaaaaaa");
        server.send("/music now").await("| OAuth: disabled. Refresh token: missing |");
        assertFalse(server.all().contains("YouTube OAuth"), server.all());
    }
}
