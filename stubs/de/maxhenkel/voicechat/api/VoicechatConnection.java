// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api).
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isConnected();

    boolean isDisabled();
}
