/*
 * Binds the header row of an expandable download group: its title, its icon, and how many of its
 * items are fully downloaded. bindGroup counts every item whose progress is 100. If all items are
 * done, it shows the complete badge. Otherwise it shows the pending badge and fills the progress
 * bar. The expandable list library calls expand and collapse, which only swap the arrow icon.
 */
package app.adapter;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import me.solledor.android.R;
import me.solledor.android.model.DownloadGroup;
import me.solledor.android.model.DownloadItem;

public class GroupHeaderViewHolder extends GroupViewHolder {

    AppCompatTextView titleText, completeText, pendingText;
    ProgressBar progressBar;
    AppCompatImageView iconImage, arrowImage;
    View completeBadge, pendingBadge;

    /**
     * groupArrowEnabled is fixed when the holder is created. INVISIBLE hides the arrow but keeps
     * its space in the layout.
     */
    public GroupHeaderViewHolder(View itemView, boolean groupArrowEnabled) {
        super(itemView);

        titleText = itemView.findViewById(R.id.text_title);
        completeText = itemView.findViewById(R.id.text_complete);
        progressBar = itemView.findViewById(R.id.progress_tour_item);
        iconImage = itemView.findViewById(R.id.image_icon);
        arrowImage = itemView.findViewById(R.id.image_arrow);
        pendingText = itemView.findViewById(R.id.text_pending);
        completeBadge = itemView.findViewById(R.id.badge_complete);
        pendingBadge = itemView.findViewById(R.id.badge_pending);

        if (groupArrowEnabled) {
            arrowImage.setVisibility(View.VISIBLE);
        } else {
            arrowImage.setVisibility(View.INVISIBLE);
        }

    }

    private void showArrowCollapsed(){
        arrowImage.setImageResource(R.drawable.ic_arrow_right_gray_24px);
    }

    private void showArrowExpanded(){
        arrowImage.setImageResource(R.drawable.ic_arrow_down_gray_24px);
    }

    /**
     * Groups that are not DownloadGroup are left unbound. Every item in a DownloadGroup must be a
     * DownloadItem, or the cast below throws.
     */
    public void bindGroup(ExpandableGroup group){
        if (group instanceof DownloadGroup){
            titleText.setText(group.getTitle());
            iconImage.setImageResource(((DownloadGroup) group).getIconResId());

            int complete = 0;
            for (int i = 0; i < group.getItems().size(); i++) {
                DownloadItem item = (DownloadItem) group.getItems().get(i);
                if (item.getDownloadProgressValue() == 100) {
                    complete++;
                }
            }

            // The bar counts items, not percent. With 3 items and 2 complete, max is 3 and
            // progress is 2.
            progressBar.setMax(group.getItems().size());

            // An empty group has complete equal to 0, so it takes the pending branch and shows a
            // fraction of 0 and 0 rather than the complete badge.
            if (complete == 0 || complete != group.getItems().size()) {
                progressBar.setProgress(complete);
                pendingText.setText(String.format(pendingText.getContext().getString(R.string.progress_fraction_format), complete, group.getItems().size()));
                completeBadge.setVisibility(View.GONE);
                pendingBadge.setVisibility(View.VISIBLE);
            } else {
                // Reached only when every item, and at least one, is at 100. For example, 3 of 3
                // shows the complete badge with 3 and 3 in the complete format.
                completeText.setText(String.format(completeText.getContext().getString(R.string.complete_fraction_format), complete, group.getItems().size()));
                completeBadge.setVisibility(View.VISIBLE);
                pendingBadge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void collapse() {
        showArrowCollapsed();
    }

    @Override
    public void expand() {
        showArrowExpanded();
    }
}
