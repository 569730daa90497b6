package app.util;

import app.model.ScriptTagType;

/**
 * Pairs a script tag type with a label string.
 */
public class TaggedItem {
   private ScriptTagType item;
   private String label;

   public TaggedItem(ScriptTagType item, String label) {
      this.item = item;
      this.label = label;
   }

   public ScriptTagType getItem() {
      return item;
   }

   public String getLabel() {
      return label;
   }
}
