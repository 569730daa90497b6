/*
 * Loads every stored city in doInBackground off the main thread and hands the list to the listener
 * in onPostExecute on the main thread.
 */
package app.media;

import android.os.AsyncTask;

import java.util.List;

import app.util.TourRepository;
import me.solledor.android.model.City2;

/**
 * Reads the stored cities off the main thread, for use when offline.
 */
public class CitiesLoadTask extends AsyncTask<Void, Void, List<City2>> {
   private final CitiesLoadListener listener;

   public CitiesLoadTask(CitiesLoadListener listener) {
      this.listener = listener;
   }

   @Override
   protected List<City2> doInBackground(Void... args) {
      return TourRepository.getAllCities();
   }

   @Override
   protected void onPostExecute(List<City2> cities) {
      // With no listener the loaded list is simply dropped.
      if (listener != null) {
         listener.onCitiesLoaded(cities);
      }
   }

   public interface CitiesLoadListener {
      void onCitiesLoaded(List<City2> cities);
   }
}
