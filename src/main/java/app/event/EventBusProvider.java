package app.event;

import org.greenrobot.eventbus.EventBus;

import events.EventBusHolder;

/** The shared event bus, under the name the map screens use. */
public final class EventBusProvider {
    public static final EventBus eventBus = EventBusHolder.eventBus;

    private EventBusProvider() {
    }
}
