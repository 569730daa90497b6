package media;

import android.os.AsyncTask;

import app.util.TourRepository;
import me.solledor.android.model.Tour;

/**
 * Stores a downloaded route as full, with all its child rows, off the main thread; then calls the
 * callback, if any, on the UI thread.
 */
public class RouteSyncTask extends AsyncTask<Tour, Void, Void> {
   private final DownloadCallback callback;

   public RouteSyncTask() {
      this(null);
   }

   public RouteSyncTask(DownloadCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Void doInBackground(Tour... args) {
      TourRepository.saveFullRoute(args[0]);

      return null;
   }

   @Override
   protected void onPostExecute(Void result) {
      if (callback != null) {
         callback.onComplete();
      }
   }
}
