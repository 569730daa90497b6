/*
 * Pairs a route id string with a bookmark flag, and the constructor sets both. Either value can be
 * changed later through its setter; setBookmark and isBookmark are the getter and setter for the
 * flag.
 */
package me.solledor.android.model.event;

public class RouteBookmark {
    private String routeId;
    private boolean isBookmark;

    public RouteBookmark(String routeId, boolean isBookmark) {
        this.routeId = routeId;
        this.isBookmark = isBookmark;
    }

    public String getRouteId() {
        return routeId;
    }

    public boolean isBookmark() {
        return isBookmark;
    }

    public void setBookmark(boolean bookmark) {
        isBookmark = bookmark;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }
}
