package app.adapter;

import android.content.Context;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.ListItem;

/**
 * The fixed entries of the map-maker explore tab, drawn as cards with the same icon, title and
 * description as the checklist rows.
 */
public class ExploreAdapter extends ItemListAdapter {

    public ExploreAdapter(Context context, List<ListItem> items) {
        super(context, items, R.layout.item_explore_card);
    }
}
