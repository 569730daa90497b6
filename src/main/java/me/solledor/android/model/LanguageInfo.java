/*
 * Gson-mapped language entry with bio, code, id, image, language_id and name. Only bio, code,
 * image and name have getters.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class LanguageInfo {

    @SerializedName("bio")
    private String bio;
    @SerializedName("code")
    private String code;
    /**
     * Stays "-1" when the JSON has no id, since the implicit constructor runs this initializer.
     */
    @SerializedName("id")
    private String id="-1";
    @SerializedName("image")
    private String image;
    @SerializedName("language_id")
    private String language_id;
    @SerializedName("name")
    private String name;

    public String getBio() {
        return bio;
    }

    public String getCode() {
        return code;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
