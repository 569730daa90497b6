/*
 * Three orderings by which a list of routes can be sorted.
 */
package me.solledor.android.model;

public enum RouteSortType {
    CHAPTER, NORMAL, DURATION
}
