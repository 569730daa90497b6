package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserProfile extends UserProfile2 {
   @SerializedName("restrict_credit")
   private List<UserCredits> restrictCredit;
   @SerializedName("swf_code")
   private String swfCode;
   @SerializedName("swf_credits")
   private int swfCredits;
   private String metric;

   /**
    * Every field except metric starts at its default: null, false or 0.
    */
   public UserProfile(String metric) {
      this.metric = metric;
   }

   public String getMetric() {
      return metric;
   }

   public List<UserCredits> getRestrictCredit() {
      return restrictCredit;
   }

   public String getSwfCode() {
      return swfCode;
   }

   public int getSwfCredits() {
      return swfCredits;
   }

   public void setMetric(String metric) {
      this.metric = metric;
   }

   public void setRestrictCredit(List<UserCredits> restrictCredit) {
      this.restrictCredit = restrictCredit;
   }

   public void setSwfCode(String swfCode) {
      this.swfCode = swfCode;
   }

   public void setSwfCredits(int swfCredits) {
      this.swfCredits = swfCredits;
   }

   /**
    * Copies the base fields through the base copy, then field by field, so a field added here or
    * one the base copy leaves out must also be added to this list or it is lost. restrictCredit is
    * the same List object in both profiles. A null argument throws at the first getter.
    */
   public UserProfile(UserProfile userProfile) {
      super(userProfile);
      setLanguage(userProfile.getLanguage());
      setCities(userProfile.getCities());
      setCountries(userProfile.getCountries());
      setRouteNumber(userProfile.getRouteNumber());
      setRouteNew(userProfile.getRouteNew());
      setId(userProfile.getId());
      setName(userProfile.getName());
      setLastName(userProfile.getLastName());
      setBio(userProfile.getBio());
      setAvatarUrl(userProfile.getAvatarUrl());
      setTwitterUrl(userProfile.getTwitterUrl());
      setAmazonUrl(userProfile.getAmazonUrl());
      setBlogUrl(userProfile.getBlogUrl());
      setFacebookUrl(userProfile.getFacebookUrl());
      setFollowing(userProfile.isFollowing());
      setRouteIds(userProfile.getRouteIds());
      setRoutes(userProfile.getRoutes());
      setUserName(userProfile.getUserName());
      setMetric(userProfile.getMetric());
      setSwfCode(userProfile.getSwfCode());
      setSwfCredits(userProfile.getSwfCredits());
      setRestrictCredit(userProfile.getRestrictCredit());
   }
}
