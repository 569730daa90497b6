/*
 * Stand-in for the map SDK's common TileDataDomain (which kind of tiles an option applies to).
 */
package com.mapbox.common;

public enum TileDataDomain {
  MAPS
}
