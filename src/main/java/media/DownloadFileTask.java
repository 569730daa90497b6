package media;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import app.util.FileUtils2;
import timber.log.Timber;

/**
 * Copies one file of a route (url, file name, folder) to the device off the main thread. A file
 * whose MD5 differs from the expected one is removed, and the task answers false. The kind flags
 * (map, farewell, lost warning, music, image) and the index/total only tell the caller's tasks apart.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {
   private final String md5;

   public DownloadFileTask(Context context, boolean map, boolean farewell, boolean lostWarning, boolean music,
                           boolean image, int index, int total, String md5) {
      this.md5 = md5;
   }

   @Override
   protected Boolean doInBackground(String... args) {
      File folder = new File(args[2]);
      if (!folder.exists() && !folder.mkdirs()) {
         return false;
      }
      File file = new File(folder, args[1]);
      try (InputStream in = new URL(args[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
         byte[] buffer = new byte[8192];
         int read;
         while ((read = in.read(buffer)) != -1) {
            if (isCancelled()) {
               file.delete();
               return false;
            }
            out.write(buffer, 0, read);
         }
      } catch (Exception e) {
         Timber.e(e, "download failed: %s", args[0]);
         file.delete();
         return false;
      }
      if (!TextUtils.isEmpty(md5)) {
         try (InputStream in = new FileInputStream(file)) {
            if (!md5.equalsIgnoreCase(FileUtils2.md5Hex(in))) {
               file.delete();
               return false;
            }
         } catch (Exception e) {
            file.delete();
            return false;
         }
      }
      return true;
   }
}
