package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

/**
 * Listener utility class that notifies client code of global
 * keyboard show/hide events while an Activity is in the foreground.
 */
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

   /**
    * Keyed by the client listener, so registering the same listener again detaches the previous
    * instance. The static map keeps the root view reachable until unregister.
    */
   private static HashMap<KeyboardListener, KeyboardVisibilityListener> LISTENERS = new HashMap<KeyboardListener, KeyboardVisibilityListener>();

   public static void register(Activity activity, KeyboardListener listener) {
      unregister(listener);
      LISTENERS.put(listener, new KeyboardVisibilityListener(activity, listener));
   }

   public static void unregister(KeyboardListener listener) {
      if (LISTENERS.containsKey(listener)) {
         LISTENERS.get(listener).detach();
         LISTENERS.remove(listener);
      }
   }

   private View rootView;
   private float density;
   private Boolean lastState = null;

   private KeyboardListener listener;

   private KeyboardVisibilityListener(Activity a, KeyboardListener listener) {
      this.listener = listener;

      // Watches the first child of the content view, so the activity must have set its content
      // before register.
      rootView = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
      rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
      density = a.getResources().getDisplayMetrics().density;
   }

   private void detach() {
      // Clearing the listener stops reports even if a layout callback still arrives.
      this.listener = null;
      rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
   }

   @Override
   public void onGlobalLayout() {
      Rect r = new Rect();
      rootView.getWindowVisibleDisplayFrame(r);
      // This is the window height hidden from the visible frame, converted to dp. Over 200 dp
      // counts as the keyboard showing: for example, 1200 px at density 3 is 400 dp.
      int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
      float dp = heightDiff / density;
      boolean isVisible = dp > 200;

      // The first layout always reports; after that, only changes are reported.
      if (listener != null && (lastState == null || isVisible != lastState)) {
         lastState = isVisible;
         listener.onVisibilityChanged(isVisible);
      }
   }

   public interface KeyboardListener {
      void onVisibilityChanged(boolean isVisible);
   }
}
