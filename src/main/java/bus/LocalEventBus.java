package bus;

import org.greenrobot.eventbus.EventBus;

import events.EventBusHolder;

/** The shared event bus, under the name the download screen uses. */
public final class LocalEventBus {
    public static final EventBus INSTANCE = EventBusHolder.eventBus;

    private LocalEventBus() {
    }
}
