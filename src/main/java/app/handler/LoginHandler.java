/*
 * Sends sign-in, password-reset and user-info requests to the background service, and reports
 * successful email and Facebook logins to Amplitude. Each outgoing code shows the waiting dialog
 * and starts the service with an intent tagged with this handler's hashCode, the request code and
 * the caller's Bundle. The answer arrives as 201 or 301. If checkOwner accepts it, the payload
 * goes to fragment.bindData. The dialog is dismissed in both cases, whoever owns the answer. Code
 * 302 falls to default and is ignored here.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import com.amplitude.api.Amplitude;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LoginHandler extends BaseMessageHandler {

    private static final String TAG14 = "SolleDor." + LoginHandler.class.getSimpleName();

    public LoginHandler(BaseFragment fragment, SessionState session) {
        super(fragment,session);
    }

    // Events
    @SuppressWarnings("unchecked")
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG14).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));

        Intent intent;

        // The outgoing codes are 109 (LOGIN), 110 (LOGIN_WITH_FACEBOOK), 112 (RESET_PASSWORD), 135
        // (LOGIN_WITH_APPLE) and 121 (USER_INFO). Each of them needs a Bundle in msg.data.
        switch (msg.code) {
            case 109:
                showWaitingDialog();

                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",msg.code);
                intent.putExtras((Bundle)msg.data);
                activity.startService(intent);
                break;
            case 110:
                showWaitingDialog();

                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_FACEBOOK");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle)msg.data);
                activity.startService(intent);
                break;
            case 201:
                if (checkOwner(msg)) {
                    Timber.tag(TAG14).d("%s %s", "[handleMessage]:", msg.data);
                    // Only 110 and 109 answers log a "Login" event, typed Facebook or Email. A 135
                    // answer and every other request are bound without an event.
                    if (msg.requestMessage == 110) {
                        JSONObject eventProperties = new JSONObject();
                        // If put fails, the exception is swallowed and the event is still logged,
                        // with empty properties.
                        try {
                            eventProperties.put("Type", "Facebook");
                        } catch (JSONException e1) {
                            // ignore
                        }
                        Amplitude.getInstance().logEvent("Login", eventProperties);
                    } else if (msg.requestMessage == 109) {
                        JSONObject eventProperties = new JSONObject();
                        try {
                            eventProperties.put("Type", "Email");
                        } catch (JSONException e1) {
                            // ignore
                        }
                        Amplitude.getInstance().logEvent("Login", eventProperties);
                    }
                    // Every owned success reaches bindData, including password-reset and user-info
                    // answers.
                    fragment.bindData(msg.data);
                }
                // This call is outside the owner check, so any 201 closes the dialog.
                dismissWaitingDialog();
                break;
            case 112:
                showWaitingDialog();

                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_RESET_PASSWORD");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",msg.code);
                intent.putExtras((Bundle)msg.data);
                activity.startService(intent);
                break;
            case 135:
                showWaitingDialog();

                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_APPLE");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle)msg.data);
                activity.startService(intent);
                break;
            case 121:
                showWaitingDialog();

                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_USER_INFO");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle)msg.data);
                activity.startService(intent);
                break;
            case 301:
                if (checkOwner(msg)) {
                    Timber.tag(TAG14).e("%s error %s", "[handleMessage]:", msg.data);
                    // The error payload is bound the same way as a success.
                    fragment.bindData(msg.data);
                }

                // As with 201, the dialog closes even when the error belongs to another handler.
                dismissWaitingDialog();
                break;
            default:
                break;
        }
    }
}
