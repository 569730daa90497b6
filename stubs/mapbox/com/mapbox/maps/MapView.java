/*
 * Stand-in for the map SDK's MapView. A plain view (from XML or code) that draws nothing: it owns
 * the MapboxMap and the annotation, gestures, compass, scale bar and location plugins (looked up by
 * id or through their extension properties), hands touches to the gestures plugin, and follows the
 * lifecycle of the view tree's owner (start, stop, destroy) as the real view does.
 */
package com.mapbox.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.compass.CompassPlugin;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {
  private static final String ANNOTATION = "MAPBOX_ANNOTATION_PLUGIN_ID";
  private static final String GESTURES = "MAPBOX_GESTURES_PLUGIN_ID";
  private static final String COMPASS = "MAPBOX_COMPASS_PLUGIN_ID";
  private static final String SCALEBAR = "MAPBOX_SCALEBAR_PLUGIN_ID";
  private static final String LOCATION = "MAPBOX_LOCATION_COMPONENT_PLUGIN_ID";

  private final MapboxMap mapboxMap = new MapboxMap(this);
  private final Map<String, Object> plugins = new HashMap<>();
  private boolean destroyed;
  private LifecycleOwner lifecycleOwner;
  private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
    if (event == Lifecycle.Event.ON_START) onStart();
    else if (event == Lifecycle.Event.ON_STOP) onStop();
    else if (event == Lifecycle.Event.ON_DESTROY) onDestroy();
  };

  public MapView(Context context) {
    this(context, null);
  }

  public MapView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    plugins.put(ANNOTATION, new AnnotationPlugin(this));
    plugins.put(GESTURES, new GesturesPlugin(this));
    plugins.put(COMPASS, new CompassPlugin());
    plugins.put(SCALEBAR, new ScaleBarPlugin());
    plugins.put(LOCATION, new LocationComponentPlugin(this));
  }

  public MapboxMap getMapboxMap() {
    return mapboxMap;
  }

  @SuppressWarnings("unchecked")
  public <T> T getPlugin(String id) {
    return (T) plugins.get(id);
  }

  public void onStart() {
    ((LocationComponentPlugin) getPlugin(LOCATION)).onStart();
  }

  public void onStop() {
    ((LocationComponentPlugin) getPlugin(LOCATION)).onStop();
  }

  public void onDestroy() {
    destroyed = true;
    onStop();
  }

  public void onLowMemory() {
  }

  boolean isDestroyed() {
    return destroyed;
  }

  /** Runs the task now when the view is laid out or not shown, else just after its first layout. */
  void afterFirstLayout(Runnable task) {
    if (isLaidOut() || !isShown()) {
      task.run();
      return;
    }
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(android.view.View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        removeOnLayoutChangeListener(this);
        post(task);
      }
    });
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;
    ((GesturesPlugin) getPlugin(GESTURES)).onTouchEvent(event);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    lifecycleOwner = ViewTreeLifecycleOwner.get(this);
    if (lifecycleOwner != null) lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
    else onStart();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (lifecycleOwner != null) lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
    lifecycleOwner = null;
    onStop();
    super.onDetachedFromWindow();
  }
}
