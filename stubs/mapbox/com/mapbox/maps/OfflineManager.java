/*
 * Stand-in for the map SDK's OfflineManager (style packs and tileset descriptors). Nothing is
 * fetched: a style pack load reports its progress, one resource (style, sprite image, sprite index,
 * glyphs) per step on the main looper, up to complete, then succeeds and is kept (for the process)
 * so that getAllStylePacks lists it.
 */
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.bindgen.ExpectedFactory;
import com.mapbox.common.Cancelable;
import com.mapbox.common.TilesetDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OfflineManager {
  private static final long STYLE_PACK_RESOURCES = 4;
  private static final Map<String, StylePack> stylePacks = new LinkedHashMap<>();

  private final ResourceOptions resourceOptions;

  public OfflineManager(ResourceOptions resourceOptions) {
    this.resourceOptions = resourceOptions;
  }

  public TilesetDescriptor createTilesetDescriptor(TilesetDescriptorOptions options) {
    return new TilesetDescriptor(options.getStyleURI(), options.getMinZoom(), options.getMaxZoom());
  }

  public Cancelable loadStylePack(String styleURI, StylePackLoadOptions loadOptions,
      StylePackLoadProgressCallback onProgress, StylePackCallback onFinished) {
    final Handler main = new Handler(Looper.getMainLooper());
    // 0 = running, 1 = finished, 2 = canceled
    final int[] state = {0};
    for (long i = 1; i <= STYLE_PACK_RESOURCES; i++) {
      final long done = i;
      main.post(() -> {
        if (state[0] == 0) onProgress.run(new StylePackLoadProgress(done, STYLE_PACK_RESOURCES));
      });
    }
    main.post(() -> {
      if (state[0] != 0) return;
      state[0] = 1;
      StylePack pack = new StylePack(styleURI, STYLE_PACK_RESOURCES, STYLE_PACK_RESOURCES);
      synchronized (stylePacks) {
        stylePacks.put(styleURI, pack);
      }
      onFinished.run(ExpectedFactory.createValue(pack));
    });
    return () -> {
      if (state[0] != 0) return;
      state[0] = 2;
      main.post(() -> onFinished.run(ExpectedFactory.createError(new StylePackError("Canceled"))));
    };
  }

  public void getAllStylePacks(StylePacksCallback callback) {
    final List<StylePack> list;
    synchronized (stylePacks) {
      list = new ArrayList<>(stylePacks.values());
    }
    new Handler(Looper.getMainLooper()).post(() -> callback.run(ExpectedFactory.createValue(list)));
  }
}
