package app.media;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread with its own looper: start(), then prepare() once, then post() work to it.
 */
public class BackgroundHandlerThread extends HandlerThread {
   private Handler handler;

   public BackgroundHandlerThread(String name, int priority) {
      super(name, priority);
   }

   /**
    * Binds the handler to this thread's looper; waits until the thread has started its looper.
    */
   public void prepare() {
      handler = new Handler(getLooper());
   }

   public void post(Runnable task) {
      handler.post(task);
   }
}
