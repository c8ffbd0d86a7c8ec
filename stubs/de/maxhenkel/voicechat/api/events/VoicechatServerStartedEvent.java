// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api.events).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent {
    VoicechatServerApi getVoicechat();
}
