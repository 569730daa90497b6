/*
 * Stand-in for the map SDK's common Cancelable (handle of a running offline load).
 */
package com.mapbox.common;

public interface Cancelable {
  void cancel();
}
