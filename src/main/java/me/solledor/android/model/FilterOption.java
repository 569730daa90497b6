package me.solledor.android.model;

public class FilterOption {
   private Integer id;
   private Integer iconRes;
   private String name;
   private Boolean isSelected;
   private RouteStatus type;

   /**
    * isSelected always starts false rather than null.
    */
   public FilterOption(Integer id, Integer iconRes, String name) {
      this.id = id;
      this.iconRes = iconRes;
      this.name = name;
      this.isSelected = false;
   }

   public Integer getIconRes() {
      return iconRes;
   }

   public Integer getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public Boolean getSelected() {
      return isSelected;
   }

   /**
    * Maps id to a status. Both 0 and 1 give DOWNLOADED, and any id outside 0 to 4 also falls back
    * to DOWNLOADED. A null id throws NullPointerException when the switch unboxes it.
    */
   public RouteStatus getType() {
      switch (id){
         case 0: return RouteStatus.DOWNLOADED;
         case 1: return RouteStatus.DOWNLOADED;
         case 2: return RouteStatus.NOT_DOWNLOADED;
         case 3: return RouteStatus.WISHLISTED;
         case 4: return RouteStatus.CREATED_BY_ME;
      }
      return RouteStatus.DOWNLOADED;
   }

   public void setIconRes(Integer iconRes) {
      this.iconRes = iconRes;
   }

   public void setId(Integer id) {
      this.id = id;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setSelected(Boolean selected) {
      isSelected = selected;
   }
}
