/*
 * Stand-in for the map SDK's GlyphsRasterizationMode (how a style pack gets its glyphs).
 */
package com.mapbox.maps;

public enum GlyphsRasterizationMode {
  IDEOGRAPHS_RASTERIZED_LOCALLY
}
