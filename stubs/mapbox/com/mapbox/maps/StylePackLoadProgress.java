/*
 * Stand-in for the map SDK's StylePackLoadProgress (resource counts of a running style pack load).
 */
package com.mapbox.maps;

public final class StylePackLoadProgress {
  private final long completedResourceCount;
  private final long requiredResourceCount;

  public StylePackLoadProgress(long completedResourceCount, long requiredResourceCount) {
    this.completedResourceCount = completedResourceCount;
    this.requiredResourceCount = requiredResourceCount;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }
}
