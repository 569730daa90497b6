/*
 * Shows Item entries in a RecyclerView, each with a name and an image loaded by Glide. A tap
 * anywhere on a row goes to PlaceClickListener as the row's current adapter position. The
 * placeholder depends on the item's type string: "City", in any letter case, gets one drawable and
 * every other type a default. getPlaces returns the held list itself, and setPlaces swaps it and
 * redraws all rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Item;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> {
    private Context                  context;
    private List<Item> places;
    private PlaceClickListener listener;

    public PlaceAdapter(Context context, List<Item> places, PlaceClickListener listener) {
        this.context = context;
        this.places = places;
        this.listener = listener;
    }

    public List<Item> getPlaces() {
        return places;
    }

    @Override
    public void onBindViewHolder(final PlaceViewHolder holder, int pos) {
        final Item place = places.get(pos);
        // Null entries are skipped, so the row keeps its earlier content.
        if (place == null) return;

        // Reattached on each bind. The position is read when tapped, so it stays right after items
        // move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        // The default placeholder applies to any type except "City". For example, "CITY" or "city"
        // switch to the other drawable, while "Country" keeps the default.
        int placehloderRes = 2131231337;
        // getType() must not be null here, since equalsIgnoreCase is called on it.
        if (place.getType().equalsIgnoreCase("City")) {
            placehloderRes = 2131231336;
        }
        Glide.with(context)
                .load(place.getImage())
                .placeholder(placehloderRes)
                .into(holder.imageView);
        holder.nameText.setText(place.getName());
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout differs from CategoryAdapter's, and the holder reads no count view.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558669, parent, false);
        return new PlaceViewHolder(view);
    }

    /**
     * Replaces the list reference without copying it and notifies a full data change.
     */
    public void setPlaces(List<Item> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public interface PlaceClickListener {
        void onItemClick(int pos);
    }

    public static class PlaceViewHolder extends RecyclerView.ViewHolder {
        View                container;
        AppCompatTextView   nameText;
        AppCompatImageView  imageView;

        public PlaceViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            nameText = (AppCompatTextView) view.findViewById(2131363242);
            imageView = (AppCompatImageView) view.findViewById(R.id.image_view);
        }
    }
}
