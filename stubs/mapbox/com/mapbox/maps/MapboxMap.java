/*
 * Stand-in for the map SDK's MapboxMap (the map controller of a MapView). Nothing is rendered: a
 * style load calls back on the main looper with an empty Style (once a shown view is laid out),
 * the camera is kept (zoom 0-22, pitch 0-85), and screen points are worked out with the
 * web-mercator projection of 512-pixel tiles over the view's size (the display's size until the
 * view is laid out), turned by the bearing; pitch is kept but not projected.
 */
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Point;

import java.util.List;

public final class MapboxMap {
  private static final double TILE_SIZE = 512;
  private static final double MAX_ZOOM = 22;
  private static final double MAX_PITCH = 85;
  private static final double MAX_LATITUDE = 85.051128779806604;

  private final MapView mapView;
  private Point center = Point.fromLngLat(0, 0);
  private double zoom;
  private double bearing;
  private double pitch;

  MapboxMap(MapView mapView) {
    this.mapView = mapView;
  }

  public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded) {
    final Style style = new Style(styleUri);
    // As with the real map, the style is there once the view shown has its size (its first
    // layout), so a camera fitted then fits the view; nothing calls back once it is destroyed.
    new Handler(Looper.getMainLooper()).post(() -> mapView.afterFirstLayout(() -> {
      if (!mapView.isDestroyed() && onStyleLoaded != null) onStyleLoaded.onStyleLoaded(style);
    }));
  }

  public CameraState getCameraState() {
    return new CameraState(center, zoom, bearing, pitch);
  }

  public void setCamera(CameraOptions options) {
    if (options == null) return;
    Point c = options.getCenter();
    if (c != null) {
      center = Point.fromLngLat(c.longitude(), clamp(c.latitude(), -MAX_LATITUDE, MAX_LATITUDE));
    }
    if (options.getZoom() != null) zoom = clamp(options.getZoom(), 0, MAX_ZOOM);
    if (options.getBearing() != null) bearing = ((options.getBearing() % 360) + 360) % 360;
    if (options.getPitch() != null) pitch = clamp(options.getPitch(), 0, MAX_PITCH);
  }

  public CameraOptions cameraForCoordinates(List<Point> coordinates, EdgeInsets padding) {
    return cameraForCoordinates(coordinates, padding, null, null);
  }

  /** The centre and the largest zoom that fit the points into the view less the padding. */
  public CameraOptions cameraForCoordinates(List<Point> coordinates, EdgeInsets padding, Double bearing, Double pitch) {
    CameraOptions.Builder builder = new CameraOptions.Builder().bearing(bearing).pitch(pitch);
    if (coordinates == null || coordinates.isEmpty()) return builder.build();
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (Point p : coordinates) {
      double x = mercatorX(p.longitude()), y = mercatorY(p.latitude());
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
    }
    double top = padding == null ? 0 : padding.getTop(), left = padding == null ? 0 : padding.getLeft();
    double bottom = padding == null ? 0 : padding.getBottom(), right = padding == null ? 0 : padding.getRight();
    double availableWidth = Math.max(1, width() - left - right), availableHeight = Math.max(1, height() - top - bottom);
    double base = TILE_SIZE * density();
    double scale = Double.POSITIVE_INFINITY;
    if (maxX > minX) scale = Math.min(scale, availableWidth / ((maxX - minX) * base));
    if (maxY > minY) scale = Math.min(scale, availableHeight / ((maxY - minY) * base));
    double fitZoom = Double.isInfinite(scale) ? MAX_ZOOM : clamp(Math.log(scale) / Math.log(2), 0, MAX_ZOOM);
    double worldSize = base * Math.pow(2, fitZoom);
    // Uneven padding moves the middle of the free area off the view's centre.
    double x = (minX + maxX) / 2 - (left - right) / (2 * worldSize);
    double y = (minY + maxY) / 2 - (top - bottom) / (2 * worldSize);
    return builder.center(Point.fromLngLat(longitude(x), latitude(y))).zoom(fitZoom).build();
  }

  public ScreenCoordinate pixelForCoordinate(Point coordinate) {
    double worldSize = TILE_SIZE * density() * Math.pow(2, zoom);
    double dx = (mercatorX(coordinate.longitude()) - mercatorX(center.longitude())) * worldSize;
    double dy = (mercatorY(coordinate.latitude()) - mercatorY(center.latitude())) * worldSize;
    double r = Math.toRadians(-bearing);
    double x = dx * Math.cos(r) - dy * Math.sin(r);
    double y = dx * Math.sin(r) + dy * Math.cos(r);
    return new ScreenCoordinate(width() / 2 + x, height() / 2 + y);
  }

  public Point coordinateForPixel(ScreenCoordinate pixel) {
    double worldSize = TILE_SIZE * density() * Math.pow(2, zoom);
    double x = pixel.getX() - width() / 2, y = pixel.getY() - height() / 2;
    double r = Math.toRadians(-bearing);
    double dx = x * Math.cos(r) + y * Math.sin(r);
    double dy = -x * Math.sin(r) + y * Math.cos(r);
    return Point.fromLngLat(longitude(mercatorX(center.longitude()) + dx / worldSize),
        latitude(mercatorY(center.latitude()) + dy / worldSize));
  }

  private double width() {
    int w = mapView.getWidth();
    return w > 0 ? w : mapView.getResources().getDisplayMetrics().widthPixels;
  }

  private double height() {
    int h = mapView.getHeight();
    return h > 0 ? h : mapView.getResources().getDisplayMetrics().heightPixels;
  }

  private double density() {
    return mapView.getResources().getDisplayMetrics().density;
  }

  private static double clamp(double v, double min, double max) {
    return Math.max(min, Math.min(max, v));
  }

  private static double mercatorX(double longitude) {
    return (longitude + 180) / 360;
  }

  private static double mercatorY(double latitude) {
    double sin = Math.sin(Math.toRadians(clamp(latitude, -MAX_LATITUDE, MAX_LATITUDE)));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }

  private static double longitude(double x) {
    return x * 360 - 180;
  }

  private static double latitude(double y) {
    return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
  }
}
