package me.solledor.android.model.event;

/**
 * Posted when the route content of the detail screen is tapped; the type is the whole message.
 */
public class RouteContentClickEvent {
}
