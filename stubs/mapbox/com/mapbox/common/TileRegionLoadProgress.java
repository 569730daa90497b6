/*
 * Stand-in for the map SDK's common TileRegionLoadProgress (resource counts of a running load).
 */
package com.mapbox.common;

/**
 * Keeps only the two counts; the SDK's progress also reports sizes and errored resources.
 */
public final class TileRegionLoadProgress {
  private final long completedResourceCount;
  private final long requiredResourceCount;

  public TileRegionLoadProgress(long completedResourceCount, long requiredResourceCount) {
    this.completedResourceCount = completedResourceCount;
    this.requiredResourceCount = requiredResourceCount;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }

  @Override
  public String toString() {
    return "TileRegionLoadProgress(" + completedResourceCount + "/" + requiredResourceCount + ")";
  }
}
