// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api).
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VolumeCategory.Builder volumeCategoryBuilder();

    void registerVolumeCategory(VolumeCategory category);

    void unregisterVolumeCategory(VolumeCategory category);

    StaticAudioChannel createStaticAudioChannel(UUID channelId);

    /**
     * A connection for an online player, null for anyone else.
     */
    VoicechatConnection getConnectionOf(UUID playerUuid);
}
