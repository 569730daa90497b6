package me.solledor.android.model;

/**
 * One option of the end-of-tour feedback form ("feedbacks"); the chosen ids go back as
 * feedback_ids.
 */
public class Feedback {

    private int id;
    private String title;
    private String description;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
