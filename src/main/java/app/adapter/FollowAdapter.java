/*
 * Lists City2 entries with an avatar, name, tour-count line and a follow button whose text and
 * left icon reflect isFollowing. Tapping the button stores the row's adapter position in
 * selectedPosition and reports the city id, the current following state and that position to
 * FollowClickListener. updateSelectedFollowing then writes a new state into the model at the
 * stored position and redraws only that row. Taps on the avatar or name reach onCardClick through
 * the view holder. addFollows appends to the held list.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.City2;
import app.util.ImageLoader2;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowViewHolder> {
    private Context                  context;
    private List<City2> follows;
    private FollowViewHolder.FollowClickListener listener;
    /**
     * Stays -1 until the first follow tap; updateSelectedFollowing does nothing while the value is
     * outside the list's range.
     */
    private int selectedPosition = -1;

    public FollowAdapter(Context context, List<City2> follows, FollowViewHolder.FollowClickListener listener) {
        this.context = context;
        this.follows = follows;
        this.listener = listener;
    }

    public List<City2> getFollows() {
        return follows;
    }

    /**
     * Reports the state as it was bound before the tap (e.g. true while the city is followed). The
     * model itself is not changed here.
     */
    private void onFollowClick(FollowViewHolder holder, City2 follow, View v) {
        selectedPosition = holder.getAdapterPosition();
        listener.onFollowChanged(follow.getCityId(), follow.isFollowing(), selectedPosition);
    }

    @Override
    public void onBindViewHolder(final FollowViewHolder holder, int pos) {
        final City2 follow = follows.get(pos);
        if (follow == null) return;

        Drawable icon;
        // Both text and icon are set on every bind, so a recycled row never keeps the other
        // state's button.
        if (follow.isFollowing()) {
            holder.followButton.setText(2131951744);
            icon =  ContextCompat.getDrawable(context, 2131231035);
        }
        else {
            holder.followButton.setText(2131951743);
            icon =  ContextCompat.getDrawable(context, 2131231124);
        }
        // The icon goes in the left slot at its intrinsic size, and the top, right and bottom
        // slots are cleared.
        holder.followButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        ImageLoader2.loadImage(context, follow.getImageUrl(), holder.avatar);

        holder.nameText.setText(follow.getName());

        // A count of one takes the singular label and any other count the plural. The number always
        // comes first, e.g. 0 gives "0 " plus the plural label.
        String tourTitle;
        if (follow.getTotalTours() != 1) {
            tourTitle = String.format("%d %s", follow.getTotalTours(), context.getString(2131952750));
        }
        else {
            tourTitle = String.format("%d %s", follow.getTotalTours(), context.getString(2131952739));
        }
        holder.toursText.setText(tourTitle);

        // The lambda captures this bind's follow object, while the position is read from the
        // holder when the button is tapped.
        holder.followButton.setOnClickListener((v) -> onFollowClick(holder, follow, v));
    }

    @Override
    public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to parent; RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558670, parent, false);
        return new FollowViewHolder(view, listener);
    }


    /**
     * Appends into the same list object held since construction, so the caller's list grows too,
     * then redraws all rows.
     */
    public void addFollows(List<City2> follows) {
        this.follows.addAll(follows);
        notifyDataSetChanged();
    }

    /**
     * The range check covers the initial -1 and a list that shrank after the tap. For example,
     * selectedPosition 3 with only 2 items changes nothing.
     */
    public void updateSelectedFollowing(boolean following) {
        if (selectedPosition >= 0 && selectedPosition < follows.size()) {
            follows.get(selectedPosition).setFollowing(following);
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return follows.size();
    }

    public static class FollowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView          nameText;
        TextView          toursText;
        ImageView         avatar;
        TextView          followButton;

        FollowClickListener listener;

        public FollowViewHolder(View view, FollowClickListener listener) {
            super(view);

            this.listener = listener;

            avatar = view.findViewById(R.id.avatar);
            nameText = (TextView) view.findViewById(2131363239);
            toursText = (TextView) view.findViewById(2131362827);
            followButton = (TextView) view.findViewById(2131363329);

            // The follow button is not registered here; it gets its own listener in
            // onBindViewHolder.
            avatar.setOnClickListener(this);
            nameText.setOnClickListener(this);
            toursText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Dispatches by view id, and an id with no matching case makes no callback.
            switch (view.getId()) {
                case R.id.avatar:
                case R.id.follow_container:
                case 2131363239:
                    listener.onCardClick(view, getAdapterPosition());
                    break;
            }
        }

        public interface FollowClickListener {
            void onFollowChanged(String cityId, boolean isFollowing, int position);
            void onCardClick(View view, int pos);
        }
    }
}
