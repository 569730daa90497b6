/*
 * Wraps one FeedbackForm given to the constructor; setData replaces it, and getData returns that
 * same object reference.
 */
package me.solledor.android.model.event;

import me.solledor.android.model.FeedbackForm;

public class DataEvent {

    private FeedbackForm data;

    public DataEvent(FeedbackForm data) {
        this.data = data;
    }

    public FeedbackForm getData() {
        return data;
    }

    public void setData(FeedbackForm data) {
        this.data = data;
    }
}
