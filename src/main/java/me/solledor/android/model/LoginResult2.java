/*
 * Login reply: access and refresh tokens, email, user id, language and a login status, plus the
 * BaseResponse status fields.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class LoginResult2 extends BaseResponse {
   private static final String TAG = "SolleDor." + LoginResult2.class.getSimpleName();

   @SerializedName("access_token")
   private String accessToken;
   @SerializedName("refresh_token")
   private String refreshToken;
   private String email;
   private String id;
   private Language2 language;
   /**
    * Stays -1 when the reply has no log_status, so -1 marks an absent status.
    */
   @SerializedName("log_status")
   private int logInStatus = -1;

   public String getAccessToken() {
      return accessToken;
   }

   public String getEmail() {
      return email;
   }

   public Language2 getLanguage() {
      return language;
   }

   public int getLogInStatus() {
      return logInStatus;
   }

   public String getRefreshToken() {
      return refreshToken;
   }

   /**
    * Returns the id field, which Gson fills from the plain id key.
    */
   public String getUserId() {
      return id;
   }

   public void setLogInStatus(int logInStatus) {
      this.logInStatus = logInStatus;
   }

   @Override
   public String toString() {
      // Lists the tokens, email, id and status. Language and the BaseResponse fields are left out.
      return "LoginResult{" +
              "accessToken='" + accessToken + "'" +
              "refreshToken='" + refreshToken + "', " +
              "email='" + email + "', " +
              "id='" + id + "', " +
              "logInStatus=" + logInStatus +
              '}';
   }
}
