/*
 * Backs a RecyclerView that lists a tour's sections as rows of six kinds, with one footer row
 * after the last list entry. getItemViewType picks each row's kind from the item's RouteSortType
 * and from the selected and highlighted positions. onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder fills the row by testing the holder's class.
 * setSelectedPosition and setHighlightPosition change that shared state and then redraw every row,
 * because one change can alter the kind, thumbnail fading and section markers of rows far from the
 * one touched. Taps on rows and on the footer's button go back through OnChapterClickListener with
 * the adapter position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import app.util.SolleDorUtils;
import me.solledor.android.R;
import me.solledor.android.model.RouteSortType;
import me.solledor.android.model.SectionLabel;
import me.solledor.android.model.TourLocation;

public class ChapterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Entries may be null: getItemViewType gives a null entry the footer type, and each bind
     * branch returns early on one.
     */
    private List<SectionLabel> items;
    private OnChapterClickListener listener;
    String imageBaseUrl;
    /**
     * Type codes are compared by value in onCreateViewHolder, so they must stay distinct; a code
     * matching none of the first five branches gets the footer layout.
     */
    int viewTypeChapter = 0;
    int viewTypeFooter = 1;
    int viewTypeTitle = 2;
    int viewTypeSubtitle = 3;
    int viewTypeDuration = 4;
    int viewTypeChapterBreak = 5;
    /**
     * -1 means nothing is selected, and no row has that position, so no row takes the title type
     * until a selection is made. Rows before this position get faded thumbnails.
     */
    int selectedPosition = -1;
    /**
     * -1 means no highlight. Every new selection resets it to -1.
     */
    int highlightPosition = -1;
    // section of the selected item; duration rows of this section get their markers shown
    String currentSectionId = "0";
    /**
     * Spinner drawable built and started once per adapter: a 5-pixel stroke, a 30-pixel centre
     * radius, and a red tint multiplied into its colours.
     */
    CircularProgressDrawable placeholderDrawable;

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show
     * only after a notify call.
     */
    public ChapterListAdapter(Context context, List<SectionLabel> items, String imageBaseUrl, OnChapterClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.imageBaseUrl = imageBaseUrl;
        placeholderDrawable = new CircularProgressDrawable(this.context);
        placeholderDrawable.setStrokeWidth(5f);
        placeholderDrawable.setCenterRadius(30f);
        placeholderDrawable.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        placeholderDrawable.start();
    }

    public int getHighlightPosition() {
        return highlightPosition;
    }

    /**
     * position must be a valid index into items, because its entry is read to learn its section. A
     * null entry or an empty section id keeps the previous currentSectionId. For example,
     * selecting row 4 whose section id is "2" makes every duration row of section "2" show its
     * current-section marker.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        highlightPosition = -1;
        SectionLabel item = items.get(position);
        if (item != null && !TextUtils.isEmpty(item.getSectionId())) {
            currentSectionId = item.getSectionId();
        }
        // A full redraw is needed because the old and new selected rows change type, every row's
        // fading depends on the selection, and every duration row's markers depend on the section.
        notifyDataSetChanged();
    }

    /**
     * The selection is left alone. If position equals selectedPosition, that row stays a title row
     * because getItemViewType tests the selection first.
     */
    public void setHighlightPosition(int position) {
        this.highlightPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // one extra row for the footer
        return items.size()+1;
    }

    /**
     * Checks run in order: the last position is always the footer, then a null entry, then chapter
     * and duration types taken from the item alone. Only the remaining rows can become title or
     * subtitle. With 5 items the count is 6, so position 5 is the footer; a DURATION item at
     * selectedPosition 2 still gets the duration type.
     */
    @Override
    public int getItemViewType(int position) {
        // getItemCount() - 1 equals items.size(), so the footer index is caught here before
        // items.get could be called with it.
        if (position == getItemCount() - 1) {
            return viewTypeFooter;
        }
        SectionLabel item = items.get(position);
        if (item == null) {
            return viewTypeFooter;
        } else if (RouteSortType.CHAPTER == item.getIndoorLocationType()) {
            return viewTypeChapterBreak;
        } else if (RouteSortType.DURATION == item.getIndoorLocationType()) {
            return viewTypeDuration;
        }
        // The selection wins over the highlight when both name the same row.
        if (position == selectedPosition) {
            return viewTypeTitle;
        } else if (position == highlightPosition) {
            return viewTypeSubtitle;
        }
        return viewTypeChapter;
    }

    /**
     * Dispatch is by holder class, not by view type. Each type code maps to one holder class in
     * onCreateViewHolder, so the branch taken follows the type chosen for the position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChapterViewHolder) {
            // The spinner is made visible again on every bind, because a recycled holder may still
            // have it hidden from its previous image.
            SectionLabel item = items.get(position);
            if (item == null) {
                return;
            }
            ((ChapterViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            ((ChapterViewHolder) holder).titleText.setText(item.getTitle());
            ((ChapterViewHolder) holder).positionText.setText(String.valueOf(item.getPositionOnSection()));

            // Both branches set alpha, because a holder faded while it sat above the selection can
            // be reused below it. For example, with selectedPosition 3, rows 0 to 2 show their
            // thumbnails at 40% opacity and the rest at full opacity. With no selection (-1), no
            // row is faded.
            if (holder.getAdapterPosition() < selectedPosition) {
                ((ChapterViewHolder)holder).thumbnail.setAlpha(0.4f);
            } else {
                ((ChapterViewHolder)holder).thumbnail.setAlpha(1.0f);
            }

            // Returning false from both callbacks leaves Glide to set the image or the error
            // drawable. The spinner is hidden in both callbacks.
            Glide.with(context)
                    .load(item.getImageThumbnailUrl(context,imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((ChapterViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((ChapterViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((ChapterViewHolder)holder).thumbnail);
        } else if (holder instanceof TitleViewHolder) {
            // The selected row shows the title and thumbnail, with no index and no fading.
            SectionLabel item = (SectionLabel)items.get(position);
            if (item == null) {
                return;
            }
            ((TitleViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            ((TitleViewHolder)holder).titleText.setText(item.getTitle());
            Glide.with(context)
                    .load(item.getImageThumbnailUrl(context,imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((TitleViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((TitleViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((TitleViewHolder)holder).thumbnail);
        } else if (holder instanceof ClickableTitleViewHolder) {
            // Guards against the footer index, which has no entry in items.
            if (position >= items.size()) {
                return;
            }
            // A SectionLabel is assigned to a TourLocation variable, so only TourLocation members
            // are used for this row.
            TourLocation item = (SectionLabel)items.get(position);
            if (item == null) {
                return;
            }
            ((ClickableTitleViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            ((ClickableTitleViewHolder) holder).titleText.setText(item.getTitle());
            Glide.with(context)
                    .load(item.getImageThumbnailUrl(context, imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((ClickableTitleViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((ClickableTitleViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((ClickableTitleViewHolder)holder).thumbnail);
        } else if (holder instanceof ChapterBreakViewHolder) {
            // Chapter-break rows load getImagePathSection rather than the thumbnail URL that the
            // other rows use.
            if (position >= items.size()) {
                return;
            }
            SectionLabel item = items.get(position);
            if (item == null) {
                return;
            }
            ((ChapterBreakViewHolder)holder).progressBar.setVisibility(View.VISIBLE);
            ((ChapterBreakViewHolder) holder).titleText.setText(item.getTitle());
            Glide.with(context)
                    .load(item.getImagePathSection(context,imageBaseUrl))
                    .placeholder(R.drawable.placeholder_car)
                    .error(R.drawable.placeholder_car)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            ((ChapterBreakViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            ((ChapterBreakViewHolder)holder).progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(((ChapterBreakViewHolder)holder).thumbnail);
        } else if (holder instanceof DurationViewHolder) {
            if (position >= items.size()) {
                return;
            }
            SectionLabel item = items.get(position);
            if (item == null) {
                return;
            }
            // The current marker shows when this duration row belongs to the section of the
            // current selection.
            if (currentSectionId.equals(item.getSectionId())) {
                ((DurationViewHolder)holder).currentSectionMarker.setVisibility(View.VISIBLE);
            } else {
                ((DurationViewHolder)holder).currentSectionMarker.setVisibility(View.GONE);
            }
            // The next marker shows when the entry after this row belongs to the current section;
            // the last list entry has nothing after it, so its marker is hidden. For example, with
            // currentSectionId "2", a duration row of section "1" followed by a row of section "2"
            // shows only its next marker.
            if (holder.getAdapterPosition()+1 < items.size()) {
                SectionLabel item2 = items.get(holder.getAdapterPosition()+1);
                if (item2 != null && currentSectionId.equals(item2.getSectionId())) {
                    ((DurationViewHolder) holder).nextSectionMarker.setVisibility(View.VISIBLE);
                } else {
                    ((DurationViewHolder) holder).nextSectionMarker.setVisibility(View.GONE);
                }
            } else {
                ((DurationViewHolder) holder).nextSectionMarker.setVisibility(View.GONE);
            }
            ((DurationViewHolder)holder).durationText.setText(SolleDorUtils.formatMinutesColonSeconds(item.getDuration()));
        } else if (holder instanceof FooterViewHolder) {
            // The footer reads the entry before it, so position 0 is skipped to keep position-1 a
            // valid index.
            if (position < 1 || position >= getItemCount()) {
                return;
            }
            SectionLabel item = items.get(position-1);
        }
    }

    /**
     * Each type code gets its own layout and holder, and every holder receives the same listener.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == viewTypeChapter) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_basic, parent, false);
            holder = new ChapterViewHolder(view, listener);

        } else if (viewType == viewTypeTitle) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_title, parent, false);
            holder = new TitleViewHolder(view, listener);

        } else if (viewType == viewTypeSubtitle) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_subtitle, parent, false);
            // The highlighted type uses ClickableTitleViewHolder.
            holder = new ClickableTitleViewHolder(view, listener);
        } else if (viewType == viewTypeDuration) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_duration, parent, false);
            holder = new DurationViewHolder(view, listener);
        } else if (viewType == viewTypeChapterBreak) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_break, parent, false);
            holder = new ChapterBreakViewHolder(view, listener);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_footer, parent, false);
            holder = new FooterViewHolder(view, listener);
        }
        return holder;
    }

    /**
     * onItemClick reports taps on whole rows; onItemButtonClick reports taps on the footer's
     * action view. Both receive the holder's adapter position at the moment of the tap.
     */
    public interface OnChapterClickListener {
        void onItemClick(View view, int position);
        void onItemButtonClick(View view, int position);
    }

    /**
     * Regular row: the whole item view is registered, so a tap anywhere reports its adapter
     * position. The index text comes from the indexText id.
     */
    public static class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatTextView positionText;
        TextView titleText;
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        View startIconView, endIconView;
        OnChapterClickListener listener;

        public ChapterViewHolder(View itemView, OnChapterClickListener listener) {
            super(itemView);
            this.listener = listener;
            titleText = itemView.findViewById(R.id.titleText);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
            startIconView = itemView.findViewById(R.id.startIconView);
            endIconView = itemView.findViewById(R.id.endIconView);
            positionText = itemView.findViewById(R.id.indexText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Holds the views of the selected row's layout. onClick forwards the view and the adapter
     * position.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        View startIconView, endIconView;
        OnChapterClickListener listener;

        public TitleViewHolder(View itemView, OnChapterClickListener listener) {
            super(itemView);
            this.listener = listener;
            titleText = itemView.findViewById(R.id.titleText);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
            startIconView = itemView.findViewById(R.id.startIconView);
            endIconView = itemView.findViewById(R.id.endIconView);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Used for the highlighted row; the whole item view is registered for taps.
     */
    public static class ClickableTitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        View startIconView, endIconView;
        OnChapterClickListener listener;

        public ClickableTitleViewHolder(View itemView, OnChapterClickListener listener) {
            super(itemView);
            this.listener = listener;
            titleText = itemView.findViewById(R.id.titleText);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
            startIconView = itemView.findViewById(R.id.startIconView);
            endIconView = itemView.findViewById(R.id.endIconView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Duration row: a tap anywhere on it reports its adapter position. onBindViewHolder toggles
     * its two section markers.
     */
    public static class DurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView durationText;
        View leadingView, trailingView, currentSectionMarker, nextSectionMarker;
        OnChapterClickListener listener;

        public DurationViewHolder(View itemView, OnChapterClickListener listener) {
            super(itemView);
            this.listener = listener;
            durationText = itemView.findViewById(2131363313);
            leadingView = itemView.findViewById(2131363498);
            trailingView = itemView.findViewById(2131363515);
            currentSectionMarker = itemView.findViewById(2131363499);
            nextSectionMarker = itemView.findViewById(2131363516);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            this.listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Chapter-break row: the whole item view is registered for taps.
     */
    public static class ChapterBreakViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        RoundedImageView thumbnail;
        ProgressBar progressBar;
        View startIconView, endIconView;
        OnChapterClickListener listener;

        public ChapterBreakViewHolder(View itemView, OnChapterClickListener listener) {
            super(itemView);
            this.listener = listener;
            titleText = itemView.findViewById(R.id.titleText);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            progressBar = itemView.findViewById(R.id.loadingSpinner);
            startIconView = itemView.findViewById(R.id.startIconView);
            endIconView = itemView.findViewById(R.id.endIconView);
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
    public static class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View buttonView, secondaryView;
        OnChapterClickListener listener;

        public FooterViewHolder(View itemView, OnChapterClickListener listener) {
            super(itemView);
            this.listener = listener;
            buttonView = itemView.findViewById(R.id.actionView);
            secondaryView = itemView.findViewById(R.id.endIconView);
            // getAdapterPosition is read at click time, so a recycled footer reports its current
            // position.
            buttonView.setOnClickListener(new View.OnClickListener() {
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
