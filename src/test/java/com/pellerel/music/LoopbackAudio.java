/*
 * Writes sine-tone WAV files into a folder and serves them over HTTP on a free loopback port, so
 * playback can load real audio without leaving the machine. The constructor starts the server at
 * once. After that, wav or writeWav fill the folder, url builds the address of a file in it, and
 * close stops serving. Each request maps its path onto a file in the folder and honours the start
 * of a byte range. A request is held back for a second when the file name begins with "slow".
 */
package com.pellerel.music;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

/** Small WAV files written here and served from this machine over HTTP, with byte ranges for seeking. */
final class LoopbackAudio implements AutoCloseable {
    private static final int SAMPLE_RATE = 48_000;
    /** How long each request for a file whose name starts with "slow" waits before its answer. */
    static final long SLOW_MILLIS = 1_000L;

    private final Path folder;
    private final HttpServer server;

    LoopbackAudio(Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder);
        // Port 0 lets the system pick a free port, and url reads the chosen one back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash so a request for "/one.wav" resolves to one.wav inside the
            // folder.
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (file.getFileName().toString().startsWith("slow")) {
                try {
                    Thread.sleep(SLOW_MILLIS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] data = Files.readAllBytes(file);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the start of a "bytes=N-" range is read, so "bytes=1000-" serves from byte 1000
            // on; the answer always runs to the last byte of the file.
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // A Range header gets 206 with the shortened length, so a seek lands mid-file; without
            // one the whole file goes out with 200.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(data, from, data.length - from);
            } catch (IOException ignored) {
                // The player closed the stream early, as it does on seek and stop.
            }
        });
        // A pooled executor lets one slow request sleep without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Writes a mono 16-bit sine tone of the given length and returns its URL. */
    String wav(String name, double seconds) throws IOException {
        writeWav(folder.resolve(name), seconds);
        return url(name);
    }

    static void writeWav(Path file, double seconds) throws IOException {
        // One second gives 48000 samples; at two bytes each, the buffer is 44 header bytes plus
        // 96000 data bytes.
        int samples = (int) (SAMPLE_RATE * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte RIFF WAVE header in little-endian order: PCM, one channel, byte rate
        // 96000 and block size 2 for 16-bit mono; the RIFF size counts every byte after its own
        // field.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the signed 16-bit range.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        Files.write(file, wav.array());
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
