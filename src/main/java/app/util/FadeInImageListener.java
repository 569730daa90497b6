package app.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class FadeInImageListener extends SimpleImageLoadingListener {
   /**
    * Shared by every listener instance, so each URI fades in only on its first display. Entries
    * are never removed here.
    */
   public static final List<String> displayedUris =
         Collections.synchronizedList(new LinkedList<String>());

   @Override
   public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
      // A null bitmap is ignored and not recorded, so a later successful load still fades in.
      if (loadedImage != null) {
         ImageView imageView = (ImageView) view;

         boolean firstDisplay = !displayedUris.contains(imageUri);
         if (firstDisplay) {
            // Fade lasts 500 ms.
            FadeInBitmapDisplayer.animate(imageView, 500);
            displayedUris.add(imageUri);
         }
      }
   }
}
