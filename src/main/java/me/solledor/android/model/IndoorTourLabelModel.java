package me.solledor.android.model;

/**
 * Gson model of a stop's indoor label ("indoor_tour_label"); stored as entity.IndoorLabel.
 */
public class IndoorTourLabelModel {

    private String id;
    private String name;

    public IndoorTourLabelModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
