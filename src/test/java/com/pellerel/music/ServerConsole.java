package com.pellerel.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server as the README starts it, in its own JVM with the game folder given and the
 * mod's debug log on, and its console: every line it prints, stdout and log alike, is kept.
 */
final class ServerConsole implements AutoCloseable {
    private static final long WAIT_MILLIS = 20_000L;

    private final Process process;
    private final Writer input;
    private final List<String> lines = new ArrayList<>();
    private int mark;
    private int matched;

    private ServerConsole(Process process) {
        this.process = process;
        this.input = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = output.readLine()) != null) {
                    synchronized (this) {
                        lines.add(line);
                        notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static ServerConsole start(Path gameDir, String... players) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dfabric.gameDir=" + gameDir, "-Dyoutube.catalogue=" + gameDir.resolve("youtube"),
                "-Dorg.slf4j.simpleLogger.log.music=debug",
                "net.minecraft.server.Main"));
        command.addAll(List.of(players));
        ServerConsole console = new ServerConsole(new ProcessBuilder(command).directory(gameDir.toFile())
                .redirectErrorStream(true).start());
        console.await("[voicechat] Registered volume category");
        return console;
    }

    /** Types a console line; await and since then look only at what is printed after it. */
    synchronized ServerConsole send(String line) throws IOException {
        mark = lines.size();
        input.write(line + "\n");
        input.flush();
        return this;
    }

    /** The first line since the last send that contains the text, waited for. */
    synchronized String await(String text) {
        return find(text, mark);
    }

    /** The first line after the last one found that contains the text, waited for. */
    synchronized String next(String text) {
        return find(text, matched + 1);
    }

    private String find(String text, int from) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            for (int i = from; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    matched = i;
                    return lines.get(i);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                fail("Nothing printed contains '" + text + "'. Since the last line sent:\n"
                        + String.join("\n", lines.subList(mark, lines.size())));
            }
            try {
                wait(left);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                fail(exception);
            }
        }
    }

    /** Everything printed since the last line sent. */
    synchronized String since() {
        return String.join("\n", lines.subList(mark, lines.size()));
    }

    /** Everything printed since the start. */
    synchronized String all() {
        return String.join("\n", lines);
    }

    /** Sends stop and waits for the process to end by itself. */
    void stop() throws Exception {
        send("stop");
        if (!process.waitFor(WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
            fail("The server did not end after stop:\n" + since());
        }
        assertEquals(0, process.exitValue());
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
