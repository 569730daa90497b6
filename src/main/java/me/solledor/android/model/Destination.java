package me.solledor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A place in a search or browse list (a country, a city, a tour or a recent search text). Parcelable
 * so that whole lists travel in a fragment's arguments.
 */
public class Destination implements Parcelable {

    private String id;
    private String name;
    private String image;
    @SerializedName("total_tours")
    private int totalTourCount;
    private boolean following;

    public Destination(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    /**
     * A recent search: only the text is known.
     */
    public Destination(String name) {
        this.name = name;
    }

    protected Destination(Parcel in) {
        id = in.readString();
        name = in.readString();
        image = in.readString();
        totalTourCount = in.readInt();
        following = in.readInt() == 1;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getTotalTourCount() {
        return totalTourCount;
    }

    public Boolean getFollowing() {
        return following;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeInt(totalTourCount);
        dest.writeInt(following ? 1 : 0);
    }

    public static final Creator<Destination> CREATOR = new Creator<Destination>() {
        @Override
        public Destination createFromParcel(Parcel in) {
            return new Destination(in);
        }

        @Override
        public Destination[] newArray(int size) {
            return new Destination[size];
        }
    };
}
