// Stand-in for the Simple Voice Chat plugin API (de.maxhenkel.voicechat.api.events).
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> listener);
}
