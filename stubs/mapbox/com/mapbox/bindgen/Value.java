/*
 * Stand-in for the map SDK's bindgen Value (a boxed value passed to the native core); here it only
 * holds its contents.
 */
package com.mapbox.bindgen;

public final class Value {
  private final Object contents;

  public Value(String value) {
    this.contents = value;
  }

  public Object getContents() {
    return contents;
  }

  @Override
  public String toString() {
    return String.valueOf(contents);
  }
}
