// Stand-in for youtube-source's Tv client (dev.lavalink.youtube.clients), which no registry here
// serves: a TV client, so it supports OAuth (device login is the TV flow).
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.Client;

public class Tv implements Client {
    @Override
    public boolean supportsOAuth() {
        return true;
    }
}
