/*
 * Stand-in for the map SDK's StylePackLoadOptions (how a style pack is loaded).
 */
package com.mapbox.maps;

import com.mapbox.bindgen.Value;

/**
 * Keeps only the glyph rasterization mode and metadata; the SDK's StylePackLoadOptions also has an
 * option to accept expired resources.
 */
public final class StylePackLoadOptions {
  private final GlyphsRasterizationMode glyphsRasterizationMode;
  private final Value metadata;

  private StylePackLoadOptions(GlyphsRasterizationMode glyphsRasterizationMode, Value metadata) {
    this.glyphsRasterizationMode = glyphsRasterizationMode;
    this.metadata = metadata;
  }

  public GlyphsRasterizationMode getGlyphsRasterizationMode() {
    return glyphsRasterizationMode;
  }

  public Value getMetadata() {
    return metadata;
  }

  public static final class Builder {
    private GlyphsRasterizationMode glyphsRasterizationMode;
    private Value metadata;

    public Builder glyphsRasterizationMode(GlyphsRasterizationMode glyphsRasterizationMode) {
      this.glyphsRasterizationMode = glyphsRasterizationMode;
      return this;
    }

    public Builder metadata(Value metadata) {
      this.metadata = metadata;
      return this;
    }

    public StylePackLoadOptions build() {
      return new StylePackLoadOptions(glyphsRasterizationMode, metadata);
    }
  }
}
