package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a failed request: {"error": text, "error_code": slug}. code is the HTTP status (or an
 * app value such as 401 or 10000) set by whoever builds it.
 */
public class ErrorResponse extends BaseResponse {
   private int code;
   @SerializedName("error_code")
   private String errorCodeName;

   public ErrorResponse() {
   }

   public ErrorResponse(int code) {
      this.code = code;
   }

   public int getCode() {
      return code;
   }

   public void setCode(int code) {
      this.code = code;
   }

   public String getErrorCode() {
      return errorCodeName;
   }
}
