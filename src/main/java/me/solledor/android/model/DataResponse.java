/*
 * Response body holding a generic Item array, handed out as a fresh modifiable list on each
 * getData call.
 */
package me.solledor.android.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataResponse extends BaseResponse {
   private static final String TAG = "SolleDor." + DataResponse.class.getSimpleName();
   private Item[] data;

   public List<Item> getData() {
      return new ArrayList<>(Arrays.asList(data));
   }
}
