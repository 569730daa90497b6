/*
 * Stand-in for the map SDK's PointAnnotationOptions (what a new map pin gets: position, icon, data).
 */
package com.mapbox.maps.plugin.annotation.generated;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Point;

public final class PointAnnotationOptions {
  /**
   * Unlike the SDK's options, this stub keeps no style settings beyond a bitmap icon.
   */
  private Point point;
  private JsonElement data;
  private Bitmap iconImageBitmap;

  public PointAnnotationOptions withPoint(Point point) {
    this.point = point;
    return this;
  }

  public PointAnnotationOptions withData(JsonElement data) {
    this.data = data;
    return this;
  }

  public PointAnnotationOptions withIconImage(Bitmap iconImage) {
    this.iconImageBitmap = iconImage;
    return this;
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

  PointAnnotation build(long id) {
    return new PointAnnotation(id, point, data, iconImageBitmap);
  }
}
