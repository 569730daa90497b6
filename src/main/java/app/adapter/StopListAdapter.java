/*
 * Lists tour stops, each row showing a 1-based number, the title, the distance to the user and a
 * thumbnail. Each row has two tap targets that report the row's position to OnStopActionListener,
 * one to open the stop and one to toggle it; what toggling does is up to the listener. Positions
 * are read when the tap happens, not captured at bind time.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.TourLocation;
import app.util.SolleDorUtils;

public class StopListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TourLocation> stops;
    private Context context;
    private OnStopActionListener listener;

    public StopListAdapter(Context context, List<TourLocation> items, OnStopActionListener actionListener) {
        this.context = context;
        this.stops = items;
        this.listener = actionListener;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof StopViewHolder) {

            TourLocation item = stops.get(holder.getAdapterPosition());
            if (item == null) {
                return;
            }

            ((StopViewHolder) holder).openView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the row is
                    // being removed when tapped; the listener receives it as is.
                    listener.onStopOpen(holder.getAdapterPosition());
                }
            });

            ((StopViewHolder) holder).actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onStopToggle(holder.getAdapterPosition());
                }
            });

            ((StopViewHolder) holder).titleView.setText(item.getTitle());
            ((StopViewHolder) holder).indexView.setText(String.valueOf(item.getIndex() + 1));
            ((StopViewHolder) holder).distanceView.setText(SolleDorUtils.formatDistance(item.getDistanceToUser()).replace(" ", "") + " " + context.getString(2131951706));

            // The first image's thumbnail wins over imageUrl. When neither is present no load is
            // started, so a recycled row keeps the previous row's image.
            if (item.getImages() != null && !item.getImages().isEmpty()) {
                Glide.with(context).load(item.getImages().get(0).getThumbUrl()).placeholder(2131231269).error(2131231268).into(((StopViewHolder) holder).imageView);
            } else if (!TextUtils.isEmpty(item.getImageUrl())) {
                Glide.with(context).load(item.getImageUrl()).placeholder(2131231269).error(2131231268).into(((StopViewHolder) holder).imageView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131558664, parent, false);
        return new StopViewHolder(v);
    }

    public interface OnStopActionListener {
        void onStopToggle(int adapterPosition);

        void onStopOpen(int adapterPosition);
    }

    /**
     * Caches the row's views once; the click listeners are set in bind, not here.
     */
    public static class StopViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView indexView, titleView, distanceView;
        AppCompatImageView imageView;
        View actionView, openView;

        public StopViewHolder(View view) {
            super(view);
            indexView = (AppCompatTextView) view.findViewById(R.id.item_index);
            titleView = (AppCompatTextView) view.findViewById(R.id.item_title);
            distanceView = (AppCompatTextView) view.findViewById(R.id.item_distance);
            imageView = (AppCompatImageView) view.findViewById(R.id.item_image);
            openView = view.findViewById(R.id.stop_action);
            actionView = view.findViewById(R.id.stop_button);
        }
    }

}
