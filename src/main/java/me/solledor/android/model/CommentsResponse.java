/*
 * Response body carrying an array of comments and their total_count, along with the BaseResponse
 * status fields.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommentsResponse extends BaseResponse {
   private static final String TAG = "SolleDor." + CommentsResponse.class.getSimpleName();
   private Comment[] comments;
   @SerializedName("total_count")
   private int totalCount;

   public List<Comment> getComments() {
      // Builds a fresh list from the array on every call. A null array throws.
      return new ArrayList<>(Arrays.asList(comments));
   }

   public int getTotalCount() {
      return totalCount;
   }
}
