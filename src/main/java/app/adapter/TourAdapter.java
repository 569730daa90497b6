/*
 * Binds Destination items as tour rows with an image, a name and a tour-count line, loading images
 * through the Universal Image Loader singleton with options built once in the constructor. The
 * image, name and count views are registered with the view holder. Its onClick forwards taps on
 * the image and the name to TourClickListener.onItemClick with the row's current adapter position.
 * getTours returns the held list itself, not a copy.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Destination;
import app.util.FadeInImageListener;

public class TourAdapter extends RecyclerView.Adapter<TourAdapter.TourViewHolder> {
    private Context                   context;
    private List<Destination>  tours;
    private TourViewHolder.TourClickListener listener;

    private DisplayImageOptions displayOptions;
    private ImageLoadingListener loadingListener = new FadeInImageListener();

    public TourAdapter(Context context, List<Destination> tours, TourViewHolder.TourClickListener listener) {
        this.context = context;
        this.tours = tours;
        this.listener = listener;

        // Built once and shared by every bind: an image while loading, a fallback for an empty URI
        // or a failed load, and memory and disk caching.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(2131231269)
                .showImageForEmptyUri(2131231268)
                .showImageOnFail(2131231268)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public List<Destination> getTours() {
        return tours;
    }

    @Override
    public void onBindViewHolder(final TourViewHolder holder, int pos) {
        final Destination tour = tours.get(pos);
        // A null entry is skipped, so the row keeps its previous content.
        if (tour == null) return;

        // Loads asynchronously into the row's image view with the shared options and fade-in
        // listener.
        ImageLoader.getInstance().displayImage(tour.getImage(), holder.imageView, displayOptions, this.loadingListener);

        holder.nameText.setText(tour.getName());

        // A count of one takes the singular label and any other count the plural, e.g. 2 gives
        // "2 " plus the plural label.
        String tourTitle;
        if (tour.getTotalTourCount() != 1) {
            tourTitle = String.format("%d %s", tour.getTotalTourCount(), context.getString(2131952750));
        }
        else {
            tourTitle = String.format("%d %s", tour.getTotalTourCount(), context.getString(2131952739));
        }

        holder.toursText.setText(tourTitle);

    }

    @Override
    public TourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to parent, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558648, parent, false);
        return new TourViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return tours.size();
    }

    /**
     * Looks up its three views once and registers itself as their click handler, keeping the
     * listener passed in by the adapter.
     */
    public static class TourViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView         nameText;
        TextView         toursText;
        ImageView        imageView;

        TourClickListener listener;

        public TourViewHolder(View view, TourClickListener listener) {
            super(view);

            this.listener = listener;

            // The image view is found by the avatar id, which is also one of the ids onClick
            // matches.
            imageView = view.findViewById(R.id.avatar);
            nameText = (TextView) view.findViewById(2131363239);
            toursText = (TextView) view.findViewById(2131362827);

            imageView.setOnClickListener(this);
            nameText.setOnClickListener(this);
            toursText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Only the matched ids trigger the callback; any other id makes no call.
            switch (view.getId()) {
                case R.id.avatar:
                case R.id.follow_container:
                case 2131363239:
                    listener.onItemClick(view, getAdapterPosition());
                    break;
            }
        }

        public interface TourClickListener {
            void onItemClick(View v, int pos);
        }
    }
}
