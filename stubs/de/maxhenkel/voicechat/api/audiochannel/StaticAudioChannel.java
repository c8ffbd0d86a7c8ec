// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api.audiochannel): a
// channel that sends Opus frames to the connections it targets.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface StaticAudioChannel {
    void setBypassGroupIsolation(boolean bypass);

    void setCategory(String category);

    boolean isClosed();

    void addTarget(VoicechatConnection connection);

    void clearTargets();

    void send(byte[] opusData);

    void flush();
}
