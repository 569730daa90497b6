/*
 * An empty class; an instance carries nothing beyond its type.
 */
package me.solledor.android.model.event;

public class EmptyResponse {

}
