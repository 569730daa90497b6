package events;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one event bus. Every other name for a bus (ApiClient.eventBus, EventBusProvider,
 * LocalEventBus) is this same instance, so a reply posted under one name reaches subscribers
 * registered under another.
 */
public final class EventBusHolder {
    public static final EventBus eventBus = EventBus.getDefault();

    private EventBusHolder() {
    }
}
