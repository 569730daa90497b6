/*
 * Backs a RecyclerView of location thumbnails followed by one footer row with a button.
 * getItemViewType chooses a plain, selected, highlighted or footer row from two position fields,
 * and onCreateViewHolder maps those choices to four holder classes. onBindViewHolder loads each
 * thumbnail with Glide and shows a spinner until the load ends. clearSelection,
 * setSelectedPosition and setHighlightPosition update the fields and redraw all rows, and taps
 * come back through OnItemClickListener.
 */
package app.adapter;

import android.annotation.SuppressLint;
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

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<TourLocation> items;
    private OnItemClickListener listener;
    String imageBaseUrl;
    /**
     * Type codes are compared by value in onCreateViewHolder; any code other than the first three
     * gets the footer layout.
     */
    int viewTypeItem = 0;
    int viewTypeFooter = 1;
    int viewTypeSelected = 2;
    int viewTypeHighlighted = 3;
    /**
     * -1 means none, and no position matches it.
     */
    int selectedPosition = -1;
    int highlightPosition = -1;

    /**
     * The list is kept by reference, not copied.
     */
    public ThumbnailAdapter(Context context, List<TourLocation> items, String imageBaseUrl, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.imageBaseUrl = imageBaseUrl;
    }

    public int getHighlightPosition() {
        return highlightPosition;
    }

    /**
     * Only the selection is cleared; unlike setSelectedPosition, an existing highlight stays.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Setting a position also clears the highlight. Passing -1 therefore clears both the selection
     * and the highlight.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.highlightPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Sets only the highlight; the selection is left as it is.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setHighlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // one extra row for the footer button
        return items.size()+1;
    }

    /**
     * The selection is tested first, then the highlight, then the footer index items.size(). For
     * example, with 4 items (count 5), selectedPosition 1 and highlightPosition 3, row 1 is
     * selected, row 3 highlighted, row 4 the footer, and rows 0 and 2 are plain. If both fields
     * name one row, the selection wins.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == selectedPosition) {
            return viewTypeSelected;
        } else if (position == highlightPosition) {
            return viewTypeHighlighted;
        } else if (position == items.size()) {
            return viewTypeFooter;
        }
        return viewTypeItem;
    }

    /**
     * Dispatch is by holder class. The footer holder has no branch, so a footer row binds nothing.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof IndexedImageViewHolder) {
            // Plain rows show the item's index plus one, so an index of 0 reads as "1".
            TourLocation item = items.get(position);
            if (item == null) {
                return;
            }
            ((IndexedImageViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            ((IndexedImageViewHolder) holder).indexText.setText(String.valueOf(item.getIndex()+1));
            // Unlike the two list adapters, these requests don't call centerCrop. Returning false
            // from both callbacks lets Glide set the image or the error drawable after the spinner
            // is hidden.
            Glide.with(context)
                    .load(item.getImageThumbnailUrl(context,imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((IndexedImageViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((IndexedImageViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((IndexedImageViewHolder)holder).thumbnail);
        } else if (holder instanceof ImageViewHolder) {
            // The selected row shows only the thumbnail, with no index label.
            TourLocation item = items.get(position);
            if (item == null) {
                return;
            }
            ((ImageViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(item.getImageThumbnailUrl(context, imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((ImageViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((ImageViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((ImageViewHolder)holder).thumbnail);
        } else if (holder instanceof ClickableImageViewHolder) {
            // Guards against the footer index, which has no entry in items.
            if (position >= items.size()) {
                return;
            }
            TourLocation item = items.get(position);
            if (item == null) {
                return;
            }
            ((ClickableImageViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(item.getImageThumbnailUrl(context, imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((ClickableImageViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((ClickableImageViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((ClickableImageViewHolder)holder).thumbnail);
        }
    }

    /**
     * Each type code maps to one layout and holder class, and all holders share the adapter's
     * listener.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == viewTypeItem) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_thumbnail_basic, parent, false);
            holder = new IndexedImageViewHolder(view, listener);

        } else if (viewType == viewTypeSelected) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_thumbnail_selected, parent, false);
            holder = new ImageViewHolder(view, listener);

        } else if (viewType == viewTypeHighlighted) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_thumbnail_highlighted, parent, false);
            // The highlighted type uses ClickableImageViewHolder.
            holder = new ClickableImageViewHolder(view, listener);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_footer_button, parent, false);
            holder = new FooterButtonViewHolder(view, listener);
        }
        return holder;
    }

    /**
     * onItemClick reports row taps; onItemButtonClick reports taps on the footer's action view.
     * Both pass the adapter position read at tap time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemButtonClick(View view, int position);
    }

    /**
     * Plain row: the whole item view is registered, so a tap anywhere reports its adapter
     * position.
     */
    public static class IndexedImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView indexText;
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        OnItemClickListener listener;

        public IndexedImageViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            indexText = itemView.findViewById(R.id.indexText);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Selected row: onClick forwards the view and the adapter position.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        OnItemClickListener listener;

        public ImageViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Highlighted row: the whole item view is registered for taps.
     */
    public static class ClickableImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        OnItemClickListener listener;

        public ClickableImageViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Only the action view is registered for taps; the holder's own onClick does nothing.
     */
    public static class FooterButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View actionView;
        OnItemClickListener listener;

        public FooterButtonViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            actionView = itemView.findViewById(R.id.actionView);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemButtonClick(view, getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View view) {
        }
    }
}
