/*
 * Status fields shared by every server response: error and result codes, error, result and success
 * messages, and a count. Subclasses add their own payload on top.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
   protected int errorCode;
   @SerializedName("error")
   protected String errorMessage;
   protected int resultCode;
   @SerializedName("message")
   protected String resultMessage;
   @SerializedName("success")
   protected String successMessage;
   /**
    * Subclasses that declare their own totalCount field hide this one, so their getters never read
    * it.
    */
   protected int totalCount;

   public BaseResponse() {
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public String getResultMessage() {
      return resultMessage;
   }

   public String getSuccessMessage() {
      return successMessage;
   }

   @Override
   public String toString() {
      // Puts each field on its own line for logging. The codes are ints and print as 0 when unset.
      return String.format("\nresultCode: %d \nresultMessage: %s \nerrorCode: %d \nerrorMessage: %s \nsuccessMessage: %s", resultCode, resultMessage, errorCode, errorMessage, successMessage);
   }
}
