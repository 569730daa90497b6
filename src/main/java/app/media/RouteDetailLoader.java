package app.media;

import android.os.AsyncTask;

import app.util.TourRepository;
import me.solledor.android.model.Tour;

/**
 * Stores a route from its detail reply off the main thread (its child rows only when the route is
 * new to the store).
 */
public class RouteDetailLoader extends AsyncTask<Tour, Void, Void> {
   @Override
   protected Void doInBackground(Tour... args) {
      TourRepository.saveRoute(args[0]);

      return null;
   }
}
