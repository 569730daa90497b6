/*
 * Binds one child row of an expandable list to a download item, showing its title and either a
 * progress ring or a finished state. bind sets both from the item, and updateProgress can also be
 * called alone to refresh a row as the download advances.
 */
package app.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

import me.solledor.android.R;
import me.solledor.android.model.DownloadItem;

public class DownloadViewHolder extends ChildViewHolder {

    AppCompatTextView titleView;
    CircularProgressIndicator progressView;
    AppCompatImageView statusIcon;
    View doneView;

    public DownloadViewHolder(View itemView) {
        super(itemView);
        titleView = (AppCompatTextView) itemView.findViewById(2131363452);
        progressView = (CircularProgressIndicator) itemView.findViewById(R.id.download_progress);
        statusIcon = (AppCompatImageView) itemView.findViewById(R.id.item_icon);
        doneView = itemView.findViewById(R.id.done_view);
    }

    public void bind(DownloadItem item) {
        setTitle(item.getTitle());
        updateProgress(item.getDownloadProgressValue());
    }

    public void updateProgress(int progress) {
        // Only exactly 100 counts as finished: 99 shows the ring at 99, and any value other than
        // 100 also stays in the ring branch.
        if (progress == 100) {
            doneView.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        } else {
            progressView.setProgress(progress);
            doneView.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
