package media;

import android.os.AsyncTask;

import app.util.TourRepository;
import me.solledor.android.model.Tour;

/**
 * Stores a route downloaded as a preview (not full), with its child rows, off the main thread;
 * then calls the callback on the UI thread.
 */
public class RouteCompleteTask extends AsyncTask<Tour, Void, Void> {
   private final DownloadCallback callback;

   public RouteCompleteTask(DownloadCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Void doInBackground(Tour... args) {
      TourRepository.saveDownloadedPreview(args[0]);

      return null;
   }

   @Override
   protected void onPostExecute(Void result) {
      if (callback != null) {
         callback.onComplete();
      }
   }
}
