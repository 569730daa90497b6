// Stands in for com.google.firebase.appindexing.builders.Actions (Firebase app indexing, not served by any
// registry): makes the common kinds of Action.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {

    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
