/*
 * Stand-in for the map SDK's common NetworkRestriction (which networks an offline load may use).
 */
package com.mapbox.common;

public enum NetworkRestriction {
  NONE
}
