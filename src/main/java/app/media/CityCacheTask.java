package app.media;

import android.os.AsyncTask;

import java.util.List;

import app.util.TourRepository;
import me.solledor.android.model.City2;

/**
 * Stores a city list off the main thread, for use when offline.
 */
public class CityCacheTask extends AsyncTask<List<City2>, Void, Void> {
   @SafeVarargs
   @Override
   protected final Void doInBackground(List<City2>... args) {
      TourRepository.saveCities(args[0]);

      return null;
   }
}
