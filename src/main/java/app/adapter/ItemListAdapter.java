/*
 * Shows a fixed list of items, each bound into a row holding an icon, a title and a description.
 * Subclasses pass their own row layout through the protected constructor. Any layout used must
 * hold views with the ids item_icon, item_title and item_description, which the view holder finds
 * once per row and onBindViewHolder fills on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.ListItem;

/**
 * The fixed rows of the map-maker checklist: an icon, a title and a description each.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
    private final Context context;
    private final List<ListItem> items;
    @LayoutRes
    private final int rowLayout;

    public ItemListAdapter(Context context, List<ListItem> items) {
        this(context, items, R.layout.item_list_row);
    }

    protected ItemListAdapter(Context context, List<ListItem> items, @LayoutRes int rowLayout) {
        this.context = context;
        this.items = items;
        this.rowLayout = rowLayout;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates from the stored context rather than the parent's, so rows take that context's
        // theme.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        ListItem item = items.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView description;

        ItemViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null when rowLayout lacks one of these ids, and the first bind
            // then fails on that field.
            icon = itemView.findViewById(R.id.item_icon);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
        }
    }
}
