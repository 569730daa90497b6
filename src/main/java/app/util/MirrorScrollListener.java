/*
 * Forwards each scroll step of the RecyclerView it is attached to onto a second RecyclerView,
 * moving it by the same pixel offsets so both lists stay in step.
 */
package app.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MirrorScrollListener extends RecyclerView.OnScrollListener {


    private RecyclerView mirrorView;


    public MirrorScrollListener(RecyclerView mirrorView) {
        this.mirrorView = mirrorView;
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The casts throw ClassCastException for a non-linear layout manager; a missing one only
        // skips this step.
        LinearLayoutManager llmOriginal = (LinearLayoutManager) recyclerView.getLayoutManager();
        LinearLayoutManager llmMirror = (LinearLayoutManager) mirrorView.getLayoutManager();

        if (llmOriginal == null || llmMirror == null) {
            return;
        }
        // Scroll the mirror view by the same amount
        mirrorView.scrollBy(dx, dy);
    }
}
