/*
 * Stand-in for the map SDK's TilesetDescriptorOptions (style and zoom range of a tileset
 * descriptor).
 */
package com.mapbox.maps;

/**
 * Keeps only the style URI and zoom range; the SDK's TilesetDescriptorOptions also takes a pixel
 * ratio and style pack options.
 */
public final class TilesetDescriptorOptions {
  private final String styleURI;
  private final byte minZoom;
  private final byte maxZoom;

  private TilesetDescriptorOptions(String styleURI, byte minZoom, byte maxZoom) {
    this.styleURI = styleURI;
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
  }

  public String getStyleURI() {
    return styleURI;
  }

  public byte getMinZoom() {
    return minZoom;
  }

  public byte getMaxZoom() {
    return maxZoom;
  }

  public static final class Builder {
    private String styleURI;
    private byte minZoom = 0;
    private byte maxZoom = 16;

    public Builder styleURI(String styleURI) {
      this.styleURI = styleURI;
      return this;
    }

    public Builder minZoom(byte minZoom) {
      this.minZoom = minZoom;
      return this;
    }

    public Builder maxZoom(byte maxZoom) {
      this.maxZoom = maxZoom;
      return this;
    }

    public TilesetDescriptorOptions build() {
      return new TilesetDescriptorOptions(styleURI, minZoom, maxZoom);
    }
  }
}
