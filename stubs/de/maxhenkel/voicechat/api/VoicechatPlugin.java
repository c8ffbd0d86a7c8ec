// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api): the `voicechat`
// entrypoint type.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}
