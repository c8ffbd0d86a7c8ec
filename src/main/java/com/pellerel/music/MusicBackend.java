/*
 * Declares a music playback engine: start it from a URL with a startup logger, look up tracks
 * through success and failure callbacks, poll raw frames, control playback and read status.
 */
package com.pellerel.music;

import java.util.List;
import java.util.function.Consumer;

public interface MusicBackend extends AutoCloseable {
	boolean start(String url, Consumer<String> startupLogger);

	void loadMetadata(String query, Consumer<MusicMetadata> success, Consumer<String> failure);

	void resolveTracks(String url, Consumer<List<MusicMetadata>> success, Consumer<String> failure);

	byte[] pollFrame();

	void stop();

	boolean pause();

	boolean resume();

	void setVolume(int volume);

	boolean isRunning();

	String status();

	String title();

	String creator();

	String url();

	String lastError();

	String diagnostics();

	long durationMillis();

	long positionMillis();

	boolean isSeekable();

	boolean seekToMillis(long positionMillis);

	long framesRead();

	long emptyFramePolls();

	@Override
	default void close() {
		stop();
	}
}
