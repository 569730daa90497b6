/*
 * Sends an email-me-a-link request for a fragment and handles the reply over EventBus. A 131
 * message shows the waiting view and starts AppService through sendEmailLink. An owned successful
 * reply is bound to the fragment and logged to Amplitude as an analytics event. If the token has
 * expired, the 302 reply triggers refreshToken, and the refresh result sends the link request
 * again.
 */
package app.handler;

import android.content.Intent;

import com.amplitude.api.Amplitude;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class EmailLinkHandler extends BaseMessageHandler {

    private static final String TAG8 = "SolleDor." + EmailLinkHandler.class.getSimpleName();

    public EmailLinkHandler(BaseFragment fragemnt, SessionState session) {
        super(fragemnt, session);
    }

    /**
     * Both the first request and the retry after a token refresh use this method, and the request
     * code is stamped as REQUEST_MESSAGE just as newRequestIntent already did.
     */
    private void sendEmailLink(int request) {
        Intent service = newRequestIntent(request);
        service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_EMAIL_ME_A_LINK");
        service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", request);
        activity.startService(service);
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(TAG8).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        switch (message.code) {
            case 201: // RESPONSE_FROM_SERVER_RESULT
                if (checkOwner(message)) {
                    switch (message.requestMessage) {
                        case 152: // refresh token request
                            saveLoginData((LoginResult2) message.data);
                            // The retry passes 131 directly because this reply's requestMessage is
                            // 152, not the code of the original request.
                            sendEmailLink(131);
                            break;
                        default:
                            fragment.bindData(message.data);
                            Amplitude.getInstance().logEvent("Mapmaker Email");
                            break;
                    }
                }
                dismissWaitingDialog();
                break;
            case 301: // RESPONSE_SERVER_ERROR
                if (checkOwner(message)) {
                    Timber.tag(TAG8).e("%s error %s", "[handleMessage]:", message.data);
                    fragment.bindData(message.data);
                }
                dismissWaitingDialog();
                break;
            case 302: // token needs refreshing
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            case 131: {
                showWaitingDialog();
                sendEmailLink(message.code);
                break;
            }
        }
    }
}
