package media;

/**
 * Told when a route's store work after a download has finished.
 */
public interface DownloadCallback {
   void onComplete();
}
