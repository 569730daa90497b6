package callbacks;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Base of the app's expandable lists: groups with their child rows, expanded and collapsed by a
 * tap on the group row. The groups may be replaced in place (getGroups()); after that,
 * rebuildFlattenedItems and a data-set change show the new rows.
 */
public abstract class BaseResponse<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends ExpandableRecyclerViewAdapter<GVH, CVH> {

    public BaseResponse(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    /**
     * The rows are worked out from the current groups on every call, so nothing cached needs
     * redoing; a subclass that caches rows per group redoes them here.
     */
    protected void rebuildFlattenedItems() {
    }
}
