/*
 * Turns author requests into service intents and passes the service's replies back to the
 * fragment. Requests 149, 118 and 164 each start a service. The intent carries this handler's
 * hashCode as the owner, the request code as the message, and the caller's Bundle extras. Replies
 * arrive as 201, 301 or 302 with requestMessage naming the request, and are acted on only when
 * checkOwner accepts them. Every message first dismisses the waiting dialog, so a dialog shown for
 * follow or unfollow stays up until the next message arrives.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import app.util.SolleDorUtils;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.UserProfile2;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class AuthorHandler2 extends BaseMessageHandler {

    private static final String TAG20 = "TourApp." + AuthorHandler2.class.getSimpleName();


    public AuthorHandler2(BaseFragment fragment, SessionState session) {
        super(fragment, session);
    }

    @Subscribe
    @Override
    public void handleMessage(Message2 message) {
        Timber.tag(TAG20).d("%s %s", "[handleMessage]:",
                MessageDispatcher.codeName(message.code));

        // Runs for every code, including the two cases that then show the dialog again.
        dismissWaitingDialog();
        switch (message.code) {

            // publisher detail request
            case 149: {

                // For request codes message.data must be a Bundle, or the cast throws
                // ClassCastException.
                Bundle bundle = (Bundle) message.data;
                // When offline the detail request is dropped with no dialog, no service start and
                // no reply.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PUBLISHER_DETAIL");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(bundle);
                    activity.startService(intent);
                }
                break;
            }

            // follow author
            case 118: {

                // Follow and unfollow start the service without a network check.
                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_AUTHOR");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras((Bundle) message.data);
                activity.startService(intent);
                break;
            }

            // unfollow author
            case 164: {

                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_AUTHOR");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras((Bundle) message.data);
                activity.startService(intent);
                break;
            }


            // request result
            case 201: {
                // One reply code serves several requests, so requestMessage picks the branch: 149
                // binds the UserProfile2, and 152 stores the LoginResult2 and then refreshes the
                // fragment.
                if (checkOwner(message)) {
                    if (message.requestMessage == 149) {
                        UserProfile2 data = (UserProfile2) message.data;
                        fragment.bindData(data);
                    }
                    if (message.requestMessage == 152) {
                        LoginResult2 data = (LoginResult2) message.data;
                        saveLoginData(data);
                        fragment.onRefresh();
                    }
                }
                break;
            }

            // request failed
            case 301: {
                if (checkOwner(message)) {
                    Timber.tag(TAG20).e("%s error %s", "[handleMessage]:", message.data);
                    // For follow and unfollow the whole Message2 goes to the fragment, so it can
                    // read requestMessage to tell them apart. Other failures, except 125, bind
                    // only message.data.
                    if (message.requestMessage == 118) {
                        fragment.bindData(message);
                    }
                    else if (message.requestMessage == 164) {
                        fragment.bindData(message);
                    }
                    else if (message.requestMessage != 125) {
                        fragment.bindData(message.data);
                    }
                }
                break;
            }

            // token refresh needed
            case 302: {
                // 302 triggers refreshToken only; the original request is not re-sent here.
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            }
        }
    }
}
