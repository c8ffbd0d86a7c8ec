/*
 * Holds one track: its URL, the requester and the time it was added, plus metadata set later
 * (title, creator, duration, whether lookup resolved or failed). displayName() labels the track
 * from its title and cleaned creator, or from its URL with a loading or failed marker while no
 * title exists.
 */
package com.pellerel.music;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MusicTrack {
    public String url = "";
    public String title = "";
    public String creator = "";
    public UUID requestedByUuid;
    public String requestedByName = "";
    public long addedAtEpochMillis;
    public long startedAtEpochMillis;
    public long durationMillis = -1L;
    public boolean metadataResolved;
    public boolean metadataFailed;

    private MusicTrack() {
    }

    public MusicTrack(String url, ServerPlayer requestedBy) {
        this.url = url;
        this.requestedByUuid = requestedBy == null ? null : requestedBy.getUUID();
        // A null player means the server queued the track, recorded with no UUID and the name
        // "server".
        this.requestedByName = requestedBy == null ? "server" : requestedBy.getName().getString();
        this.addedAtEpochMillis = Instant.now().toEpochMilli();
    }

    public String displayName() {
        if (title != null && !title.isBlank()) {
            return title + " - " + creatorName();
        }
        return metadataFailed ? "title unknown: " + url : "title loading: " + url;
    }

    public String creatorName() {
        String creator = cleanCreatorName(this.creator);
        if (!creator.isBlank()) {
            return creator;
        }
        return "unknown creator";
    }

    public static String cleanCreatorName(String creator) {
        if (creator == null) {
            return "";
        }
        String cleaned = creator.trim();
        // For example, " Artist - Topic " trims to "Artist - Topic", whose lowercase form ends
        // with " - topic", so those 8 characters are cut, giving "Artist".
        if (cleaned.toLowerCase(Locale.ROOT).endsWith(" - topic")) {
            return cleaned.substring(0, cleaned.length() - " - topic".length()).trim();
        }
        return cleaned;
    }
}
