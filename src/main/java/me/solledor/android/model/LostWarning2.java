package me.solledor.android.model;

/**
 * Gson model of a route's off-route warning clip ("lost_warning" in the route detail); stored as entity.LostWarning.
 * It has the end-of-tour clip's fields.
 */
public class LostWarning2 extends FarewellAudio2 {
}
