/*
 * Sends comment requests to a background service and turns the server's flat comment list into a
 * threaded one. Codes 114 and 115 become service intents. Each intent carries this handler's
 * hashCode, the request code and the caller's Bundle as extras. The answers come back as 201
 * (success) or 301 (error), and they are acted on only when checkOwner accepts them. A successful
 * 114 reply rewrites the shared session comment list in place before fragment.loadData() runs, so
 * the fragment gets the threaded order from the session and not from the message.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.Comment;
import me.solledor.android.model.CommentsResponse;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class CommentHandler2 extends BaseMessageHandler {

    private static final String TAG17 = "SolleDor." + CommentHandler2.class.getSimpleName();

    public CommentHandler2(BaseFragment fragment, SessionState session) {
        super(fragment, session);
    }

    // Events Handler
    @SuppressWarnings("unchecked")
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG17).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));
        Intent intent;

        // Codes 114 and 115 are outgoing requests and need a Bundle in msg.data. The answers reach
        // this same switch as 201 or 301, with msg.requestMessage naming the request they answer.
        switch (msg.code) {
            case 114:
                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_COMMENTS");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle)msg.data);
                activity.startService(intent);
                break;
            case 115:
                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_COMMENT");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle)msg.data);
                activity.startService(intent);
                break;
            case 201:
                if (checkOwner(msg)) {
                    // msg.requestMessage decides how msg.data is read: as a CommentsResponse for a
                    // list request, or as a BaseResponse for a posted comment.
                    if (msg.requestMessage == 114) {
                        CommentsResponse data = (CommentsResponse) msg.data;
                        Timber.tag(TAG17).d("ResponseFromServer %s %d", "[handleMessage]:", data.getTotalCount());
                        // An empty result leaves the session list as it was, but loadData is still
                        // called below.
                        if (data.getComments().size() > 0) {

                            List<Comment> commentList = session.getCommentList();
                            commentList.clear();
                            commentList.addAll(data.getComments());

                            // Both passes below depend on this sort. Top-level comments keep this
                            // order directly, and replies are placed relative to it.
                            Collections.sort(commentList, new Comment.CreatedAtComparator());

                            // Holds top-level comments only. The next loop splices each reply in
                            // after its parent, and a reply whose parent id matches no entry here
                            // is never added, so it drops out of the final list.
                            List<Comment> sortedCommentList = new ArrayList<>();
                            for (Comment c : commentList) {
                                if (!c.isReply()) {
                                    sortedCommentList.add(c);
                                }
                            }
                            // The loop walks backwards and always inserts at k + 1, so each reply
                            // pushes the ones already placed further down, and a parent's replies
                            // end up in sort order. Example with parent P at total 0 and sorted
                            // order [P, R1, R2]: R2 gets total 1 and level 1, giving [P, R2]. R1
                            // then gets total 2 and level 2, R2's total is raised to 2, and the
                            // list becomes [P, R1, R2].
                            for (int i = commentList.size() - 1; i >= 0; i--) {
                                Comment c = commentList.get(i);
                                if (!c.isReply()) {
                                    continue;
                                }
                                for (int k = 0; k < sortedCommentList.size(); k++) {
                                    Comment c2 = sortedCommentList.get(k);
                                    // The running count is kept on the parent's totalReply, so it
                                    // starts from whatever value the parent arrived with.
                                    int currentTotalReply = c2.getTotalReply();
                                    if (c.getParentId().equals(c2.getId())) {
                                        currentTotalReply = currentTotalReply + 1;
                                        c.setReplyLevel(currentTotalReply);
                                        c.setTotalReply(currentTotalReply);
                                        c2.setTotalReply(currentTotalReply);

                                        if (currentTotalReply >= 2) { // earlier replies to the same parent get the new total
                                            for (int j = 1; j < currentTotalReply; j++) {
                                                // The replies already placed for this parent sit at
                                                // k + 1 up to k + currentTotalReply - 1, because
                                                // every insert goes to k + 1.
                                                Comment cj = sortedCommentList.get(k + j);
                                                cj.setTotalReply(currentTotalReply);
                                            }
                                        }
                                        sortedCommentList.add(k + 1, c);
                                        break;
                                    }
                                }
                            }
                            // The contents are replaced but the list object is kept, so any code
                            // holding session.getCommentList() sees the threaded order.
                            commentList.clear();
                            commentList.addAll(sortedCommentList);
                        }
                        fragment.loadData();
                    } else if (msg.requestMessage == 115) {
                        BaseResponse data = (BaseResponse) msg.data;
                        // The answer to a posted comment goes straight to the fragment, and the
                        // session list is not touched.
                        fragment.bindData(data);
                    }
                }
                break;
            case 301:
                if (checkOwner(msg)) {
                    Timber.tag(TAG17).e("%s error %s", "[handleMessage]:", msg.data);
                    // Error payloads go to bindData unchanged, the same entry point that
                    // successful results use.
                    fragment.bindData(msg.data);
                }
                break;
            default:
                break;
        }
    }
}
