/*
 * Shows a list of cities as image cards with a name and a tour-count label. Each card's view is
 * inflated once in onCreateViewHolder and filled by onBindViewHolder for each position. Clicks on
 * a card's image or name reach the OnCityClickListener passed to the constructor, with the row's
 * current adapter position. The list can be swapped through setCities, which redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.City2;

/**
 * Row i of the RecyclerView shows cities.get(i), so the row count and the data always come from
 * the same list.
 */
public class CityAdapter2 extends RecyclerView.Adapter<CityAdapter2.CityViewHolder> {

    private Context context;
    /**
     * The list is held by reference, so getCities gives callers the live list rather than a copy.
     */
    private List<City2> cities;
    private CityViewHolder.OnCityClickListener listener;

    public CityAdapter2(Context context, List<City2> cities, CityViewHolder.OnCityClickListener listener) {
        this.context = context;
        this.cities = cities;
        this.listener = listener;
    }

    public List<City2> getCities(){
        return cities;
    }


    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        // A null entry still counts as a row, but its views keep whatever an earlier bind left in
        // them.
        final City2 city = cities.get(position);
        if(city == null) {
            return;
        }

        // Glide shows the light placeholder while the image loads and the other placeholder if the
        // load fails.
        Glide.with(holder.itemView)
                .load(city.getImageUrl())
                .placeholder(R.drawable.placeholder_light)
                .error(R.drawable.placeholder)
                .into(holder.imageView);
        holder.nameText.setText(city.getName());

        // Any count other than one takes the plural string, so 0 gives "0 tours", 1 gives "1 tour"
        // and 5 gives "5 tours".
        String text = city.getTotalTours() != 1? String.format("%d %s", city.getTotalTours(), this.context.getString(R.string.tours)): String.format("%d %s", city.getTotalTours(), this.context.getString(R.string.tour));
        holder.tourCountText.setText(text);
    }


    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_city, parent, false);

        return new CityViewHolder(itemView, listener);
    }

    public void setCities(List<City2> cities) {
        this.cities = cities;
        // Every row is redrawn because nothing here tracks which cities changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    public static class CityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;
        TextView nameText;
        TextView tourCountText;
        OnCityClickListener listener;

        public CityViewHolder(View itemView, OnCityClickListener listener) {
            super(itemView);
            this.listener = listener;
            imageView = (ImageView) itemView.findViewById(R.id.image_card);
            nameText = (TextView) itemView.findViewById(R.id.text_name);
            tourCountText = (TextView) itemView.findViewById(R.id.text_subtitle);

            // The three child views each forward to onClick, which decides from the view id
            // whether to report the click.
            imageView.setOnClickListener(this);
            nameText.setOnClickListener(this);
            tourCountText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.container:
                case R.id.image_card:
                case R.id.text_name:
                    // getAdapterPosition is read at click time, so the listener gets the row's
                    // current position even if items moved after binding.
                    listener.onItemClick(view, getAdapterPosition());
            }
        }

        public interface OnCityClickListener {
            void onItemClick(View v, int position);
        }
    }
}
