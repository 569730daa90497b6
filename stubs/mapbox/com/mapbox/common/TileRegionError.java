/*
 * Stand-in for the map SDK's common TileRegionError (why a tile region load failed).
 */
package com.mapbox.common;

public final class TileRegionError {
  private final String message;

  public TileRegionError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "TileRegionError(" + message + ")";
  }
}
