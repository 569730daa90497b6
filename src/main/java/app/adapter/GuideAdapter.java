/*
 * Binds UserProfile2 guides into cards showing avatar, full name, bio, route count with its label,
 * a count of new routes and a follow button styled by isFollowing. Avatars load through the
 * Universal Image Loader singleton, using options built once in the constructor and one shared
 * FadeInImageListener. Every view registered in a card goes to a single onClick in the view
 * holder. That method sends the follow button to onFollowClick and the other views to onCardClick,
 * both with the row's current adapter position. Follow state is only read here; nothing in this
 * adapter writes it.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.UserProfile2;
import app.util.FadeInImageListener;

public class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.GuideViewHolder> {
    private Context                   context;
   List<UserProfile2> guides;
    private GuideViewHolder.GuideClickListener listener;
    /**
     * Built once and reused for every avatar: an image while loading, a fallback for an empty URI
     * or a failed load, memory and disk caching, and EXIF orientation handling.
     */
    private DisplayImageOptions displayOptions;
    /**
     * A single listener instance is shared by all rows.
     */
    private ImageLoadingListener loadingListener = new FadeInImageListener();

    public GuideAdapter(Context context, List<UserProfile2> guides, GuideViewHolder.GuideClickListener listener) {
        this.context = context;
        this.guides = guides;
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
    public void onBindViewHolder(final GuideViewHolder holder, int pos) {
        final UserProfile2 guide = guides.get(pos);
        // A null entry is skipped, and the recycled row keeps its previous content.
        if (guide == null) return;

        // Loads asynchronously into the avatar view; until then, or when the URL is empty or the
        // load fails, the option images are shown.
        ImageLoader.getInstance().displayImage(guide.getAvatarUrl(), holder.avatarView, displayOptions,
                this.loadingListener);

        // The first and last names are joined by one space.
        holder.nameText.setText(guide.getName()+" "+guide.getLastName());

        holder.bioText.setText(guide.getBio());

        holder.routesCountText.setText(String.valueOf(guide.getRouteNumber()));
        // Plural is used only above one: a count of 0 or 1 shows "Route", and 2 shows "Routes".
        holder.routesLabel.setText(guide.getRouteNumber() > 1 ? "Routes" : "Route");
        // The number gets " new" appended, e.g. 3 gives "3 new".
        holder.newText.setText(guide.getRouteNew() + " new");

        boolean isFollow = guide.isFollowing();

        // One flag chooses all four button attributes, so text, color, background and icon always
        // match the same state. All four are set on every bind, so a recycled row keeps no old
        // styling.
        int messageId  = isFollow ? 2131951744 : 2131951743;
        int textColor  = isFollow ? 2131099797 : 2131099796;
        int background = isFollow ? 2131230859 : 2131230858;
        int icon       = isFollow ? 2131231165 : 2131231164;

        holder.followButton.setText(messageId);
        // ContextCompat resolves the color resource id to a color value, which setTextColor needs
        // in place of an id.
        holder.followButton.setTextColor(ContextCompat.getColor(context, textColor));
        holder.followButton.setBackgroundResource(background);
        // The int overload takes a drawable resource id for the left slot, and 0 leaves the other
        // three slots empty.
        holder.followButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    public GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558652, parent, false);
        return new GuideViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return guides.size();
    }

    public static class GuideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatarView;
        TextView nameText;
        TextView bioText;
        TextView routesCountText;
        TextView routesLabel;
        TextView newText;
        TextView followButton;

        GuideClickListener listener;

        public GuideViewHolder(View view, GuideClickListener listener) {
            super(view);
            this.listener = listener;

            avatarView        = (ImageView) view.findViewById(R.id.avatar);
            nameText          = (TextView) view.findViewById(2131362803);
            bioText           = (TextView) view.findViewById(R.id.bio_text);
            routesCountText   = (TextView) view.findViewById(R.id.routes_count_text);
            routesLabel       = (TextView) view.findViewById(R.id.routes_label);
            newText           = (TextView) view.findViewById(R.id.new_text);
            followButton      = (TextView) view.findViewById(2131362016);

            // All seven views share this holder as their click handler.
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
            // The follow button's id is handled apart from the six card view ids, which all lead
            // to the same callback.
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
         * Both callbacks get the tapped view and the adapter position read at tap time.
         */
        public interface GuideClickListener {
            void onFollowClick(View v, int pos);
            void onCardClick(View v, int pos);
        }
    }
}
