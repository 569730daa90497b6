/*
 * Lists cities with an image, a localized name and a tour count, and filters them by name. It
 * keeps two lists: tours, the source the filter reads, and filteredTours, the list that rows and
 * getItemCount use; both start as the same list. TourFilter builds a new list of matches from
 * tours and, when results are published, makes it the displayed list. Because rows index
 * filteredTours, a click position refers to the filtered list, which callers can read through
 * getFilteredTours.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.City2;
import app.util.FadeInImageListener;

public class TourListAdapter2 extends RecyclerView.Adapter<TourListAdapter2.TourViewHolder> implements Filterable {

    private ImageLoadingListener imageLoadingListener = new FadeInImageListener();
    private DisplayImageOptions displayOptions;

    private List<City2> tours;
    private List<City2> filteredTours;
    private Context context;

    private TourFilter filter;
    private TourViewHolder.OnTourClickListener clickListener;

    public TourListAdapter2(Context context, List<City2> items, TourViewHolder.OnTourClickListener onTourClickListener) {
        filter = new TourFilter();
        this.context = context;
        tours = items;
        filteredTours = items;
        this.clickListener = onTourClickListener;
        // Shows one drawable while loading and another for an empty URI or a failed load, caches
        // in memory and on disk, and honours EXIF orientation.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(2131231269)
                .showImageForEmptyUri(2131231268)
                .showImageOnFail(2131231268)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public List<City2> getFilteredTours() {
        return filteredTours;
    }

    @Override
    public void onBindViewHolder(final TourViewHolder holder, final int position) {
        // Indexes the filtered list, which is the same list as tours until a filter result is
        // published.
        City2 city = filteredTours.get(position);
        if (city == null) {
            return;
        }

        ImageLoader.getInstance().displayImage(city.getImageUrl(), holder.imageView, displayOptions, imageLoadingListener);
        holder.nameView.setText(city.getNameInLanguage());
        // Both branches print the count followed by a label. Only the string resource differs, and
        // a count of one takes the second (singular) one.
        String tourNumber = city.getTotalTours() != 1
                ? String.format("%d %s", city.getTotalTours(), context.getString(2131952750))
                : String.format("%d %s", city.getTotalTours(), context.getString(2131952739));
        holder.countView.setText(tourNumber);
    }

    @Override
    public TourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(2131558648, parent, false);
        return new TourViewHolder(v, clickListener);
    }

    /**
     * Replaces only the source list; filteredTours is untouched, so the rows shown stay the same
     * until the filter runs again.
     */
    public void setTours(List<City2> tours) {
        this.tours = tours;
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        return filteredTours.size();
    }

    public static class TourViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;
        TextView nameView;
        TextView countView;
        OnTourClickListener clickListener;

        public TourViewHolder(View view, OnTourClickListener onTourClickListener) {
            super(view);
            clickListener = onTourClickListener;
            imageView = (ImageView) view.findViewById(R.id.img_city);
            nameView = (TextView) view.findViewById(2131363239);
            countView = (TextView) view.findViewById(R.id.tv_count);

            imageView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            countView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The image, name and count views all route taps here; a tap is forwarded with the
            // current adapter position only when the view's id is one of the listed cases, and
            // other ids are ignored.
            switch (view.getId()) {
                case R.id.item_container:
                case R.id.img_city:
                case 2131363239:
                    clickListener.onItemClick(view, getAdapterPosition());
                    break;
                default:
                    break;
            }
        }

        public interface OnTourClickListener {
            void onItemClick(View view, int adapterPosition);
        }
    }

    private class TourFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on getName, lowercased with the
            // default locale, so an empty constraint keeps every city and, for example, par keeps
            // a city named Paris; the constraint must not be null. Rows display getNameInLanguage,
            // but this tests getName.
            String constraintText = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();

            final List<City2> sourceList = tours;
            int sourceCount = sourceList.size();
            // Sized to the source count, the most matches possible.
            final ArrayList<City2> filteredList = new ArrayList<>(sourceCount);

            for (int i = 0; i < sourceCount; i++) {
                if (sourceList.get(i).getName().toLowerCase().contains(constraintText)) {
                    filteredList.add(sourceList.get(i));
                }
            }

            filterResults.values = filteredList;
            filterResults.count = filteredList.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering always stores an ArrayList in values.
            filteredTours = (ArrayList<City2>) results.values;
            notifyDataSetChanged();
        }
    }

}
