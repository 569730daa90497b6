/*
 * Plain holder for an image card: a title, an image URL, its MD5 and an id, set through the
 * four-argument constructor or the setters.
 */
package me.solledor.android.model;

public class ImageCard {

    /**
     * These three are protected so subclasses can set them directly; id stays private and is
     * reached only through its getter and setter.
     */
    protected String title, imageUrl, imageMd5;
    private String id;

    public ImageCard() {}

    public String getId() {
        return id;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ImageCard(String title, String imageUrl, String imageMd5, String id) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.imageMd5 = imageMd5;
        this.id = id;
    }
}
