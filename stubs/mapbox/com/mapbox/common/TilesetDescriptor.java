/*
 * Stand-in for the map SDK's common TilesetDescriptor (the tilesets and zoom range a tile region
 * loads). Made by com.mapbox.maps.OfflineManager.createTilesetDescriptor.
 */
package com.mapbox.common;

public final class TilesetDescriptor {
  private final String styleURI;
  private final int minZoom;
  private final int maxZoom;

  public TilesetDescriptor(String styleURI, int minZoom, int maxZoom) {
    this.styleURI = styleURI;
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
  }

  public String getStyleURI() {
    return styleURI;
  }

  /** One tile per zoom level covers a point, so this is the resource count for a point region. */
  public int getZoomLevelCount() {
    return Math.max(0, maxZoom - minZoom + 1);
  }

  @Override
  public String toString() {
    return "TilesetDescriptor(" + styleURI + ", z" + minZoom + "-" + maxZoom + ")";
  }
}
