/*
 * Shows the current route's comments and replies in a list whose final row is a header with the
 * comment prompt, an empty-state view and a load-more link. loadComments hands the route id to the
 * CommentHandler2 presenter created in onAttach, and results come back through bindData and
 * loadData; loadData redraws the adapter, which keeps the list returned by the session's
 * getCommentList. Posting goes through openCommentScreen, which needs a logged-in session, and a
 * RESULT_OK from that screen triggers a reload. A connectivity receiver, registered in onResume
 * and removed in onPause, reloads when the network returns while the fragment is visible.
 */
package app.route;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.handler.CommentHandler2;
import app.util.FadeInImageListener;
import app.util.SolleDorUtils;

import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.CommentActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.Comment;
import me.solledor.android.model.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TourCommentsFragment extends BaseFragment {
    private static final String TAG = "SolleDor." + TourCommentsFragment.class.getSimpleName();
    private DisplayImageOptions imageOptions2;
    private AppBaseActivity activity;
    private RecyclerView commentsList;
    private CommentAdapter commentAdapter;
    private View loadingView;
    private View loadingIndicator;
    private String parentId = null;
    /**
     * Launches the comment screen; only a RESULT_OK result reloads, so a cancelled post leaves the
     * list as it is.
     */
    ActivityResultLauncher<Intent> commentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        loadComments();
                    }
                }
            });

    /**
     * Reacts to connectivity broadcasts. The added, visible and user-visible checks keep a hidden
     * or detached fragment from sending requests or touching its views, and any exception from the
     * reload is printed rather than thrown out of onReceive.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when there is no active network, hence the null
            // check before isConnected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (isConnected && isAdded() && isVisible()&& getUserVisibleHint()) {
                try {
                    loadComments();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public TourCommentsFragment() {

    }

    public static TourCommentsFragment newInstance() {
        return new TourCommentsFragment();
    }

    /**
     * Asks the presenter for the current route's comments with request code 114 and the route id
     * under "id". It does nothing when the route has no id or the device is offline, so the
     * loading overlay only appears when a request goes out. It shows loadingView, so it must not
     * run before onCreateView has found that view.
     */
    private void loadComments() {
        if(TextUtils.isEmpty(getSession().getCurrentRoute().getId())){
            return;
        }
        if(!SolleDorUtils.isNetworkConnected(requireContext())){
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        Bundle data = new Bundle();
        data.putString("id",getSession().getCurrentRoute().getId());
        presenter.deliver(114, data);
    }

    /**
     * Called when data is ready: hides the loading overlay and redraws the list from whatever the
     * adapter's comment list now holds.
     */
    @Override
    public void loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:");
        loadingView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Handles a presenter result by type. An ErrorResponse shows its message in a dialog and does
     * not reload. A BaseResponse shows its result message, or the success message when that is
     * null or empty, and then reloads. An Integer only reloads. Any other result just hides the
     * loading overlay.
     */
    @Override
    public void bindData(Object result) {
        loadingView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        String responseMessage;
        if (result instanceof ErrorResponse) {
            responseMessage = ((ErrorResponse) result).getErrorMessage();
            Timber.tag(TAG).e(responseMessage);
            // Show error message
            SolleDorUtils.showSimpleDialog(activity, null, null, responseMessage, getString(R.string.ok_label), null, null, -10000);
        } else if (result instanceof BaseResponse) {
            BaseResponse response = (BaseResponse) result;
            responseMessage = response.getResultMessage();
            // Example: result message "" and success message "Saved" shows "Saved"; when both are
            // empty no dialog appears, but the reload below still runs.
            if (responseMessage == null || responseMessage.length() == 0) responseMessage = response.getSuccessMessage();
            if (responseMessage != null && responseMessage.length() > 0) {
                SolleDorUtils.showSimpleDialog(activity, null, null, responseMessage, getString(R.string.ok_label), null, null, -10000);
            }
            // Reload comments
            loadComments();
        } else if (result instanceof Integer) {
            loadComments();
        }
    }

    /**
     * Opens the comment editor with parentId, which is null for a top-level comment and a comment
     * id for a reply. A guest is sent to sign-up instead and nothing is posted.
     */
    private void openCommentScreen() {
        if (getSession().isLoggedIn()) {
            Intent intent = new Intent(context, CommentActivity.class);
            intent.putExtra("parent_id", parentId);
            commentLauncher.launch(intent);
        } else {
            SolleDorUtils.startSignUpForResult(activity, 3, 10016);
        }
    }

    /**
     * Handles the older result path: only requestCode 1001 together with resultCode 1001 posts. It
     * logs the "Post Comment" event, shows the loading overlay and asks the presenter, with
     * request code 115, to post the returned "body" under the current route id and parentId.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 && resultCode == 1001) {
            Timber.tag(TAG).d("Comment", "posting comment...");
            JSONObject properties = new JSONObject();
            // JSONObject.put only throws for a null key or a non-finite number, which a fixed
            // string pair cannot cause, so the catch is left empty.
            try {
                properties.put("Screen", "Tour Detail Screen");
            } catch (JSONException e) {
            }
            Amplitude.getInstance().logEvent("Post Comment", properties);
            loadingView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            Bundle data2 = new Bundle();
            data2.putString("id", getSession().getCurrentRoute().getId());
            data2.putString("parent_id", parentId);
            data2.putString("body", data.getStringExtra("body"));
            presenter.deliver(115, data2);
        }
    }

    /**
     * Sets up state before any view exists; the host must be an AppBaseActivity or the cast
     * throws. The adapter constructor empties the list from getCommentList, so attaching always
     * starts from an empty list.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppBaseActivity) context;
        presenter = new CommentHandler2(this, getSession());
        commentAdapter = new CommentAdapter(activity, getSession().getCommentList());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Image options show the blank drawable while loading, for an empty URI and on failure,
        // cache both in memory and on disk, and follow EXIF orientation.
        imageOptions2 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.solledor_blank)
                .showImageForEmptyUri(R.drawable.solledor_blank)
                .showImageOnFail(R.drawable.solledor_blank)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments_tab, container, false);
        commentsList = view.findViewById(R.id.comments_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        commentsList.setLayoutManager(llm);
        commentsList.setAdapter(commentAdapter);
        // Nested scrolling is turned off, so the list does not take part in nested scrolls with a
        // parent.
        commentsList.setNestedScrollingEnabled(false);
        loadingView = view.findViewById(R.id.loading_screen);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        // Runs only after the loading views are found, since loadComments makes them visible.
        loadComments();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver lives only while the fragment is resumed; onPause removes it again.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static displayedUris collection of FadeInImageListener when this fragment is
        // destroyed.
        FadeInImageListener.displayedUris.clear();
    }

    @Override
    public void onPause() {
        Timber.tag(TAG).d("[onPause]:");
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught.
            activity.unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Holds the views of one top-level comment row from item_comment; the four line views are
     * thread connectors that onBindViewHolder shows or hides.
     */
    private final class CommentViewHolder extends RecyclerView.ViewHolder {
        public View leftLineTop;
        public View leftLineBottom;
        public View rightLineTop;
        public View rightLineBottom;
        public ImageView avatarView;
        public TextView nameView;
        public TextView bodyView;
        public TextView dateView;
        public TextView replyClickView;
        public Button repliesButton;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.comment_user_avatar);
            nameView = itemView.findViewById(R.id.comment_user);
            bodyView = itemView.findViewById(R.id.comment_body);
            dateView = itemView.findViewById(R.id.comment_date);
            replyClickView = itemView.findViewById(R.id.comment_reply);
            repliesButton = itemView.findViewById(R.id.comment_replies_count);
            leftLineTop = itemView.findViewById(R.id.comment_line_left_top);
            leftLineBottom = itemView.findViewById(R.id.comment_line_left_bottom);
            rightLineTop = itemView.findViewById(R.id.comment_line_right_top);
            rightLineBottom = itemView.findViewById(R.id.comment_line_right_bottom);
        }
    }

    /**
     * Same fields as CommentViewHolder, bound by the same view ids inside the item_reply layout.
     */
    private final class ReplyViewHolder extends RecyclerView.ViewHolder {
        public View leftLineTop;
        public View leftLineBottom;
        public View rightLineTop;
        public View rightLineBottom;
        public ImageView avatarView;
        public TextView nameView;
        public TextView bodyView;
        public TextView dateView;
        public TextView replyClickView;
        public Button repliesButton;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.comment_user_avatar);
            bodyView = itemView.findViewById(R.id.comment_body);
            dateView = itemView.findViewById(R.id.comment_date);
            replyClickView = itemView.findViewById(R.id.comment_reply);
            repliesButton = itemView.findViewById(R.id.comment_replies_count);
            nameView = itemView.findViewById(R.id.comment_user);
            leftLineTop = itemView.findViewById(R.id.comment_line_left_top);
            leftLineBottom = itemView.findViewById(R.id.comment_line_left_bottom);
            rightLineTop = itemView.findViewById(R.id.comment_line_right_top);
            rightLineBottom = itemView.findViewById(R.id.comment_line_right_bottom);
        }
    }

    /**
     * Views of the header row: the comment prompt, the load-more link and the empty-state view.
     */
    private final class CommentHeaderHolder extends RecyclerView.ViewHolder {
        public TextView commentPrompt;
        public TextView loadMoreView;
        public View emptyView;

        public CommentHeaderHolder(@NonNull View itemView) {
            super(itemView);
            commentPrompt = itemView.findViewById(R.id.comment_prompt);
            loadMoreView = itemView.findViewById(R.id.comment_load_more);
            emptyView = itemView.findViewById(R.id.empty_comments);
        }
    }

    /**
     * Maps the comment list to rows of three view types: 1 for a top-level comment, 2 for a reply
     * and 0 for the header. Collapsed, it shows at most the first three comments; with
     * showAllReplies set it shows every comment.
     */
    public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * false keeps the list collapsed; the load-more link is the only caller here, and it sets
         * it to true.
         */
        boolean showAllReplies = false;
        private Context context;
        private LayoutInflater inflater;
        private List<Comment> comments;

        public CommentAdapter(Context context, List<Comment> comments) {
            this.context = context;
            // Clears the passed list and then keeps that same list, so later changes to it appear
            // after notifyDataSetChanged.
            comments.clear();
            this.comments = comments;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setShowAllReplies(boolean showAllReplies) {
            this.showAllReplies = showAllReplies;
        }

        // The last row is always the header with the comment prompt.
        @Override
        public int getItemCount() {
            // Expanded, every comment plus the header; collapsed, at most three comments plus the
            // header. Example: five comments give six rows expanded and four collapsed, two
            // comments give three rows, none gives one.
            if (showAllReplies) return comments.size() + 1;
            else {
                return comments.size() > 3 ? 4 : comments.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the header, and an empty list also maps to the header since its
            // single row is the header. Example: five comments collapsed, position 3 is the header
            // and positions 0 to 2 are read from the list.
            if ((position == getItemCount() - 1)
                    || comments.size() == 0) {
                return 0;
            } else if (comments.get(position).isReply()) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each case casts the holder to the class onCreateViewHolder built for the same view
            // type.
            final int viewType = getItemViewType(position);
            switch (viewType) {
                case 1:
                    final Comment comment = comments.get(position);
                    CommentViewHolder commentHolder = (CommentViewHolder) holder;
                    // Glide loads the avatar cropped to a circle, with icon_user shown as the
                    // placeholder.
                    Glide.with(commentHolder.avatarView).load(comment.getUser().getAvatarUrl()).circleCrop().placeholder(R.drawable.icon_user).into(commentHolder.avatarView);
                    commentHolder.bodyView.setText(comment.getBody().trim());
                    commentHolder.dateView.setText(comment.getCreatedAtStr());
                    commentHolder.nameView.setText(comment.getUser().getName());
                    // The click stores this comment's id in parentId before opening the editor, so
                    // the posted text becomes a reply to it; the listener is set on every bind,
                    // replacing any left on a recycled row.
                    commentHolder.replyClickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            parentId = comment.getId();
                            openCommentScreen();
                        }
                    });
                    // A comment with replies shows the lower-left and upper-right connectors and
                    // hides the lower-right one; a comment without replies shows the reverse. Both
                    // branches set all three, since a recycled row may carry either state.
                    if (comment.getTotalReply() != 0) {
                        commentHolder.leftLineBottom.setVisibility(View.VISIBLE);
                        commentHolder.rightLineTop.setVisibility(View.VISIBLE);
                        commentHolder.rightLineBottom.setVisibility(View.INVISIBLE);
                    } else {
                        commentHolder.leftLineBottom.setVisibility(View.INVISIBLE);
                        commentHolder.rightLineTop.setVisibility(View.INVISIBLE);
                        commentHolder.rightLineBottom.setVisibility(View.VISIBLE);
                    }
                    // The replies count button stays hidden on comment rows, as it does on reply
                    // rows.
                    commentHolder.repliesButton.setVisibility(View.GONE);
                    break;
                case 2:
                    final ReplyViewHolder replyHolder = (ReplyViewHolder) holder;
                    final Comment twin = comments.get(position);
                    Glide.with(replyHolder.avatarView).load(twin.getUser().getAvatarUrl()).circleCrop().placeholder(R.drawable.icon_user).into(replyHolder.avatarView);
                    // Reply connectors follow getReplyLevel: level 1 shows only the lower-right
                    // connector, any other level shows lower-left and upper-right; the upper-left
                    // connector is shown for every reply.
                    if (twin.getReplyLevel() != 1) {
                        replyHolder.leftLineBottom.setVisibility(View.VISIBLE);
                        replyHolder.rightLineTop.setVisibility(View.VISIBLE);
                        replyHolder.rightLineBottom.setVisibility(View.INVISIBLE);
                    } else {
                        replyHolder.leftLineBottom.setVisibility(View.INVISIBLE);
                        replyHolder.rightLineTop.setVisibility(View.INVISIBLE);
                        replyHolder.rightLineBottom.setVisibility(View.VISIBLE);
                    }
                    replyHolder.leftLineTop.setVisibility(View.VISIBLE);
                    replyHolder.bodyView.setText(twin.getBody().trim());
                    replyHolder.dateView.setText(twin.getCreatedAtStr());
                    replyHolder.nameView.setText(twin.getUser().getName());
                    replyHolder.replyClickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Replying to a reply uses that reply's own id as parentId.
                            parentId = twin.getId();
                            openCommentScreen();
                        }
                    });
                    replyHolder.repliesButton.setVisibility(View.GONE);
                    break;
                case 0:
                    final CommentHeaderHolder headerHolder = (CommentHeaderHolder) holder;
                    // The load-more link is hidden once the list is expanded, or when there are
                    // three or fewer comments.
                    if (showAllReplies || comments.size() <= 3) {
                        headerHolder.loadMoreView.setVisibility(View.GONE);
                    } else {
                        headerHolder.loadMoreView.setVisibility(View.VISIBLE);
                    }
                    // The empty-state view is shown only when there are no comments.
                    if (comments.isEmpty()) {
                        headerHolder.emptyView.setVisibility(View.VISIBLE);
                    } else {
                        headerHolder.emptyView.setVisibility(View.GONE);
                    }
                    headerHolder.commentPrompt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("Screen", "Tour Detail Screen");
                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().logEvent("Post Comment", properties);
                            // parentId is reset to null so a prompt tap starts a top-level comment
                            // even after a reply tap had set it.
                            parentId = null;
                            openCommentScreen();
                        }
                    });
                    headerHolder.loadMoreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Expanding makes getItemCount return every comment plus one, and the
                            // full refresh rebinds the header with the load-more link hidden.
                            setShowAllReplies(true);
                            notifyDataSetChanged();
                        }
                    });
                    break;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // This item_comment view is kept only for an unknown type; each known type inflates
            // its own layout below.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            if (viewType == 0) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.comment_header, parent, false);
                return new CommentHeaderHolder(itemView);
            } else if (viewType == 1) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_comment, parent, false);
                return new CommentViewHolder(itemView);
            } else if (viewType == 2) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_reply, parent, false);
                return new ReplyViewHolder(itemView);
            }
            // Fallback for any other view type: a comment holder over item_comment.
            return new CommentViewHolder(itemView);


        }
    }

}
