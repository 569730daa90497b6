/*
 * Stand-in for the map SDK's PointAnnotation (a placed map pin: its id, position, icon and data).
 */
package com.mapbox.maps.plugin.annotation.generated;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Point;

public final class PointAnnotation {
  /**
   * The fields are final, unlike the SDK's PointAnnotation, whose point and icon can be
   * reassigned.
   */
  private final long id;
  private final Point point;
  private final JsonElement data;
  private final Bitmap iconImageBitmap;

  PointAnnotation(long id, Point point, JsonElement data, Bitmap iconImageBitmap) {
    this.id = id;
    this.point = point;
    this.data = data;
    this.iconImageBitmap = iconImageBitmap;
  }

  public long getId() {
    return id;
  }

  public Point getPoint() {
    return point;
  }

  public JsonElement getData() {
    return data;
  }

  public Bitmap getIconImageBitmap() {
    return iconImageBitmap;
  }

  @Override
  public String toString() {
    return "PointAnnotation(id=" + id + ", point=" + point + ", data=" + data + ")";
  }
}
