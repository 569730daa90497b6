/*
 * Stand-in for the map SDK's bindgen ExpectedFactory, which makes value or error Expecteds.
 */
package com.mapbox.bindgen;

public final class ExpectedFactory {
  private ExpectedFactory() {
  }

  public static <E, V> Expected<E, V> createValue(V value) {
    return new Expected<>(null, value);
  }

  public static <E, V> Expected<E, V> createError(E error) {
    return new Expected<>(error, null);
  }
}
