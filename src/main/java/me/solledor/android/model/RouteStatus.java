/*
 * Four states a route can be in relative to the user.
 */
package me.solledor.android.model;

public enum RouteStatus {
    DOWNLOADED, NOT_DOWNLOADED, WISHLISTED, CREATED_BY_ME
}
