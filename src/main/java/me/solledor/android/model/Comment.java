/*
 * Holds one comment read from JSON, keeping its timestamps as raw strings and parsing them only
 * for display. isReply treats any non-empty parentId as a reply. CreatedAtComparator compares the
 * raw createdAt strings, which matches time order as long as every value uses the same fixed-width
 * UTC format.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Comment {

    private String body;
    @SerializedName("created_at")
    private String createdAt;
    private String id;
    @SerializedName(value = "parent_id")
    private String parentId;
    @SerializedName("updated_at")
    private String updatedAt;
    private UserProfile2 user;
    /**
     * Both counters start at 0 and change only through their setters or deserialization.
     */
    private int totalReply = 0;
    private int replyLevel = 0;

    public String getBody() {
        return body;
    }

    /**
     * Expects an ISO-8601 UTC timestamp with milliseconds and a literal Z. Parsing and output both
     * use UTC, so the day shown does not shift with the device time zone. The result is day,
     * abbreviated month and year, or "" when createdAt is null or fails to parse.
     */
    public String getCreatedAtStr() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = createdAt == null ? null : df.parse(createdAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DateFormat outputFormat = new SimpleDateFormat("d LLL y");
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date == null ? "" : outputFormat.format(date);
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public int getReplyLevel() {
        return replyLevel;
    }

    public int getTotalReply() {
        return totalReply;
    }

    public UserProfile2 getUser() {
        return user;
    }

    public boolean isReply() {
        // A null parentId and "" both mean a top-level comment.
        return this.parentId != null && this.parentId.length() > 0;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setReplyLevel(int replyLevel) {
        this.replyLevel = replyLevel;
    }

    public void setTotalReply(int totalReply) {
        this.totalReply = totalReply;
    }

    public void setUser(UserProfile2 user) {
        this.user = user;
    }

    // Newest comments first
    public static final class CreatedAtComparator implements Comparator<Comment> {

        @Override
        public int compare(Comment a, Comment b) {
            if (a.createdAt != null && b.createdAt != null) {
                // The arguments are swapped, so a later timestamp sorts first.
                return b.createdAt.compareTo(a.createdAt);
            } else {
                // Comments without a timestamp go after dated ones and keep their place among
                // themselves in a stable sort.
                return a.createdAt == null ? (b.createdAt == null ? 0 : 1) : -1;
            }
        }
    }
}
