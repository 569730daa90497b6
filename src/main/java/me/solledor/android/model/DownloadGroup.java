/*
 * One expandable section of download items for an ExpandableGroup-based list. It carries an icon
 * resource id and a count of finished items.
 */
package me.solledor.android.model;

import android.os.Parcel;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class DownloadGroup extends ExpandableGroup<DownloadItem> {
   private int iconResId;
   /**
    * Starts at 0 and changes only through its setter. Nothing here derives it from item progress.
    */
   private int completeCount;

   public DownloadGroup(String title, List<DownloadItem> items, int iconResId) {
      super(title, items);
      this.completeCount = 0;
      this.iconResId = iconResId;
   }

   public int getCompleteCount() {
      return completeCount;
   }

   public int getIconResId() {
      return iconResId;
   }

   public void setCompleteCount(int completeCount) {
      this.completeCount = completeCount;
   }

   public void setIconResId(int iconResId) {
      this.iconResId = iconResId;
   }

   /**
    * Rebuilds only the base group state from a Parcel, so iconResId and completeCount stay 0 on
    * this path.
    */
   protected DownloadGroup(Parcel in) {
      super(in);
   }
}
