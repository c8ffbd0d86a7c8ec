// Stand-in for youtube-source's Client (dev.lavalink.youtube.clients.skeleton), which no registry
// here serves: a YouTube client kind; only the TV clients support OAuth.
package dev.lavalink.youtube.clients.skeleton;

public interface Client {
    default boolean supportsOAuth() {
        return false;
    }
}
