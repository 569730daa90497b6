/*
 * Stand-in for the map SDK's StylePackError (why a style pack load failed).
 */
package com.mapbox.maps;

public final class StylePackError {
  private final String message;

  public StylePackError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "StylePackError(" + message + ")";
  }
}
