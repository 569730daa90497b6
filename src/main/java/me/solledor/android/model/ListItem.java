package me.solledor.android.model;

import androidx.annotation.DrawableRes;

/**
 * A fixed row of the checklist and explore lists: an icon, a title and a description.
 */
public class ListItem {

    @DrawableRes
    private final int icon;
    private final String title;
    private final String description;

    public ListItem(@DrawableRes int icon, String title, String description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
