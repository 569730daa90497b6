/*
 * Feeds an expandable list of download groups. Each DownloadGroup becomes a GroupHeaderViewHolder
 * header, and each of its DownloadItems becomes a DownloadViewHolder row. The groupClickEnabled
 * flag controls two things. It sets whether headers created later show their arrow, and it sets
 * whether tapping a header expands or collapses the group. replaceGroups changes the groups list
 * in place, so the list handed to the constructor must be mutable.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callbacks.BaseResponse;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.DownloadGroup;
import me.solledor.android.model.DownloadItem;

public class TourGroupAdapter extends BaseResponse<GroupHeaderViewHolder, DownloadViewHolder> {

    private boolean groupClickEnabled = true;

    public TourGroupAdapter(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    /**
     * Clears and refills the existing list instead of swapping it, then rebuilds the flattened
     * rows before notifying so the row count matches the new groups.
     */
    public void replaceGroups(List<DownloadGroup> groups){
        getGroups().clear();
        getGroups().addAll(groups);
        rebuildFlattenedItems();
        notifyDataSetChanged();
    }

    @Override
    public void onBindChildViewHolder(DownloadViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // Every group given to this adapter must be a DownloadGroup whose items are DownloadItems,
        // or these casts throw.
        DownloadGroup stepGroup = (DownloadGroup) group;
        holder.bind((DownloadItem) stepGroup.getItems().get(childIndex));
    }

    @Override
    public void onBindGroupViewHolder(GroupHeaderViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.bindGroup(group);
    }

    @Override
    public DownloadViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tour_download_row, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public GroupHeaderViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feature_download_row, parent, false);
        // The arrow's visibility comes from the flag at creation time, so headers already created
        // keep their current arrow.
        return new GroupHeaderViewHolder(view, groupClickEnabled);
    }

    /**
     * Click handling follows the new value at once through onGroupClick. Header arrows change only
     * for holders created afterwards.
     */
    public void setGroupClickable(boolean clickable){
        groupClickEnabled = clickable;
        rebuildFlattenedItems();
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        // When group clicks are disabled the click is consumed without expanding or collapsing
        return !groupClickEnabled || super.onGroupClick(flatPos);
    }
}
