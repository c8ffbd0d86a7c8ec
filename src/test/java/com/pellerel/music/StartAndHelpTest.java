/*
 * Starts the server on an empty temporary game folder to check the startup log, the help pages,
 * argument errors and a clean stop. It then reads the config file left behind for its default
 * values. A second test writes cut-off JSON into both config files and expects the server to start
 * with defaults instead.
 */
package com.pellerel.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndHelpTest {
    @TempDir
    Path gameDir;

    @Test
    void startAnswersHelpRefusesBadCommandsAndStopsWithDefaultConfig() throws Exception {
        try (ServerConsole server = ServerConsole.start(gameDir, "player1", "player2")) {
            String startup = server.since();
            // The startup output names both config files under the game folder's config directory.
            assertTrue(startup.contains("Music mod initialized with config " + gameDir.resolve("config/music.json")), startup);
            assertTrue(startup.contains("Music playlists initialized with config " + gameDir.resolve("config/music-playlists.json")), startup);

            server.send("/music help");
            // The first help page is shown when no page is given. The "playlist" topic maps to
            // page 3, a number picks its page, and 9 is past the last of five pages.
            server.await("[to console] [Music] Help 1/5 - Playback");
            server.await("[to console] /music volume <1-100> sets global volume");
            server.send("/music help playlist");
            server.await("[to console] [Music] Help 3/5 - Playlists");
            server.await("[to console] /music playlist play <name>, queue <name>");
            server.send("<player1> /music help 5");
            server.await("[to player1] [Music] Help 5/5 - Volume");
            server.await("[to player1] Listen again: /music join");
            server.send("/music help 9");
            server.await("[to console] [Music] Unknown help page. Use /music help 1, queue, playlist, target, or volume.");

            // The volume argument has a lower bound of 1, so 0 is refused before the command runs.
            server.send("<player1> /music volume 0");
            server.await("[to player1] Integer must not be less than 1, found 0");
            server.send("/music nosuch");
            server.await("[to console] Unknown or incorrect argument: nosuch");

            server.stop();
            // since now covers the output after the stop line, where the voice chat category is
            // removed on shutdown.
            assertTrue(server.since().contains("[voicechat] Removed volume category music_stream"), server.since());
        }
        // Read after the try block has closed the console and the process has ended.
        JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/music.json"))).getAsJsonObject();
        assertTrue(config.get("youtubeOAuthEnabled").getAsBoolean());
        assertEquals("", config.get("youtubeOAuthRefreshToken").getAsString());
        assertEquals("off", config.get("repeatMode").getAsString());
        assertEquals(0, config.getAsJsonObject("targetOnlyPlayers").size());
    }

    @Test
    void malformedConfigAndPlaylistFilesFallBackToDefaults() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Both files stop mid-object, so neither parses as JSON.
        Files.writeString(gameDir.resolve("config/music.json"), "{\"repeatMode\": \"one\",");
        Files.writeString(gameDir.resolve("config/music-playlists.json"), "{\"playlists\": {\"chill\": [");
        try (ServerConsole server = ServerConsole.start(gameDir, "player1")) {
            // Loading fell back to defaults: volume 10, an empty queue, repeat off despite "one"
            // in the file, and no playlists.
            server.send("/music now").await("[to console] [Music] Nothing playing | volume 10 | queue 0 | repeat off");
            server.send("/music playlist list").await("[to console] [Music] No saved playlists.");
        }
    }
}
