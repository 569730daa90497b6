package app.media;

import android.os.AsyncTask;

import app.util.TourRepository;
import me.solledor.android.model.Tour;

/**
 * Reads one stored route with its children by id off the main thread; the listener gets null when
 * the route is not stored.
 */
public class RouteByIdLoader extends AsyncTask<String, Void, Tour> {
   private final ResultListener listener;

   public RouteByIdLoader(ResultListener listener) {
      this.listener = listener;
   }

   @Override
   protected Tour doInBackground(String... args) {
      return TourRepository.getRoute(args[0]);
   }

   @Override
   protected void onPostExecute(Tour tour) {
      if (listener != null) {
         listener.onResult(tour);
      }
   }

   public interface ResultListener {
      void onResult(Tour tour);
   }
}
