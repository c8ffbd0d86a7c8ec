// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api): a volume slider
// that players see in voice chat.
package de.maxhenkel.voicechat.api;

public interface VolumeCategory {
    String getId();

    interface Builder {
        Builder setId(String id);

        Builder setName(String name);

        Builder setDescription(String description);

        VolumeCategory build();
    }
}
