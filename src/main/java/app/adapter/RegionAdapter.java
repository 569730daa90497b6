/*
 * Lists countries as regions, each row showing a name, a tour-count label and an image.
 * onCreateViewHolder inflates the row layout, and onBindViewHolder fills it and attaches a click
 * listener for that position's Country. The click sends the Country object, not its position, to
 * OnRegionClickListener. setRegions replaces the whole list and redraws it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Country;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {

    private Context context;
    private List<Country> regions;
    private OnRegionClickListener listener;

    public RegionAdapter(Context context, List<Country> regions, OnRegionClickListener listener) {
        this.context = context;
        this.regions = regions;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        final Country region = regions.get(position);
        if(region == null) {
            return;
        }

        // A new listener is attached on every bind and captures this row's Country. A recycled
        // view therefore reports the region it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRegionClick(region);
            }
        });

        holder.nameText.setText(region.getName());

        // Same plural rule as the city cards: only a count of exactly 1 uses the singular "tour"
        // string.
        String text = region.getTourCount() != 1? String.format("%d %s", region.getTourCount(), this.context.getString(R.string.tours)): String.format("%d %s", region.getTourCount(), this.context.getString(R.string.tour));
        holder.countText.setText(text);

        // The image loads asynchronously into the recycled view. The placeholder shows while
        // loading and the other drawable shows on failure.
        Glide.with(holder.imageView)
                .load(region.getImage())
                .placeholder(R.drawable.placeholder_light)
                .error(R.drawable.placeholder)
                .into(holder.imageView);
    }

    @Override
    public RegionAdapter.RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_country_light, parent, false);

        return new RegionAdapter.RegionViewHolder(itemView);
    }

    /**
     * The list reference is replaced, not copied, so later changes by the caller must be followed
     * by another notify call.
     */
    public void setRegions(List<Country> regions) {
        this.regions = regions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    /**
     * Receives the Country whose row was tapped.
     */
    public interface OnRegionClickListener {
        void onRegionClick(Country country);
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder {

        View container;
        AppCompatImageView imageView;
        AppCompatTextView nameText;
        TextView countText;

        public RegionViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            nameText = (AppCompatTextView) itemView.findViewById(R.id.text_name);
            imageView = (AppCompatImageView) itemView.findViewById(R.id.image_country);
            countText = (TextView) itemView.findViewById(R.id.text_tour_count);
        }
    }
}
