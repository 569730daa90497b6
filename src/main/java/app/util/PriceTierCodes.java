package app.util;

public class PriceTierCodes {
   public enum Mode {
      COMPASS,
      NONE
   }

   /**
    * Fifteen codes in ascending order of their leading number. Inserting one shifts the position
    * of every later code.
    */
   public static final String[] PRICE_CODES = {
         "099_0",
         "199_0",
         "299_0",
         "399_0",
         "499_0",
         "599_0",
         "699_0",
         "799_0",
         "899_0",
         "999_0",
         "1199_0",
         "1499_0",
         "1999_0",
         "2499_0",
         "2999_0"
   };
}
