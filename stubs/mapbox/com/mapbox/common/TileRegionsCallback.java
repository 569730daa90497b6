/*
 * Stand-in for the map SDK's common TileRegionsCallback (list of loaded tile regions).
 */
package com.mapbox.common;

import com.mapbox.bindgen.Expected;
import java.util.List;

public interface TileRegionsCallback {
  void run(Expected<TileRegionError, List<TileRegion>> value);
}
