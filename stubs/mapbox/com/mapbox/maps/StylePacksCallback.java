/*
 * Stand-in for the map SDK's StylePacksCallback (list of loaded style packs).
 */
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;
import java.util.List;

public interface StylePacksCallback {
  void run(Expected<StylePackError, List<StylePack>> value);
}
