/*
 * Stand-in for the map SDK's bindgen Expected: either a value or an error. Made by ExpectedFactory.
 */
package com.mapbox.bindgen;

public final class Expected<E, V> {
  private final E error;
  private final V value;

  Expected(E error, V value) {
    this.error = error;
    this.value = value;
  }

  public boolean isValue() {
    return error == null;
  }

  public boolean isError() {
    return error != null;
  }

  public V getValue() {
    return value;
  }

  public E getError() {
    return error;
  }

  @Override
  public String toString() {
    return isValue() ? "Expected(value=" + value + ")" : "Expected(error=" + error + ")";
  }
}
