/*
 * Stand-in for the map SDK's common TileRegionCallback (result of a tile region load).
 */
package com.mapbox.common;

import com.mapbox.bindgen.Expected;

public interface TileRegionCallback {
  void run(Expected<TileRegionError, TileRegion> value);
}
