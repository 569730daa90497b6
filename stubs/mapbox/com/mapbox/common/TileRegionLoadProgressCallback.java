/*
 * Stand-in for the map SDK's common TileRegionLoadProgressCallback (progress of a tile region load).
 */
package com.mapbox.common;

public interface TileRegionLoadProgressCallback {
  void run(TileRegionLoadProgress value);
}
