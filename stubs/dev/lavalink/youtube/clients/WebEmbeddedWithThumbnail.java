// Stand-in for youtube-source's WebEmbeddedWithThumbnail client (dev.lavalink.youtube.clients), which no registry here
// serves.
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.Client;

public class WebEmbeddedWithThumbnail implements Client {
}
