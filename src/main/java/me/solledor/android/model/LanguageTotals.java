/*
 * Per-language counts keyed in the JSON by language code, each held as an int with a getter and
 * setter. A code missing from the JSON leaves its count at 0, and codes not listed here are
 * ignored.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class LanguageTotals {
   /**
    * The key carries a region suffix, so a plain "ar" key would not fill this field.
    */
   @SerializedName("ar-001")
   private int ar;
   @SerializedName("de")
   private int de;
   @SerializedName("en")
   private int en;
   @SerializedName("es")
   private int es;
   @SerializedName("fr")
   private int fr;
   @SerializedName("nl")
   private int nl;
   /**
    * Filled only from "pt-PT". The getter name drops the region.
    */
   @SerializedName("pt-PT")
   private int pt;
   @SerializedName("ru-RU")
   private int ruRU;
   @SerializedName("xh")
   private int xh;
   /**
    * Hyphenated codes cannot be Java names, so SerializedName maps them here and on the fields
    * above.
    */
   @SerializedName("zh-CN")
   private int zhCN;

   public int getAr() {
      return ar;
   }

   public int getDe() {
      return de;
   }

   public int getEn() {
      return en;
   }

   public int getEs() {
      return es;
   }

   public int getFr() {
      return fr;
   }

   public int getNl() {
      return nl;
   }

   public int getPt() {
      return pt;
   }

   public int getRuRU() {
      return ruRU;
   }

   public int getXh() {
      return xh;
   }

   public int getZhCN() {
      return zhCN;
   }

   public void setAr(int ar) {
      this.ar = ar;
   }

   public void setDe(int de) {
      this.de = de;
   }

   public void setEn(int en) {
      this.en = en;
   }

   public void setEs(int es) {
      this.es = es;
   }

   public void setFr(int fr) {
      this.fr = fr;
   }

   public void setNl(int nl) {
      this.nl = nl;
   }

   public void setPt(int pt) {
      this.pt = pt;
   }

   public void setRuRU(int ruRU) {
      this.ruRU = ruRU;
   }

   public void setXh(int xh) {
      this.xh = xh;
   }

   public void setZhCN(int zhCN) {
      this.zhCN = zhCN;
   }
}
