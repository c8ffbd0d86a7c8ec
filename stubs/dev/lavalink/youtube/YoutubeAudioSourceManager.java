// Stand-in for youtube-source's YoutubeAudioSourceManager (dev.lavalink.youtube), which no registry
// here serves. YouTube can't be reached here, so YouTube links are answered from a local catalogue
// folder, the system property youtube.catalogue or run/youtube: video V is the audio file V.<ext>
// there, decoded by Lavaplayer's local-file support, and playlist L is L.txt, one video id a line.
// Google's sign-in service is not rebuilt: a refresh token handed in is kept, none ever arrives.
package dev.lavalink.youtube;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BasicAudioPlaylist;

import dev.lavalink.youtube.clients.skeleton.Client;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoutubeAudioSourceManager implements AudioSourceManager {
    private static final Logger LOG = LoggerFactory.getLogger(YoutubeAudioSourceManager.class);
    private static final String SEARCH_PREFIX = "ytsearch:";
    private static final Set<String> HOSTS = Set.of("youtube.com", "www.youtube.com", "m.youtube.com",
            "music.youtube.com", "www.music.youtube.com", "youtu.be", "www.youtu.be");

    private final boolean allowSearch;
    private final Path catalogue = Path.of(System.getProperty("youtube.catalogue", "run/youtube"));
    private final LocalAudioSourceManager files = new LocalAudioSourceManager();
    private volatile String refreshToken;

    /**
     * The clients are ignored, because every lookup goes to the local catalogue whatever clients
     * are passed.
     */
    public YoutubeAudioSourceManager(boolean allowSearch, Client... clients) {
        this.allowSearch = allowSearch;
    }

    public void useOauth2(String refreshToken, boolean skipInitialization) {
        if (refreshToken != null && !refreshToken.isBlank()) {
            this.refreshToken = refreshToken;
        } else if (!skipInitialization) {
            LOG.info("YouTube OAuth device login is not available here: Google's sign-in service can't be reached, "
                    + "so no refresh token will arrive.");
        }
    }

    public String getOauth2RefreshToken() {
        return refreshToken;
    }

    @Override
    public String getSourceName() {
        return "youtube";
    }

    /**
     * Null leaves the identifier to the other sources; NO_TRACK says that the catalogue lacks it.
     */
    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String identifier = reference.identifier;
        if (identifier.startsWith(SEARCH_PREFIX)) {
            if (!allowSearch) {
                return null;
            }
            String query = identifier.substring(SEARCH_PREFIX.length()).trim();
            // The query is looked up as a video id, so a search gives at most one track, where
            // youtube-source returns a list of search results.
            AudioTrack track = video(manager, query);
            return track == null ? AudioReference.NO_TRACK
                    : new BasicAudioPlaylist("Search results for: " + query, List.of(track), null, true);
        }

        URI uri;
        try {
            uri = new URI(identifier);
        } catch (URISyntaxException exception) {
            return null;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (!HOSTS.contains(host)) {
            return null;
        }
        String videoId = host.endsWith("youtu.be") ? path.substring(Math.min(1, path.length())) : query(uri, "v");
        String playlistId = query(uri, "list");
        // Only /watch, /playlist and youtu.be links are recognised, so /shorts/ and /embed/ links,
        // which youtube-source loads, are left to the other sources.
        boolean known = host.endsWith("youtu.be") || path.equals("/watch") || path.equals("/playlist");
        if (!known || (empty(videoId) && empty(playlistId))) {
            return null;
        }
        if (!empty(playlistId)) {
            return playlist(manager, playlistId, videoId);
        }
        AudioTrack track = video(manager, videoId);
        return track == null ? AudioReference.NO_TRACK : track;
    }

    private AudioItem playlist(AudioPlayerManager manager, String playlistId, String selectedId) {
        Path file = catalogue.resolve(playlistId + ".txt");
        if (!Files.isRegularFile(file)) {
            return AudioReference.NO_TRACK;
        }
        List<AudioTrack> tracks = new ArrayList<>();
        AudioTrack selected = null;
        try {
            for (String line : Files.readAllLines(file)) {
                AudioTrack track = line.isBlank() ? null : video(manager, line.trim());
                if (track != null) {
                    tracks.add(track);
                    if (selected == null && line.trim().equals(selectedId)) {
                        selected = track;
                    }
                }
            }
        } catch (IOException exception) {
            throw new FriendlyException("Could not read playlist " + playlistId, FriendlyException.Severity.SUSPICIOUS,
                    exception);
        }
        return tracks.isEmpty() ? AudioReference.NO_TRACK : new BasicAudioPlaylist(playlistId, tracks, selected, false);
    }

    private AudioTrack video(AudioPlayerManager manager, String videoId) {
        Path file;
        try (Stream<Path> entries = Files.list(catalogue)) {
            file = entries.filter(entry -> entry.getFileName().toString().lastIndexOf('.') == videoId.length()
                    && entry.getFileName().toString().startsWith(videoId)).findFirst().orElse(null);
        } catch (IOException exception) {
            // A missing or unreadable catalogue folder makes every video unknown instead of
            // failing the load.
            return null;
        }
        if (file == null) {
            return null;
        }
        // The video id is the title unless the file's own tags name one.
        AudioItem item = files.loadItem(manager, new AudioReference(file.toString(), videoId));
        if (!(item instanceof LocalAudioTrack local)) {
            return null;
        }
        AudioTrackInfo info = local.getInfo();
        // The result stays a local-file track played from disk by the local source, with only its
        // URI set to the watch link, where youtube-source returns its own YouTube track type.
        return new LocalAudioTrack(new AudioTrackInfo(info.title, info.author, info.length, info.identifier,
                info.isStream, "https://www.youtube.com/watch?v=" + videoId), local.getContainerTrackFactory(), files);
    }

    private static String query(URI uri, String key) {
        String query = uri.getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return false;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) {
        throw new UnsupportedOperationException("Catalogue tracks are not encoded.");
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        return null;
    }

    @Override
    public void shutdown() {
        files.shutdown();
    }
}
