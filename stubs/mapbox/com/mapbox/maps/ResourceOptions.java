/*
 * Stand-in for the map SDK's ResourceOptions (access token and tile store of an OfflineManager).
 */
package com.mapbox.maps;

import com.mapbox.common.TileStore;

/**
 * Keeps only the access token and tile store; the SDK's ResourceOptions also carries base URL,
 * data path and asset path.
 */
public final class ResourceOptions {
  private final String accessToken;
  private final TileStore tileStore;

  private ResourceOptions(String accessToken, TileStore tileStore) {
    this.accessToken = accessToken;
    this.tileStore = tileStore;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public TileStore getTileStore() {
    return tileStore;
  }

  public static final class Builder {
    private String accessToken;
    private TileStore tileStore;

    public Builder accessToken(String accessToken) {
      this.accessToken = accessToken;
      return this;
    }

    public Builder tileStore(TileStore tileStore) {
      this.tileStore = tileStore;
      return this;
    }

    public ResourceOptions build() {
      return new ResourceOptions(accessToken, tileStore);
    }
  }
}
