package me.solledor.android.model;

/**
 * Tour credits summed for one city, as shown in the credits screen.
 */
public class CityCredit {

    private String cityId;
    private String title;
    private int value;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
