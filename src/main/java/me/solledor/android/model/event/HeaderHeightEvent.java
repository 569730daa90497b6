package me.solledor.android.model.event;

/**
 * Carries the height in pixels of a screen header, for screens that lay out below it.
 */
public class HeaderHeightEvent {

    int height;

    public HeaderHeightEvent(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
