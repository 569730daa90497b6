package app.media;

import android.os.AsyncTask;

import java.util.List;

import app.util.TourRepository;
import me.solledor.android.model.Tour;

/**
 * Saves the first list passed to execute, in the background; it produces no result.
 */
public class RouteSaveTask extends AsyncTask<List<Tour>, Void, Void> {
   @Override
   protected Void doInBackground(List<Tour>... args) {
      TourRepository.saveRoutes(args[0]);

      return null;
   }
}
