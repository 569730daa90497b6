/*
 * Stand-in for the map SDK's StylePackLoadProgressCallback (progress of a style pack load).
 */
package com.mapbox.maps;

public interface StylePackLoadProgressCallback {
  void run(StylePackLoadProgress value);
}
