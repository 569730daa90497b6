/*
 * Language entry whose image and tours_number are read from those JSON keys by Gson; the other
 * fields carry no key annotation and are set by the constructors or setters, with getCode
 * supplying a default code.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class Language2 {

    private String id;

    @SerializedName("image")
    private String image;

    @SerializedName("tours_number")
    private int toursNumber;

    private String name;

    private String code;

    private String langToShow;

    /**
     * Plain flag read by isCheck() and written by setCheck(); it starts false.
     */
    private boolean isCheck;

    private int resId;

    /**
     * Only this constructor sets toursNumber; the three-argument one leaves it 0, and image stays
     * null in both.
     */
    public Language2(String id, String name, String code, int toursNumber) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.toursNumber = toursNumber;
    }

    /**
     * Never returns null: a language built or parsed without a code reads as "en".
     */
    public String getCode() {
        return code==null?"en":code;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLangToShow() {
        return langToShow;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public int getToursNumber() {
        return toursNumber;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLangToShow(String langToShow) {
        this.langToShow = langToShow;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setToursNumber(int toursNumber) {
        this.toursNumber = toursNumber;
    }

    public Language2(String id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    /**
     * No-argument constructor for Gson; every field starts null, 0 or false.
     */
    public Language2() {
    }
}
