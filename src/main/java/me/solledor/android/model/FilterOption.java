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
    * Maps id to the status of the library chip with that id (1 wishlist, 2 create, 3 offline,
    * 4 locked). 0, 3 and any id outside 0 to 4 give DOWNLOADED. A null id throws
    * NullPointerException when the switch unboxes it.
    */
   public RouteStatus getType() {
      switch (id){
         case 0: return RouteStatus.DOWNLOADED;
         case 1: return RouteStatus.WISHLISTED;
         case 2: return RouteStatus.CREATED_BY_ME;
         case 3: return RouteStatus.DOWNLOADED;
         case 4: return RouteStatus.NOT_DOWNLOADED;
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
