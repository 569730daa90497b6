/*
 * Binds a list of Destination items into a RecyclerView for one CategoryType, showing each item's
 * name, a tour-count line and an image loaded by Glide. The category is fixed at construction and
 * used twice: the view holder hides the count line for RECENT and ROUTE when it is created, and
 * each bind picks the Glide placeholder by category. Row clicks are reported to
 * CategoryClickListener as the holder's current adapter position. setPlaces swaps the whole list
 * and redraws every row.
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
import me.solledor.android.model.Destination;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private Context                  context;
    private List<Destination> places;
    private CategoryClickListener listener;
    /**
     * Fixed for the adapter's life; it is handed to every new holder and read again on each bind.
     */
    private CategoryType category;

    public CategoryAdapter(Context context, List<Destination> places, CategoryType category, CategoryClickListener listener) {
        this.context = context;
        this.places = places;
        this.listener = listener;
        this.category = category;
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int pos) {
        final Destination place = places.get(pos);
        // Null entries are skipped without touching the row's views, so the row keeps whatever it
        // was last bound to.
        if (place == null) return;

        // The listener is attached anew on each bind and reads getAdapterPosition when tapped
        // rather than capturing pos, so the reported index follows the row after items move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.nameText.setText(place.getName());

        // Exactly one uses the singular label and any other value the plural, e.g. 5 shows "5 "
        // plus the plural label.
        if(place.getTotalTourCount() == 1) {
            holder.countText.setText(place.getTotalTourCount() + " " + context.getString(2131952739));
        }
        else {
            holder.countText.setText(place.getTotalTourCount() + " " + context.getString(2131952750));
        }
        int placehloderRes;
        // The placeholder drawable is chosen per category. ROUTE has no case of its own and falls
        // to the default branch.
        switch (category) {
            case COUNTRY:
                placehloderRes = 2131231337;
                break;
            case CITY:
                placehloderRes = 2131231336;
                break;
            case RECENT:
                placehloderRes = 2131231343;
                break;
            default:
                placehloderRes = 2131231344;
                break;
        }
        // Glide shows the placeholder until the image at place.getImage() has loaded into the
        // holder's image view.
        Glide.with(context).load(place.getImage()).placeholder(placehloderRes).into(holder.imageView);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached to parent, because RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558668, parent, false);
        // The category goes to the holder so it can set the count line's visibility once, at
        // creation.
        return new CategoryViewHolder(view, category);
    }

    /**
     * Replaces the list reference without copying it and notifies a full change, so getItemCount
     * reads the new list from then on.
     */
    public void setPlaces(List<Destination> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public interface CategoryClickListener {
        void onItemClick(int pos);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        View                container;
        AppCompatTextView   nameText;
        AppCompatTextView   countText;
        AppCompatImageView  imageView;

        public CategoryViewHolder(View view, CategoryType category) {
            super(view);

            container = view.findViewById(R.id.container);
            imageView = (AppCompatImageView) view.findViewById(R.id.image_view);
            nameText = (AppCompatTextView) view.findViewById(2131363242);
            countText = (AppCompatTextView) view.findViewById(2131362099);

            // Visibility is set only here and never reset in onBindViewHolder. COUNTRY and CITY
            // leave the count line as inflated.
            switch(category) {
                case RECENT:
                    countText.setVisibility(View.GONE);
                    break;
                case ROUTE:
                    countText.setVisibility(View.GONE);
                    break;
                case COUNTRY:
                    break;
                case CITY:
                    break;
            }
        }
    }

    public enum CategoryType {
        COUNTRY, CITY, ROUTE, RECENT
    }
}
