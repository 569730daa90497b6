/*
 * Response body listing countries with a total_count. Setters let code build one without JSON.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountriesResponse extends BaseResponse {
   private static final String TAG = "SolleDor." + CountriesResponse.class.getSimpleName();
   private Country[] countries;
   @SerializedName("total_count")
   private int totalCount;

   public List<Country> getCountries() {
      // Returns a modifiable copy, so changes to it never reach the stored array.
      return new ArrayList<>(Arrays.asList(countries));
   }

   public int getTotalCount() {
      return totalCount;
   }

   /**
    * Stores the given array itself, so later changes to that array show through getCountries.
    */
   public void setCountries(Country[] countries) {
      this.countries = countries;
   }

   public void setTotalCount(int totalCount) {
      this.totalCount = totalCount;
   }
}
