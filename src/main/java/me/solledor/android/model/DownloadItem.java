/*
 * Parcelable entry for one downloadable piece of content, holding a title, a progress value and a
 * type code from the TYPE_ constants. writeToParcel and the Parcel constructor must agree on the
 * order title, progress, type, so items survive being passed between Android components.
 */
package me.solledor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {
   /**
    * Type codes for the type field, running 0 to 13. Nothing checks them, so any int can be set.
    */
   public static final int TYPE_TITLE_ROUTE = 0;
   public static final int TYPE_VERIFY_ROUTE = 1;
   public static final int TYPE_ROUTE = 2;
   public static final int TYPE_MAP = 3;
   public static final int TYPE_FAREWELL_AUDIO = 4;
   public static final int TYPE_LOST_WARNING = 5;
   public static final int TYPE_TITLE_AUDIO = 6;
   public static final int TYPE_AUDIO = 7;
   public static final int TYPE_TITLE_MUSIC = 8;
   public static final int TYPE_MUSIC = 9;
   public static final int TYPE_TITLE_IMAGE = 10;
   public static final int TYPE_IMAGE = 11;
   public static final int TYPE_TITLE_3D_OBJECT = 12;
   public static final int TYPE_3D_OBJECT = 13;

   private int downloadProgressValue;
   private String title;
   private int type;

   /**
    * Reads in the exact order writeToParcel writes. Reordering either side swaps progress and type
    * values.
    */
   protected DownloadItem(Parcel in) {
      title = in.readString();
      downloadProgressValue = in.readInt();
      type = in.readInt();
   }

   /**
    * Lets Android rebuild single items and arrays of them from a Parcel, as the Parcelable
    * contract requires.
    */
   public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
      @Override
      public DownloadItem createFromParcel(Parcel in) {
         return new DownloadItem(in);
      }

      @Override
      public DownloadItem[] newArray(int size) {
         return new DownloadItem[size];
      }
   };

   public int getDownloadProgressValue() {
      return downloadProgressValue;
   }

   public String getTitle() {
      return title;
   }

   public int getType() {
      return type;
   }

   public void setDownloadProgressValue(int downloadProgressValue) {
      this.downloadProgressValue = downloadProgressValue;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setType(int type) {
      this.type = type;
   }


   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(title);
      dest.writeInt(downloadProgressValue);
      dest.writeInt(type);
   }

   @Override
   public int describeContents() {
      // 0 means none of the written fields are file descriptors.
      return 0;
   }

   /**
    * Leaves title null and both ints at 0 until the setters run.
    */
   public DownloadItem() {
   }

   public DownloadItem(String title, int downloadProgressValue, int type) {
      this.title = title;
      this.downloadProgressValue = downloadProgressValue;
      this.type = type;

   }
}
