/*
 * Stand-in for the map SDK's StylePackCallback (result of a style pack load).
 */
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;

public interface StylePackCallback {
  void run(Expected<StylePackError, StylePack> value);
}
