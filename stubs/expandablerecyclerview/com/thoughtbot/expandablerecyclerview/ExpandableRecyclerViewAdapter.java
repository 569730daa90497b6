// Stands in for com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter (expandable
// RecyclerView library, on androidx RecyclerView): shows each group as a row followed, while it is
// expanded, by one row per child item. Rows are worked out from getGroups() and the set of expanded
// groups on every call, so a group list changed in place needs only notifyDataSetChanged().
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {

    private static final int CHILD = 1;
    private static final int GROUP = 2;

    private final List<ExpandableGroup> groups;
    private final Set<ExpandableGroup> expandedGroups = Collections.newSetFromMap(new IdentityHashMap<ExpandableGroup, Boolean>());
    private OnGroupClickListener groupClickListener;

    @SuppressWarnings("unchecked")
    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = (List<ExpandableGroup>) groups;
    }

    public List<ExpandableGroup> getGroups() {
        return groups;
    }

    /** An extra listener told of every group click, besides the expanding and collapsing. */
    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.groupClickListener = listener;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    /** Expands the clicked group if it is collapsed, else collapses it; returns true when it is now expanded. */
    @Override
    public boolean onGroupClick(int flatPos) {
        if (groupClickListener != null) {
            groupClickListener.onGroupClick(flatPos);
        }
        int[] at = locate(flatPos);
        if (at == null || at[1] != -1) {
            return false;
        }
        ExpandableGroup group = groups.get(at[0]);
        int children = group.getItemCount();
        if (expandedGroups.remove(group)) {
            notifyItemChanged(flatPos);
            notifyItemRangeRemoved(flatPos + 1, children);
            return false;
        }
        expandedGroups.add(group);
        notifyItemChanged(flatPos);
        notifyItemRangeInserted(flatPos + 1, children);
        return true;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ExpandableGroup group : groups) {
            count += 1 + (expandedGroups.contains(group) ? group.getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        return at != null && at[1] == -1 ? GROUP : CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at == null) {
            return;
        }
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] == -1) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (expandedGroups.contains(group)) {
                groupHolder.expand();
            } else {
                groupHolder.collapse();
            }
        } else {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
        }
    }

    /** Returns {group index, child index} of a flat row, child index -1 for the group's own row. */
    private int[] locate(int flatPos) {
        int row = 0;
        for (int g = 0; g < groups.size(); g++) {
            ExpandableGroup group = groups.get(g);
            if (row == flatPos) {
                return new int[]{g, -1};
            }
            row++;
            if (expandedGroups.contains(group)) {
                int children = group.getItemCount();
                if (flatPos < row + children) {
                    return new int[]{g, flatPos - row};
                }
                row += children;
            }
        }
        return null;
    }
}
