/*
 * Empty final class with a private constructor, so it can't be instantiated or extended.
 */
package com.spotify.webapi.android;

public final class R_2 {
  private R_2() {
  }
}
