/*
 * Stand-in for the map SDK's StylePack (a loaded offline style pack).
 */
package com.mapbox.maps;

/**
 * Holds only the style URI and resource counts; the SDK's StylePack also reports glyph
 * rasterization mode, resource size and expiry.
 */
public final class StylePack {
  private final String styleURI;
  private final long completedResourceCount;
  private final long requiredResourceCount;

  public StylePack(String styleURI, long completedResourceCount, long requiredResourceCount) {
    this.styleURI = styleURI;
    this.completedResourceCount = completedResourceCount;
    this.requiredResourceCount = requiredResourceCount;
  }

  public String getStyleURI() {
    return styleURI;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }

  @Override
  public String toString() {
    return "StylePack(" + styleURI + ", " + completedResourceCount + "/" + requiredResourceCount + ")";
  }
}
