/*
 * Shows Guide profiles in the same card layout and with the same view ids as GuideAdapter, but the
 * avatar is a local drawable chosen by the profile's type rather than a downloaded image. Each
 * bind fills the name, bio, route count and label, new-route count and a follow button whose text,
 * color, background and icon all follow isFollowing. The view holder sends taps on the follow
 * button to onFollowClick and taps on every other card view to onCardClick, passing the row's
 * current adapter position. Follow state is only read; nothing in this adapter writes it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Guide;
import app.util.FadeInImageListener;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
    private Context                   context;
    /**
     * Package-private and held by reference to the caller's list; binding and getItemCount read it
     * directly.
     */
    List<Guide> profiles;
    private ProfileViewHolder.ProfileClickListener listener;
    private DisplayImageOptions displayOptions;
    private ImageLoadingListener loadingListener = new FadeInImageListener();

    public ProfileAdapter(Context context, List<Guide> profiles, ProfileViewHolder.ProfileClickListener listener) {
        this.context = context;
        this.profiles = profiles;
        this.listener = listener;

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(2131231269)
                .showImageForEmptyUri(2131231268)
                .showImageOnFail(2131231268)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public void onBindViewHolder(final ProfileViewHolder holder, int pos) {
        final Guide profile = profiles.get(pos);
        // Null entries are skipped, and the recycled row's earlier content stays in place.
        if (profile == null) return;

        // Avatar image depends on the profile type; type 1 and unknown types use the default one
        int avatarRes;
        // Each listed case assigns one drawable id and breaks, and default covers every other
        // value, so avatarRes is always set before it is used.
        switch(profile.getType()) {
            case 0:
                avatarRes = 2131231143;
                break;
            case 2:
                avatarRes = 2131231260;
                break;
            case 3:
                avatarRes = 2131230997;
                break;
            case 4:
                avatarRes = 2131231360;
                break;
            case 5:
                avatarRes = 2131231239;
                break;
            case 6:
                avatarRes = 2131231236;
                break;
            case 7:
                avatarRes = 2131231125;
                break;
            case 8:
                avatarRes = 2131231293;
                break;
            case 9:
                avatarRes = 2131231266;
                break;
            default:
                avatarRes = 2131231095;
                break;
        }

        // Set from a resource on every bind, replacing whatever avatar the recycled view last
        // showed.
        holder.avatarView.setImageResource(avatarRes);
        holder.nameText.setText(profile.getName());
        holder.bioText.setText(profile.getBio());
        holder.routesCountText.setText(String.valueOf(profile.getRouteNumber()));
        // Same rule as GuideAdapter: 0 or 1 routes show "Route", and 2 or more show "Routes".
        holder.routesLabel.setText(profile.getRouteNumber() > 1 ? "Routes" : "Route");
        // For example, a getRouteNew of 0 shows "0 new".
        holder.newText.setText(profile.getRouteNew() + " new");

        boolean isFollow = profile.isFollowing();

        // One flag feeds all four attributes, so the button is fully restyled on each bind and a
        // recycled row never mixes states.
        int messageId  = isFollow ? 2131951744 : 2131951743;
        int textColor  = isFollow ? 2131099797 : 2131099796;
        int background = isFollow ? 2131230859 : 2131230858;
        int icon       = isFollow ? 2131231165 : 2131231164;

        holder.followButton.setText(messageId);
        // The color id is resolved to a color value first, because setTextColor takes a color, not
        // an id.
        holder.followButton.setTextColor(ContextCompat.getColor(context, textColor));
        holder.followButton.setBackgroundResource(background);
        holder.followButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This is the same layout resource as GuideAdapter's, so the view ids the holder looks up
        // must exist in it.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558652, parent, false);
        return new ProfileViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatarView;
        TextView nameText;
        TextView bioText;
        TextView routesCountText;
        TextView routesLabel;
        TextView newText;
        TextView followButton;

        ProfileClickListener listener;

        /**
         * The holder keeps the adapter's listener, and all seven views below use this holder as
         * their click handler.
         */
        public ProfileViewHolder(View view, ProfileClickListener listener) {
            super(view);
            this.listener = listener;

            avatarView        = (ImageView) view.findViewById(R.id.avatar);
            nameText          = (TextView) view.findViewById(2131362803);
            bioText           = (TextView) view.findViewById(R.id.bio_text);
            routesCountText   = (TextView) view.findViewById(R.id.routes_count_text);
            routesLabel       = (TextView) view.findViewById(R.id.routes_label);
            newText           = (TextView) view.findViewById(R.id.new_text);
            followButton      = (TextView) view.findViewById(2131362016);

            avatarView.setOnClickListener(this);
            followButton.setOnClickListener(this);
            nameText.setOnClickListener(this);

            bioText.setOnClickListener(this);
            routesCountText.setOnClickListener(this);
            routesLabel.setOnClickListener(this);
            newText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The follow button's id goes to onFollowClick, and the six card view ids go to
            // onCardClick.
            switch (view.getId()) {
                case 2131362016:
                    listener.onFollowClick(view, getAdapterPosition());
                    break;
                case R.id.avatar:
                case 2131362803:
                case R.id.bio_text:
                case R.id.new_text:
                case R.id.routes_count_text:
                case R.id.routes_label:
                    listener.onCardClick(view, getAdapterPosition());
                    break;
            }
        }

        /**
         * Both callbacks receive the tapped view and the adapter position read at tap time.
         */
        public interface ProfileClickListener {
            void onFollowClick(View v, int pos);
            void onCardClick(View v, int pos);
        }
    }
}
