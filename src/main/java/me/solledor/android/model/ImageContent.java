/*
 * Pairs a text string with an int image value, set through either constructor or the setters.
 */
package me.solledor.android.model;

public class ImageContent {
   private String content;
   /**
    * Held as an int despite the name, and only stored and returned here.
    */
   private int imageUri;

   public ImageContent() {
   }

   public String getContent() {
      return content;
   }

   public int getImageUri() {
      return imageUri;
   }

   public void setContent(String content) {
      this.content = content;
   }

   public void setImageUri(int imageUri) {
      this.imageUri = imageUri;
   }

   public ImageContent(int imageUri, String content) {
      this.imageUri = imageUri;
      this.content = content;
   }
}
