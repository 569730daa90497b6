/*
 * Handles account-level messages for a fragment. A delete-account request and a logout request
 * each show the waiting view and start AppService with an intent stamped with this handler's
 * hashCode. The service's later reply comes back through handleMessage as a 201, 301 or 302
 * message, and it is acted on only when checkOwner matches. A result of the token refresh saves
 * the new login data and asks the fragment to refresh, while any other result or error goes to
 * bindData.
 */
package app.handler;

import android.content.Intent;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class AccountHandler extends BaseMessageHandler {

    private static final String TAG4 = "SolleDor." + AccountHandler.class.getSimpleName();

    public AccountHandler(BaseFragment fragemnt, SessionState session) {
        super(fragemnt, session);
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(TAG4).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        switch (message.code) {
            case 201: // RESPONSE_FROM_SERVER_RESULT
                if (checkOwner(message)) {
                    Timber.tag(TAG4).d("%s %s", "[handleMessage]:", message.data);
                    switch (message.requestMessage) {
                        case 152: // refresh token request
                            saveLoginData((LoginResult2) message.data);
                            fragment.onRefresh();
                            break;
                        default:
                            fragment.bindData(message.data);
                            break;
                    }
                }
                // The waiting view is dismissed even when the reply belongs to another handler,
                // because the dismissal sits outside the owner check.
                dismissWaitingDialog();
                break;
            case 301: // RESPONSE_SERVER_ERROR
                if (checkOwner(message)) {
                    Timber.tag(TAG4).e("%s error %s", "[handleMessage]:", message.data);
                    fragment.bindData(message.data);
                }
                dismissWaitingDialog();
                break;
            case 302: // token needs refreshing
                // There is no dismissal here, so the waiting view stays up while the refresh
                // request (code 152) from refreshToken is in flight; its 201 reply then calls the
                // fragment's onRefresh.
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            case 148: {
                // Request codes have no owner check, so every registered handler with this case
                // starts its own service call and stamps its own hashCode as owner.
                showWaitingDialog();
                Intent service = newRequestIntent(message.code);
                service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_DELETE_ACCOUNT");
                service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                activity.startService(service);
                break;
            }
            case 111: {
                showWaitingDialog();
                Intent service = newRequestIntent(message.code);
                service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGOUT");
                service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                activity.startService(service);
                break;
            }
        }
    }
}
