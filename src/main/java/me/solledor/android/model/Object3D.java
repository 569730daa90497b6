package me.solledor.android.model;

/**
 * A 3D object or 360 video of a stop, to download with the route.
 */
public class Object3D {

    private final String title;
    private final String url;

    public Object3D(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
