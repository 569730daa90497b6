/*
 * Requests the user's info from the service and routes the reply to the fragment. A 121 message
 * opens the waiting dialog and sends the request. An owned 201 result is either a refreshed login,
 * saved before the fragment refreshes, or user data to bind, and an owned 301 error is bound too.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class UserInfoHandler extends BaseMessageHandler {
    private final static String logTag = "SolleDor." + UserInfoHandler.class.getSimpleName();
    public UserInfoHandler(BaseFragment fragment, SessionState session) {
        super(fragment, session);
    }

    /**
     * Builds the request from message.data, which must be a Bundle; no network check is made
     * before the service is started.
     */
    private void requestUserInfo(Message2 message) {
        Intent intent = newRequestIntent(message.code);
        intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_USER_INFO");
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
        intent.putExtras((Bundle) message.data);
        activity.startService(intent);
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(logTag).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        switch (message.code) {
            case 302: // unauthorized
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            case 121: { // user info
                showWaitingDialog();
                requestUserInfo(message);
                break;
            }
            case 301: { // server error
                if (checkOwner(message)) {
                    Timber.tag(logTag).e("%s error %s", "[handleMessage]:", message.data);
                    // Error data goes to the same bindData as successful data, so the fragment
                    // receives both kinds through one method.
                    fragment.bindData(message.data);
                }
                dismissWaitingDialog();
                break;
            }
            case 201: {
                if (checkOwner(message)) {
                    Timber.tag(logTag).d("%s %s", "[handleMessage]:", message.data);
                    if (message.requestMessage == 152) {
                        LoginResult2 result = (LoginResult2) message.data;
                        saveLoginData(result);
                        fragment.onRefresh();
                        // Returning here skips the dismissWaitingDialog below.
                        return;
                    }
                    fragment.bindData(message.data);
                }
                // Reached for unowned messages as well.
                dismissWaitingDialog();
                break;
            }
            default:
                break;
        }
    }
}
