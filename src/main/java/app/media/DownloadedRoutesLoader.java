/*
 * Runs the repository's downloaded-route id lookup on a background thread, then hands the
 * resulting list to the callback on the UI thread once the task is executed.
 */
package app.media;

import android.os.AsyncTask;

import java.util.List;

import app.util.TourRepository;

/**
 * Reads the ids of the fully downloaded routes off the main thread.
 */
public class DownloadedRoutesLoader extends AsyncTask<Void, Void, List<String>> {
   private final RouteListCallback callback;

   public DownloadedRoutesLoader(RouteListCallback callback) {
      this.callback = callback;
   }

   @Override
   protected List<String> doInBackground(Void... args) {
      return TourRepository.getDownloadedRouteIds();
   }

   @Override
   protected void onPostExecute(List<String> routeIds) {
      // A null callback is allowed; the loaded ids are then dropped.
      if (callback != null) {
         callback.onRoutesLoaded(routeIds);
      }
   }

   public interface RouteListCallback {
      void onRoutesLoaded(List<String> routeIds);
   }
}
