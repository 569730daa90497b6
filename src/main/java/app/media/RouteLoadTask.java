package app.media;

import android.os.AsyncTask;

import java.util.List;

import app.util.TourRepository;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.entity.Route;

/**
 * Loads routes off the main thread and hands the resulting StatsResponse to the listener on the UI
 * thread.
 */
public class RouteLoadTask extends AsyncTask<Integer, Void, StatsResponse> {
   private ResultListener callback;

   public RouteLoadTask(ResultListener callback) {
      this.callback = callback;
   }

   @Override
   protected StatsResponse doInBackground(Integer... args) {
      StatsResponse stats = new StatsResponse();

      try {
         // Expects at least three Integer arguments, passed to getRoutesByCity in the same order.
         List<Tour> routesList = TourRepository.getRoutesByCity(args[0], args[1], args[2]);
         Tour[] routes = new Tour[routesList.size()];

         stats.setTotalCount(Route.getCount());
         stats.setRoutes(routesList.toArray(routes));
      } catch (Exception e) {
         // Any failure yields an empty route array rather than null, and the total count is left
         // unset.
         stats.setRoutes(new Tour[] {});
      }

      return stats;
   }

   @Override
   protected void onPostExecute(StatsResponse stats) {
      if (callback != null) {
         callback.onResult(stats);
      }
   }

   public interface ResultListener {
      void onResult(StatsResponse stats);
   }
}
