// Stands in for com.github.aakira.expandablelayout.ExpandableLayoutListener (expandable layout library, not
// served by any registry): told just before an ExpandableLinearLayout starts to open or to close.
package com.github.aakira.expandablelayout;

public interface ExpandableLayoutListener {

    void onPreOpen();

    void onPreClose();
}
