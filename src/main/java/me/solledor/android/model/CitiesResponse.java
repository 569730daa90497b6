/*
 * Response body listing cities as City2 entries with a total_count, on top of the BaseResponse
 * status fields.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CitiesResponse extends BaseResponse {
   private static final String TAG = "SolleDor." + StatsResponse.class.getSimpleName();
   private City2[] cities;
   @SerializedName("total_count")
   private int totalCount;

   public List<City2> getCities() {
      // Copies the array into a new ArrayList each call, so edits to the result do not reach the
      // response. A null array throws.
      return new ArrayList<>(Arrays.asList(cities));
   }

   /**
    * Uses this class's totalCount ("total_count"), which hides the inherited one.
    */
   public int getTotalCount() {
      return totalCount;
   }

   public void setTotalCount(int totalCount) {
      this.totalCount = totalCount;
   }
}
