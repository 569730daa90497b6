/*
 * Drives comment posting for a CommentActivity over EventBus. A post-comment request and a
 * profile-update request each start AppService with the posted Bundle, and replies come back as
 * 201, 301 or 302 messages that are filtered by checkOwner. A successful profile update saves the
 * first name, last name and avatar to preferences, then calls commentActivity.postComment and
 * turns loading back on, so that call waits for the profile reply. An expired token goes through
 * refreshToken, and the refreshed login data is saved before commentActivity.submit is called.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import me.solledor.android.activity.CommentActivity;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.UserProfile;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

import static app.util.AppPrefs.setUserAvatar;
import static app.util.AppPrefs.setUserFirstName;
import static app.util.AppPrefs.setUserLastName;

/**
 * Built from a CommentActivity, so the base fragment stays null. Replies are routed to commentActivity.
 */
public class CommentHandler extends BaseMessageHandler {

    private static final String TAG7 = "SolleDor." + CommentHandler.class.getSimpleName();

    CommentActivity commentActivity;

    public CommentHandler(CommentActivity activity, SessionState session) {
        super(activity, session);
        commentActivity = activity;
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(TAG7).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        switch (message.code) {
            case 201: // RESPONSE_FROM_SERVER_RESULT
                if (checkOwner(message)) {
                    // Loading is turned off for every owned result before the branch runs, and
                    // case 147 turns it back on after postComment.
                    commentActivity.setLoading(false);
                    switch (message.requestMessage) {
                        case 115: // REQUEST_TO_SERVER_POST_COMMENT
                            commentActivity.onSuccess(message.data);
                            break;
                        case 152: // refresh token request
                            saveLoginData((LoginResult2) message.data);
                            commentActivity.submit();
                            break;
                        case 147:
                            UserProfile data = (UserProfile) message.data;
                            setUserFirstName(data.getName());
                            setUserLastName(data.getLastName());
                            setUserAvatar(data.getAvatarUrl());
                            commentActivity.postComment();
                            commentActivity.setLoading(true);
                            break;
                    }
                }
                break;
            case 301: // RESPONSE_SERVER_ERROR
                if (checkOwner(message)) {
                    Timber.tag(TAG7).e("%s error %s", "[handleMessage]:", message.data);
                    switch (message.requestMessage) {
                        // A failed profile update is swallowed here, and only the loading state is
                        // cleared below.
                        case 147:
                            break;
                        default:
                            // no fragment when created from an activity; fall back to the activity
                            try {
                                fragment.bindData(message.data);
                            }catch(Exception e) {
                                commentActivity.onSuccess(message.data);
                            }

                            break;
                    }
                }
                // This runs for every error message, owned or not, so another handler's error also
                // clears this activity's loading state.
                commentActivity.setLoading(false);
                break;
            case 302: // token needs refreshing
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            // Request codes are handled without an owner check, and message.data must be a Bundle
            // of request parameters or the cast throws.
            case 115: { // REQUEST_TO_SERVER_POST_COMMENT
                Intent service = newRequestIntent(message.code);
                service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_COMMENT");
                service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                service.putExtras((Bundle) message.data);
                activity.startService(service);
                break;
            }
            case 147: {
                Bundle options = (Bundle) message.data;
                Intent service = newRequestIntent(message.code);
                service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_USER_PROFILE");
                service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                service.putExtras(options);
                activity.startService(service);
                break;
            }
        }
    }

    /**
     * This subscriber for Intent events is empty, so posting an Intent to the bus reaches it and
     * has no effect.
     */
    @Subscribe
    public void onReceiveDownloadState(Intent intent) {
    }
}
