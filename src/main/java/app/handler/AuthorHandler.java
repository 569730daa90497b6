/*
 * Routes author-related messages for a fragment. Publisher-detail, follow and unfollow requests
 * become AppService intents that carry the caller's Bundle as extras, and the service's replies
 * come back through the same handleMessage. Unlike the sibling handlers, it dismisses the waiting
 * view at the top of every message, whether or not this handler owns the message. A detail result
 * is cast to UserProfile2 and bound to the fragment. Follow and unfollow errors pass the whole
 * Message2 to bindData rather than only its data.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.UserProfile2;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

import static app.util.SolleDorUtils.isNetworkConnected;

public class AuthorHandler extends BaseMessageHandler {

    private static final String TAG5 = "SolleDor." + AuthorHandler.class.getSimpleName();

    public AuthorHandler(BaseFragment fragemnt, SessionState session) {
        super(fragemnt, session);
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(TAG5).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        // This runs before the switch, so for codes 118 and 164 the view is hidden and then shown
        // again a moment later by those cases.
        dismissWaitingDialog();
        switch (message.code) {
            case 201: // RESPONSE_FROM_SERVER_RESULT
                if (checkOwner(message)) {
                    // An owned 201 for any request other than 149 or 152, including follow and
                    // unfollow, does nothing beyond the dismissal above.
                    switch (message.requestMessage) {
                        case 149:
                            UserProfile2 publisherDetailData = (UserProfile2) message.data;
                            fragment.bindData(publisherDetailData);
                            break;
                        case 152: // refresh token request
                            saveLoginData((LoginResult2) message.data);
                            fragment.onRefresh();
                            break;
                    }
                }
                break;
            case 301: // RESPONSE_SERVER_ERROR
                if (checkOwner(message)) {
                    Timber.tag(TAG5).e("%s error %s", "[handleMessage]:", message.data);
                    switch (message.requestMessage) {
                        case 118:
                            // Passing the whole message lets the fragment read requestMessage and
                            // tell a failed follow (118) from a failed unfollow (164).
                            fragment.bindData(message);
                            break;
                        case 164:
                            fragment.bindData(message);
                            break;
                        // Errors for request 125 are only logged; nothing reaches the fragment.
                        case 125:
                            break;
                        default:
                            fragment.bindData(message.data);
                            break;
                    }
                }
                break;
            case 302: // token needs refreshing
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            case 149: {
                Bundle options = (Bundle) message.data;
                // When offline, the detail request is dropped: no intent is sent, no waiting view
                // is shown, and no reply will follow.
                if (isNetworkConnected(activity)) {
                    Intent service = newRequestIntent(message.code);
                    service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PUBLISHER_DETAIL");
                    service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    service.putExtras(options);
                    activity.startService(service);
                }
                break;
            }
            case 118:
                showWaitingDialog();
                Intent service = newRequestIntent(message.code);
                service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_AUTHOR");
                service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                // The cast throws ClassCastException if the posted data is not a Bundle; the
                // unfollow case below has the same requirement.
                service.putExtras((Bundle) message.data);
                activity.startService(service);
                break;
            case 164: {
                showWaitingDialog();
                Intent serviceUnfollow = newRequestIntent(message.code);
                serviceUnfollow.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_AUTHOR");
                serviceUnfollow.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceUnfollow.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceUnfollow.putExtras((Bundle) message.data);
                activity.startService(serviceUnfollow);
                break;
            }
        }
    }
}
