package app.media;

import android.os.AsyncTask;

import java.util.List;

import app.util.TourRepository;
import me.solledor.android.model.Language2;

/**
 * Stores the language list off the main thread, for use when offline.
 */
public class LanguagesSaver extends AsyncTask<List<Language2>, Void, Void> {
   @SafeVarargs
   @Override
   protected final Void doInBackground(List<Language2>... args) {
      TourRepository.saveLanguages(args[0]);

      return null;
   }
}
