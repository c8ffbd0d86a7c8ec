/*
 * Immutable track description whose title, creator and url are never null, because a null becomes
 * an empty string.
 */
package com.pellerel.music;

public final class MusicMetadata {
	public final String title;
	public final String creator;
	public final String url;
	public final long durationMillis;

	public MusicMetadata(String title, String creator, String url, long durationMillis) {
		this.title = title == null ? "" : title;
		this.creator = creator == null ? "" : creator;
		this.url = url == null ? "" : url;
		this.durationMillis = durationMillis;
	}
}
