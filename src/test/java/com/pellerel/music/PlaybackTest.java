/*
 * Drives the music commands end to end. Each test writes tones with LoopbackAudio into its own
 * temporary game folder and starts a fresh server process with two players. It then types command
 * lines and waits for the lines printed back. Lines sent with a player name in angle brackets are
 * answered to that player, and plain lines are answered to the console. The "[voicechat]
 * music_stream:" line, which the tests wait for to know a track has finished, carries how many
 * frames each listener got; assertFrames checks it, while framesNow reads the running count.
 */
package com.pellerel.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaybackTest {
    /**
     * Matches a flush line such as "music_stream: 50 frames; player1 50, player2 50", capturing
     * the frame count and the per-player list.
     */
    private static final Pattern FLUSH = Pattern.compile("music_stream: (\\d+) frames; (.*)");
    /**
     * Reads the running frame count from the "| frames N" part of a now reply.
     */
    private static final Pattern FRAMES = Pattern.compile("\\| frames (\\d+)");

    @TempDir
    Path gameDir;
    private LoopbackAudio audio;
    private ServerConsole server;

    @BeforeEach
    void start() throws Exception {
        audio = new LoopbackAudio(gameDir.resolve("audio"));
        server = ServerConsole.start(gameDir, "player1", "player2");
    }

    @AfterEach
    void close() {
        server.close();
        audio.close();
    }

    /**
     * Builds the expected list from the first frame count, so "50 frames" with player1 and player2
     * expects "player1 50, player2 50": each named listener, in that order, got the same frames
     * and no one else is listed. A one-second tone should give about 50 frames, so anything from
     * 45 to 55 passes.
     */
    private static void assertFrames(String flushLine, String... players) {
        Matcher flush = FLUSH.matcher(flushLine);
        assertTrue(flush.find(), flushLine);
        StringBuilder expected = new StringBuilder();
        for (String player : players) {
            expected.append(expected.length() == 0 ? "" : ", ").append(player).append(' ').append(flush.group(1));
        }
        assertEquals(expected.toString(), flush.group(2));
        int frames = Integer.parseInt(flush.group(1));
        assertTrue(frames >= 45 && frames <= 55, "about 50 frames for one second: " + flushLine);
    }

    /**
     * Frame count that /music now reports at this moment; it grows while playing and must hold
     * still while paused.
     */
    private int framesNow() throws Exception {
        Matcher frames = FRAMES.matcher(server.send("/music now").await("[to console] [Music] "));
        assertTrue(frames.find(), server.since());
        return Integer.parseInt(frames.group(1));
    }

    @Test
    void playStreamsToBothPlayersAndAMissingFilePlaysNothing() throws Exception {
        String url = audio.wav("one.wav", 1.0);
        // The trailing 40 is taken as the volume, which player2 sees in the start message.
        server.send("<player1> /music play " + url + " 40");
        server.await("[to player1] [Music] Now playing: Unknown title - Unknown artist");
        server.await("[to player1] [Music] Voice targets: 2.");
        server.await("[to player2] [Music] player1 started playback at volume 40: " + url);
        server.await("[to player2] [Music] Now playing: Unknown title - Unknown artist");
        // A one-second track, so each player must get about 50 frames.
        assertFrames(server.await("[voicechat] music_stream:"), "player1", "player2");

        // No file of that name exists, so the loopback server answers 404 and the load fails; the
        // failure message also reaches player2.
        server.send("/music play " + audio.url("missing.wav"));
        server.await("[to console] [Music] Lavaplayer could not load URL");
        server.await("[to player2] [Music] Lavaplayer could not load URL");
        server.send("/music now").await("[to console] [Music] Nothing playing");
    }

    @Test
    void nowReportsBeforeDuringAndAfterPlayback() throws Exception {
        // The reply lists the defaults a fresh game folder starts with: volume 10, an empty queue
        // and repeat off.
        server.send("/music now").await("[to console] [Music] Nothing playing | volume 10 | queue 0 | repeat off");
        server.send("/music play " + audio.wav("one.wav", 1.0)).await("[to console] [Music] Now playing");
        server.send("/music now").await("[to console] [Music] playing | Unknown title - Unknown artist | requested by server");
        // The flush line marks the end of the one-second track, after which now reports nothing
        // playing again.
        server.await("[voicechat] music_stream:");
        server.send("/music now").await("[to console] [Music] Nothing playing | volume 10 | queue 0");
    }

    @Test
    void pauseHoldsFramesResumeGoesOnAndStopEnds() throws Exception {
        // Both commands refuse while no track has been started.
        server.send("/music pause").await("[to console] [Music] Nothing is playing.");
        server.send("/music resume").await("[to console] [Music] Nothing is paused.");
        server.send("/music play " + audio.wav("long.wav", 4.0)).await("[to console] [Music] Now playing");
        // Lets the four-second track play for half a second so frames are being counted.
        Thread.sleep(500);
        server.send("<player1> /music pause").await("[to player1] [Music] Paused playback.");
        server.await("[to player2] [Music] player1 paused playback.");
        // A frame polled just before the pause may still be counted after its reply.
        Thread.sleep(100);
        int paused = framesNow();
        // Six tenths of a second while paused must add no frames.
        Thread.sleep(600);
        assertEquals(paused, framesNow());
        server.send("/music resume").await("[to console] [Music] Resumed playback.");
        // After resuming, 400 ms of playback must raise the count past the paused value.
        Thread.sleep(400);
        assertTrue(framesNow() > paused);
        server.send("/music stop").await("[to console] [Music] Stopped playback.");
        // A second stop finds nothing to stop.
        server.send("/music stop").await("[to console] [Music] Nothing is playing.");
        server.send("/music now").await("[to console] [Music] Nothing playing");
    }

    @Test
    void stopWhileTheTrackIsStillLoadingKeepsItFromStarting() throws Exception {
        String slow = audio.wav("slow.wav", 1.0);
        // First while the URL resolves, then while Lavaplayer loads it to play.
        server.send("<player1> /music play " + slow).send("<player1> /music stop").await("[to player1] [Music] Nothing is playing.");
        // Three times the one-second delay covers both slow requests the load makes, so a track
        // that still started would be playing by the next check.
        Thread.sleep(3 * LoopbackAudio.SLOW_MILLIS);
        server.send("/music now").await("[to console] [Music] Nothing playing");
        // Waiting for the Lavaplayer loading line puts the next stop in the second phase, after
        // the URL has resolved.
        server.send("<player1> /music play " + slow).await("[to player1] [Music] Loading with Lavaplayer: " + slow);
        server.send("<player1> /music stop").await("[to player1] [Music] Nothing is playing.");
        Thread.sleep(2 * LoopbackAudio.SLOW_MILLIS);
        server.send("/music now").await("[to console] [Music] Nothing playing | volume 10 | queue 0");
        // Across the whole run, the track must not have begun after either stop.
        assertFalse(server.all().contains("Now playing"), server.all());
    }

    /**
     * Lavaplayer plays the frames it decoded before a seek until the seek's own frames arrive, and
     * reports the position of the last frame played, so on a busy machine now can show the old
     * position for a moment. This asks again until the position matches.
     */
    private void awaitPosition(String seconds) throws Exception {
        // Turns "[345]" into a pattern that accepts a position of 0:03, 0:04 or 0:05 out of the
        // six-second track.
        String position = ".*\\| position 0:0" + seconds + "/0:06 \\|.*";
        String now = server.send("/music now").await("[to console] [Music] playing");
        // At most 30 replies are read, 100 ms apart, so the position has about three seconds to
        // settle.
        for (int tries = 1; tries < 30 && !now.matches(position); tries++) {
            Thread.sleep(100);
            now = server.send("/music now").await("[to console] [Music] playing");
        }
        assertTrue(now.matches(position), server.all());
    }

    @Test
    void forwardAndBackwardMoveThePositionWithinTheTrack() throws Exception {
        // Seeking with nothing playing is refused.
        server.send("/music forward 5").await("[to console] [Music] Nothing is playing.");
        server.send("/music play " + audio.wav("six.wav", 6.0)).await("[to console] [Music] Now playing");
        // Three seconds forward from a track just started lands on 0:03 or 0:04, depending on how
        // much had played before the seek.
        assertTrue(server.send("/music forward 3").await("[to console] [Music] Seeked to ").matches(".*Seeked to 0:0[34] / 0:06\\."),
                server.since());
        server.await("[to player1] [Music] server seeked forward 3 second(s).");
        awaitPosition("[345]");
        // Going two seconds back from somewhere between 3 and 5 seconds lands between 0:01 and
        // 0:03.
        assertTrue(server.send("/music backward 2").await("Seeked to ").matches(".*Seeked to 0:0[123] / 0:06\\."), server.since());
        awaitPosition("[123]");
        // A seek past the end is held at the track length, 0:06, so the track ends and its flush
        // line follows.
        assertTrue(server.send("/music forward 60").await("Seeked to ").endsWith("Seeked to 0:06 / 0:06."), server.since());
        server.await("[voicechat] music_stream: ");
    }

    @Test
    void volumeCommandAndTrailingPlayVolumeSetTheGlobalVolume() throws Exception {
        server.send("/music volume 55").await("[to console] [Music] Global volume set to 55.");
        server.send("/music now").await("| volume 55 |");
        // A number from 1 to 100 after the URL replaces the global volume, so now shows 40 rather
        // than the 55 set before.
        server.send("/music play " + audio.wav("one.wav", 1.0) + " 40").await("[to console] [Music] Now playing");
        server.send("/music now").await("| volume 40 |");
    }

    @Test
    void aTrailingNumberOutsideOneToHundredStaysPartOfTheUrl() throws Exception {
        String url = audio.wav("one.wav", 1.0);
        // 101 is outside 1 to 100, so it stays part of the URL. The announced URL then ends in "
        // 101", no file has that name, and the volume stays at its default of 10.
        server.send("/music play " + url + " 101");
        server.await("[to player1] [Music] server started playback: " + url + " 101");
        server.await("[to console] [Music] Lavaplayer could not load URL");
        server.send("/music now").await("| volume 10 |");
    }

    @Test
    void queueAddsListsRemovesClearsAndPlaysInOrder() throws Exception {
        String oneSecond = audio.wav("one.wav", 1.0);
        String twoSeconds = audio.wav("two.wav", 2.0);
        // Queue numbers start at 1 and each entry shows the track length, here 0:01 and 0:02.
        server.send("/music queue add " + oneSecond).await("[to console] [Music] Queued #1: Unknown title - Unknown artist | 0:01");
        server.send("/music queue add " + twoSeconds).await("[to console] [Music] Queued #2: Unknown title - Unknown artist | 0:02");
        server.send("/music queue list").await("[to console] [Music] Queue (2):");
        server.await("[to console] 2. Unknown title - Unknown artist | 0:02 | requested by server");
        // Only two tracks are queued, so index 3 is refused.
        server.send("/music queue remove 3").await("[to console] [Music] Queue index out of range.");
        server.send("/music queue remove 1").await("[to console] [Music] Removed #1: Unknown title - Unknown artist");
        // After #1 is removed one track is left, so clear reports 1.
        server.send("/music queue clear").await("[to console] [Music] Cleared 1 queued track(s).");

        server.send("/music queue add " + oneSecond).await("Queued #1: Unknown title");
        server.send("/music queue add " + twoSeconds).await("Queued #2: Unknown title");
        server.send("/music queue add " + oneSecond).await("Queued #3: Unknown title");
        // With nothing playing, skip reports the skip and starts the first queued track, one.wav.
        server.send("/music skip").await("[to console] [Music] Skipped current track.");
        server.await("[to console] [Music] Now playing");
        // The second skip starts two.wav, leaving the last one.wav alone in the queue as #1.
        server.send("/music skip").await("[to console] [Music] Now playing");
        server.send("/music queue list").await("[to console] 1. Unknown title - Unknown artist | 0:01");
        // When two.wav ends the queue moves on, and player2 is told which track comes next and who
        // asked for it.
        server.await("[to player2] [Music] Now playing next: Unknown title - Unknown artist (requested by server)");
        // next searches past the line last found, so these two calls wait for two separate flush
        // lines in turn before the queue is expected empty.
        server.next("[voicechat] music_stream: ");
        server.next("[voicechat] music_stream: ");
        server.send("/music now").await("[to console] [Music] Nothing playing | volume 10 | queue 0");
        // Skip with an empty queue has nothing to start.
        server.send("/music skip").await("[to console] [Music] Skipped. Queue is empty.");
    }

    @Test
    void targetsExclusionsAndOptOutDecideWhoHearsAndPersist() throws Exception {
        // With only player1 targeted, frames and messages go to player1 alone.
        server.send("/music target only player1").await("[to console] [Music] Targeting only 1 player(s).");
        server.send("/music play " + audio.wav("one.wav", 1.0));
        server.await("[to player1] [Music] Now playing");
        assertFrames(server.await("[voicechat] music_stream:"), "player1");
        assertFalse(server.since().contains("[to player2]"), server.since());

        server.send("/music target add player2").await("[to console] [Music] Added 1 target player(s).");
        server.send("/music target remove player1").await("[to console] [Music] Removed 1 target player(s).");
        server.send("/music target show").await("[to console] Mode: only player2");
        server.send("/music target all").await("[to console] [Music] Target mode set to all players.");
        server.send("/music target only nobody").await("[to console] No player was found");
        // @a picks both online players.
        server.send("/music exclude add @a").await("[to console] [Music] Excluded 2 player(s).");
        server.send("/music exclude remove player1").await("[to console] [Music] Removed 1 exclusion(s).");
        server.send("/music exclude clear").await("[to console] [Music] Cleared excluded players.");
        server.send("/music exclude add player2").await("[to console] [Music] Excluded 1 player(s).");
        // The console is not a player, so it cannot opt out.
        server.send("/music leave").await("[to console] [Music] Only players can leave or join the music stream.");
        server.send("<player1> /music leave").await("[to player1] [Music] You left the music stream.");
        server.send("<player1> /music join").await("[to player1] [Music] You joined the music stream.");
        // The run ends with player1 opted out, player2 excluded and target mode set to all
        // players, and all three must survive the restart.
        server.send("<player1> /music leave").await("[to player1] [Music] You left the music stream.");
        // stop ends the first process with exit code 0 before a second one starts on the same game
        // folder.
        server.stop();

        server = ServerConsole.start(gameDir, "player1", "player2");
        server.send("/music target show").await("[to console] Mode: all players");
        server.await("[to console] Excluded: player2");
        server.await("[to console] Opted out: player1");
        // With player1 opted out and player2 excluded nobody is a target, yet the track still
        // plays and flushes.
        server.send("/music play " + audio.wav("one.wav", 1.0)).await("[to console] [Music] Voice targets: 0.");
        server.await("[voicechat] music_stream: ");
        assertFalse(server.since().contains("[to player"), server.since());
    }

    @Test
    void exclusionAndOptOutWinOverTheTargetListForFramesAndMessages() throws Exception {
        // @a targets both players, and the exclusion then takes player2 out of that list, leaving
        // one voice target.
        server.send("/music target only @a").await("Targeting only 2 player(s).");
        server.send("/music exclude add player2").await("Excluded 1 player(s).");
        server.send("/music play " + audio.wav("one.wav", 1.0)).await("[to console] [Music] Voice targets: 1.");
        server.await("[to player1] [Music] Now playing");
        assertFrames(server.await("[voicechat] music_stream:"), "player1");
        assertFalse(server.since().contains("[to player2]"), server.since());

        server.send("/music exclude clear").await("Cleared excluded players.");
        // Exclusions are cleared but player2 opts out, so player2 still gets nothing.
        server.send("<player2> /music leave").await("You left the music stream.");
        // The one-second track has already ended, since its flush line was seen above.
        server.send("<player1> /music now").await("[to player1] [Music] Nothing playing");
        // The message about the cleared queue reaches player1 but not player2, who has opted out.
        server.send("/music queue clear").await("[to player1] [Music] server cleared the queue.");
        assertFalse(server.since().contains("[to player2]"), server.since());
    }
}
