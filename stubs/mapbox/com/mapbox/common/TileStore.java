/*
 * Stand-in for the map SDK's common TileStore (the offline tile database). Nothing is fetched: a
 * tile region load reports its progress, one resource per step on the main looper, up to complete,
 * then succeeds and is kept (for the process) so that getAllTileRegions lists it. create() returns
 * the one shared store, as the real default store is shared.
 */
package com.mapbox.common;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.bindgen.ExpectedFactory;
import com.mapbox.bindgen.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TileStore {
  private static TileStore shared;

  private final Map<String, Value> options = new HashMap<>();
  private final Map<String, TileRegion> regions = new LinkedHashMap<>();

  private TileStore() {
  }

  public static synchronized TileStore create() {
    if (shared == null) shared = new TileStore();
    return shared;
  }

  public synchronized void setOption(String key, TileDataDomain domain, Value value) {
    options.put(domain + "/" + key, value);
  }

  public Cancelable loadTileRegion(String id, TileRegionLoadOptions loadOptions,
      TileRegionLoadProgressCallback onProgress, TileRegionCallback onFinished) {
    long required = 0;
    for (TilesetDescriptor descriptor : loadOptions.getDescriptors()) {
      required += descriptor.getZoomLevelCount();
    }
    final long total = Math.max(1, required);
    final Handler main = new Handler(Looper.getMainLooper());
    // 0 = running, 1 = finished, 2 = canceled
    final int[] state = {0};
    for (long i = 1; i <= total; i++) {
      final long done = i;
      main.post(() -> {
        if (state[0] == 0) onProgress.run(new TileRegionLoadProgress(done, total));
      });
    }
    main.post(() -> {
      if (state[0] != 0) return;
      state[0] = 1;
      TileRegion region = new TileRegion(id, total, total);
      synchronized (TileStore.this) {
        regions.put(id, region);
      }
      onFinished.run(ExpectedFactory.createValue(region));
    });
    return () -> {
      if (state[0] != 0) return;
      state[0] = 2;
      main.post(() -> onFinished.run(ExpectedFactory.createError(new TileRegionError("Canceled"))));
    };
  }

  public void getAllTileRegions(TileRegionsCallback callback) {
    final List<TileRegion> list;
    synchronized (this) {
      list = new ArrayList<>(regions.values());
    }
    new Handler(Looper.getMainLooper()).post(() -> callback.run(ExpectedFactory.createValue(list)));
  }
}
