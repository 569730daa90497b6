/*
 * Holds a feedback form read from JSON: a heading, a comment prompt and the list of feedback
 * entries.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedbackForm {

    @SerializedName("feedback_description")
    private String title;
    @SerializedName("feedback_comment_description")
    private String description;
    private Feedback[] feedbacks;

    public String getDescription() {
        return description;
    }

    public List<Feedback> getFeedbacks() {
        // A null array gives a new empty ArrayList. Otherwise Arrays.asList returns a fixed-size
        // view backed by the array, so set writes through and add or remove throw
        // UnsupportedOperationException.
        return feedbacks == null ? new ArrayList<>() : Arrays.asList(feedbacks);
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFeedbacks(Feedback[] feedbacks) {
        this.feedbacks = feedbacks;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
