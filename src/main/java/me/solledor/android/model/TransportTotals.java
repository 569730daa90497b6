/*
 * Route counts per transport mode, keyed in the JSON by labels such as "Walk" or "Boat Ride". A
 * label not present leaves its count at 0. The getters and setters are plain field access.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class TransportTotals {
   /**
    * The keys are capitalized and may contain spaces, so they must match the server's labels
    * exactly, case included.
    */
   @SerializedName("Boat Ride")
   private int boat;
   @SerializedName("Cycle")
   private int cycle;
   @SerializedName("Drive")
   private int drive;
   @SerializedName("Indoor")
   private int indoor;
   @SerializedName("Other")
   private int other;
   @SerializedName("Run")
   private int run;
   /**
    * Field names shorten the two-word labels: "Train Trip" fills train and "Boat Ride" fills boat.
    */
   @SerializedName("Train Trip")
   private int train;
   @SerializedName("Walk")
   private int walk;

   public int getBoat() {
      return boat;
   }

   public int getCycle() {
      return cycle;
   }

   public int getDrive() {
      return drive;
   }

   public int getIndoor() {
      return indoor;
   }

   public int getOther() {
      return other;
   }

   public int getRun() {
      return run;
   }

   public int getTrain() {
      return train;
   }

   public int getWalk() {
      return walk;
   }

   public void setBoat(int boat) {
      this.boat = boat;
   }

   public void setCycle(int cycle) {
      this.cycle = cycle;
   }

   public void setDrive(int drive) {
      this.drive = drive;
   }

   public void setIndoor(int indoor) {
      this.indoor = indoor;
   }

   public void setOther(int other) {
      this.other = other;
   }

   public void setRun(int run) {
      this.run = run;
   }

   public void setTrain(int train) {
      this.train = train;
   }

   public void setWalk(int walk) {
      this.walk = walk;
   }
}
