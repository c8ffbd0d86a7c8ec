/*
 * Connects the mod to Simple Voice Chat. When the voice chat server starts, it registers a "Music"
 * volume category and hands the server API to MusicService. When that server stops, it unregisters
 * the same category, clears the API from MusicService and shuts the service down. The category is
 * kept in a field so the stop handler can unregister the object that was registered.
 */
package com.pellerel.music;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

public class MusicVoicechatPlugin implements VoicechatPlugin {
    public static final String MUSIC_CATEGORY = "music_stream";

    private VolumeCategory musicVolumeCategory;

    @Override
    public String getPluginId() {
        return MusicMod.MOD_ID;
    }

    @Override
    public void initialize(VoicechatApi api) {
        MusicMod.LOGGER.info("Simple Voice Chat API initialized");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::onServerStopped);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        VoicechatServerApi api = event.getVoicechat();
        // The category ID is the MUSIC_CATEGORY constant, so any code referring to it by that
        // string matches this registration.
        musicVolumeCategory = api.volumeCategoryBuilder()
                .setId(MUSIC_CATEGORY)
                .setName("Music")
                .setDescription("The volume of streamed music.")
                .build();
        api.registerVolumeCategory(musicVolumeCategory);
        MusicService.getInstance().setVoicechatApi(api);
    }

    private void onServerStopped(VoicechatServerStoppedEvent event) {
        // The null check covers a stop with no prior start, and clearing the field stops a
        // repeated stop event from unregistering twice.
        if (musicVolumeCategory != null) {
            event.getVoicechat().unregisterVolumeCategory(musicVolumeCategory);
            musicVolumeCategory = null;
        }
        MusicService.getInstance().setVoicechatApi(null);
        MusicService.getInstance().shutdown();
    }
}
