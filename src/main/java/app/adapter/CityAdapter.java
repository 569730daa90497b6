/*
 * Shows City2 entries in a RecyclerView, each with its name, a Glide-loaded image with one fixed
 * placeholder, and a tour-count line built from getTotalTours. A tap on a row goes to
 * CityClickListener as the row's current adapter position. setPlaces replaces the list and redraws
 * every row. Rows inflate the same layout resource and look up the same view ids as
 * CategoryAdapter.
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
import me.solledor.android.model.City2;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {
    private Context                  context;
    private List<City2> places;
    private CityClickListener listener;

    public CityAdapter(Context context, List<City2> places, CityClickListener listener) {
        this.context = context;
        this.places = places;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final CityViewHolder holder, int pos) {
        final City2 place = places.get(pos);
        // A null entry is skipped, and the row's views keep their earlier content.
        if (place == null) return;

        // Reattached on every bind. The position is read from the holder at tap time, not taken
        // from pos, so it stays correct after moves.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.nameText.setText(place.getName());

        // Glide is scoped through the row view here rather than through the stored context.
        Glide.with(holder.itemView)
                .load(place.getImageUrl())
                .placeholder(2131231336)
                .into(holder.imageView);

        // Exactly one uses the singular label and any other value the plural, e.g. 4 shows "4 "
        // plus the plural label.
        if(place.getTotalTours() == 1) {
            holder.countText.setText(place.getTotalTours() + " " + context.getString(2131952739));
        }
        else {
            holder.countText.setText(place.getTotalTours() + " " + context.getString(2131952750));
        }

    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558668, parent, false);
        // Unlike CategoryAdapter, no category is passed, so the count line is always left visible.
        return new CityViewHolder(view);
    }

    /**
     * Swaps the list reference, with no copy, and notifies a full data change, so every row
     * rebinds from the new list.
     */
    public void setPlaces(List<City2> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public interface CityClickListener {
        void onItemClick(int pos);
    }

    public static class CityViewHolder extends RecyclerView.ViewHolder {
        View                container;
        AppCompatTextView   nameText;
        AppCompatTextView   countText;
        AppCompatImageView  imageView;

        public CityViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            imageView = (AppCompatImageView) view.findViewById(R.id.image_view);
            nameText = (AppCompatTextView) view.findViewById(2131363242);
            countText = (AppCompatTextView) view.findViewById(2131362099);
        }
    }
}
