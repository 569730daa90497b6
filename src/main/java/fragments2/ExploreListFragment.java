/*
 * Shows a fixed list of six explore entries, each with an icon, a label and a description, drawn
 * by ExploreAdapter. The data is built locally from string and drawable resources. loadData and
 * bindData are empty, so presenter responses never change this list.
 */
package fragments2;

import app.adapter.ExploreAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.ListItem;

public class ExploreListFragment extends BaseFragment{

    /**
     * Order here is the on-screen order. getString needs an attached fragment, so this is called
     * from onCreateView.
     */
    private List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(R.drawable.ic_finder, getString(R.string.label_find_a_link), getString(R.string.desc_find_a_link)));
        items.add(new ListItem(R.drawable.ic_newspaper, getString(R.string.label_the_makers_news), getString(R.string.desc_the_makers_news)));
        items.add(new ListItem(R.drawable.ic_chat, getString(R.string.label_meet_other_mapmakers), getString(R.string.desc_meet_other_mapmakers)));
        items.add(new ListItem(R.drawable.ic_ledger, getString(R.string.label_audio_faq), getString(R.string.desc_audio_faq)));
        items.add(new ListItem(R.drawable.ic_book1, getString(R.string.label_new_students_learning_resources), getString(R.string.desc_new_students_learning_resources)));
        items.add(new ListItem(R.drawable.ic_book2, getString(R.string.label_mapmakers_learning_resources), getString(R.string.desc_mapmakers_learning_resources)));

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.explore_list);
        // The adapter gets a new list on each view creation, so recreating the view rebuilds the
        // entries from resources.
        recyclerView.setAdapter(new ExploreAdapter(requireContext(), buildItems()));

        setNeedsRefresh(true);
        return view;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void bindData(Object entity) {

    }
}
