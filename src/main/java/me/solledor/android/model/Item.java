package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One search suggestion ("data" of the autocomplete reply): a city or a country, with the text to
 * match (value) and the ids to open.
 */
public class Item {

    private String type;
    private String name;
    private String value;
    @SerializedName("city_id")
    private String cityId;
    @SerializedName("country_id")
    private String countryId;
    private String image;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getCityId() {
        return cityId;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getImage() {
        return image;
    }
}
