/*
 * Stand-in for the map SDK's common TileRegion (a loaded offline tile region).
 */
package com.mapbox.common;

/**
 * Keeps only the id and resource counts; the SDK's region also reports stored size and expiry.
 */
public final class TileRegion {
  private final String id;
  private final long completedResourceCount;
  private final long requiredResourceCount;

  public TileRegion(String id, long completedResourceCount, long requiredResourceCount) {
    this.id = id;
    this.completedResourceCount = completedResourceCount;
    this.requiredResourceCount = requiredResourceCount;
  }

  public String getId() {
    return id;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }

  @Override
  public String toString() {
    return "TileRegion(" + id + ", " + completedResourceCount + "/" + requiredResourceCount + ")";
  }
}
