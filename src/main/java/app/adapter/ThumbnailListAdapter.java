/*
 * Shows locations as large titled thumbnails, one row per list entry and no footer, loading each
 * image with Glide behind a spinner. setItems swaps in a new list and redraws every row, and the
 * rows have no click callbacks.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.TourLocation;

public class ThumbnailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<TourLocation> items;
    String imageBaseUrl;

    /**
     * The list is kept by reference, not copied.
     */
    public ThumbnailListAdapter(Context context, List<TourLocation> items, String imageBaseUrl) {
        this.context = context;
        this.items = items;
        this.imageBaseUrl = imageBaseUrl;
    }

    /**
     * items must not be null, since getItemCount calls size on it. The whole list is redrawn
     * because no difference between the old and new lists is computed.
     */
    public void setItems(List<TourLocation> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * With no footer row, every position indexes items directly.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * ThumbnailViewHolder is the only holder created, so this branch runs for every row; a null
     * entry skips binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ThumbnailViewHolder) {
            TourLocation item = items.get(position);
            if (item == null) {
                return;
            }
            ((ThumbnailViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            ((ThumbnailViewHolder) holder).titleText.setText(item.getTitle());
            // Returning false from both callbacks lets Glide apply the image or the error
            // drawable. The spinner is hidden when the load succeeds or fails.
            Glide.with(context)
                    .load(item.getImageThumbnailUrl(context, imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((ThumbnailViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((ThumbnailViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((ThumbnailViewHolder)holder).thumbnail);
        }
    }

    /**
     * viewType is ignored, because every row uses the same layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_thumbnail_large, parent, false);
        return new ThumbnailViewHolder(view);
    }

    /**
     * The top and bottom views come from the startIconView and endIconView ids. No click listener
     * is set on any view.
     */
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        View topView, bottomView;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleText);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
            topView = itemView.findViewById(R.id.startIconView);
            bottomView = itemView.findViewById(R.id.endIconView);
        }
    }
}
