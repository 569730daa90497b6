// Stands in for com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener (expandable
// RecyclerView library): told the flat adapter position of a clicked group row.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {

    /** Returns true when the click was handled. */
    boolean onGroupClick(int flatPos);
}
