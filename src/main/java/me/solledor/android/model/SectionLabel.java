/*
 * TourLocation that also carries a section label: its text, color, a duration, a position within
 * the section and a RouteSortType.
 */
package me.solledor.android.model;

public class SectionLabel extends TourLocation {

    private RouteSortType indoorLocationType;
    private String label, labelColor;
    private double duration;
    private int positionOnSection;

    public SectionLabel() {
    }

    public double getDuration() {
        return duration;
    }

    public RouteSortType getIndoorLocationType() {
        // Falls back to RouteSortType.NORMAL while the type is unset, so callers never get null.
        return indoorLocationType ==null ? RouteSortType.NORMAL : indoorLocationType;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public int getPositionOnSection() {
        return positionOnSection;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setIndoorLocationType(RouteSortType indoorLocationType) {
        this.indoorLocationType = indoorLocationType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    public void setPositionOnSection(int positionOnSection) {
        this.positionOnSection = positionOnSection;
    }

    /**
     * Copies the location through TourLocation's shallow copy constructor; label, labelColor and
     * the type stay null, and duration and positionOnSection stay 0.
     */
    public SectionLabel(TourLocation location){
        super(location);
    }
}
