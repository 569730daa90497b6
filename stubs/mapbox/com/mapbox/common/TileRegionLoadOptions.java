/*
 * Stand-in for the map SDK's common TileRegionLoadOptions (what a tile region load covers).
 */
package com.mapbox.common;

import com.mapbox.bindgen.Value;
import com.mapbox.geojson.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TileRegionLoadOptions {
  private final Geometry geometry;
  private final List<TilesetDescriptor> descriptors;
  private final Value metadata;
  private final boolean acceptExpired;
  private final NetworkRestriction networkRestriction;

  private TileRegionLoadOptions(Builder b) {
    geometry = b.geometry;
    descriptors = Collections.unmodifiableList(new ArrayList<>(b.descriptors));
    metadata = b.metadata;
    acceptExpired = b.acceptExpired;
    networkRestriction = b.networkRestriction;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public List<TilesetDescriptor> getDescriptors() {
    return descriptors;
  }

  public Value getMetadata() {
    return metadata;
  }

  public boolean getAcceptExpired() {
    return acceptExpired;
  }

  public NetworkRestriction getNetworkRestriction() {
    return networkRestriction;
  }

  /**
   * The SDK's builder also takes a start location, an average bytes per second and extra options;
   * none of these can be set here.
   */
  public static final class Builder {
    private Geometry geometry;
    private List<TilesetDescriptor> descriptors = new ArrayList<>();
    private Value metadata;
    private boolean acceptExpired;
    private NetworkRestriction networkRestriction = NetworkRestriction.NONE;

    public Builder geometry(Geometry geometry) {
      this.geometry = geometry;
      return this;
    }

    public Builder descriptors(List<TilesetDescriptor> descriptors) {
      this.descriptors = descriptors == null ? new ArrayList<>() : descriptors;
      return this;
    }

    public Builder metadata(Value metadata) {
      this.metadata = metadata;
      return this;
    }

    public Builder acceptExpired(boolean acceptExpired) {
      this.acceptExpired = acceptExpired;
      return this;
    }

    public Builder networkRestriction(NetworkRestriction networkRestriction) {
      this.networkRestriction = networkRestriction;
      return this;
    }

    public TileRegionLoadOptions build() {
      return new TileRegionLoadOptions(this);
    }
  }
}
