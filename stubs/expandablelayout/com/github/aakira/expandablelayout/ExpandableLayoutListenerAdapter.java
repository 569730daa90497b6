// Stands in for com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter (expandable layout
// library, not served by any registry): an ExpandableLayoutListener whose callbacks do nothing, to override.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter implements ExpandableLayoutListener {

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }
}
