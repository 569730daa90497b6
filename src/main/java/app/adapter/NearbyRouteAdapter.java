package app.adapter;

import android.content.Context;

import java.util.List;

import me.solledor.android.model.Tour;

/**
 * The home screen's nearby tours: the same tour cards and closing header row as the other home
 * sections, the header opening the full nearby list.
 */
public class NearbyRouteAdapter extends TourListAdapter3 {

    public interface NearbyRouteListener extends TourListAdapter3.TourListListener {
    }

    public NearbyRouteAdapter(Context context, List<Tour> tours, NearbyRouteListener listener) {
        super(context, tours, listener, null);
    }

    public void setRoutes(List<Tour> routes) {
        setTours(routes);
    }

    public void updateBookmark(String routeId, boolean bookmarked) {
        updateWishListed(routeId, bookmarked);
    }
}
