package app.media;

import android.os.AsyncTask;

import java.util.List;

import app.util.TourRepository;
import me.solledor.android.model.Language2;

/**
 * Reads the stored languages off the main thread and hands them to the callback on the UI thread.
 */
public class LanguagesLoader extends AsyncTask<Void, Void, List<Language2>> {
   private final LanguagesCallback callback;

   public LanguagesLoader(LanguagesCallback callback) {
      this.callback = callback;
   }

   @Override
   protected List<Language2> doInBackground(Void... args) {
      return TourRepository.getAllLanguages();
   }

   @Override
   protected void onPostExecute(List<Language2> languages) {
      if (callback != null) {
         callback.onLanguagesLoaded(languages);
      }
   }

   public interface LanguagesCallback {
      void onLanguagesLoaded(List<Language2> languages);
   }
}
