/*
 * Response body for one country's cities: the City2 entries, the country's name and a total_count,
 * plus BaseResponse status fields.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryCitiesResponse extends BaseResponse {
   private static final String TAG = "SolleDor." + CountryCitiesResponse.class.getSimpleName();
   private City2[] cities;
   /**
    * Only this field has a setter, so it can be overridden after parsing.
    */
   @SerializedName("country_name")
   private String countryName;
   @SerializedName("total_count")
   private int totalCount;

   public List<City2> getCities() {
      // Wraps the array in a new ArrayList each call. A null array throws.
      return new ArrayList<>(Arrays.asList(cities));
   }

   public String getCountryName() {
      return countryName;
   }

   public int getTotalCount() {
      return totalCount;
   }

   public void setCountryName(String countryName) {
      this.countryName = countryName;
   }
}
