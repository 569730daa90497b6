/*
 * Sends profile updates (code 147) to the background service and passes owned answers to the
 * fragment. A 152 answer stores refreshed login data instead of being bound, and a 302 answer asks
 * for a token refresh. No waiting dialog is used anywhere here.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class ProfileHandler extends BaseMessageHandler {

    private static final String TAG15 = "SolleDor." + ProfileHandler.class.getSimpleName();

    public ProfileHandler(BaseFragment fragment, SessionState session) {
        super(fragment,session);
    }

    @SuppressWarnings("unchecked")
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG15).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));

        Intent intent;

        switch (msg.code) {
            case 201:

                if (checkOwner(msg)) {
                    Timber.tag(TAG15).d("%s %s", "[handleMessage]:", msg.data);

                    // The return means the fragment is never told about a 152 answer.
                    if (msg.requestMessage == 152) {
                        saveLoginData((LoginResult2)msg.data);
                        return;
                    }

                    fragment.bindData(msg.data);
                }

                break;
            case 301:

                if (checkOwner(msg)) {
                    Timber.tag(TAG15).e("%s error %s", "[handleMessage]:", msg.data);
                    fragment.bindData(msg.data);
                }
                break;
            // msg.data must be a Bundle, and it is copied into the intent as extras.
            case 147:
                Bundle bundle = (Bundle) msg.data;
                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_USER_PROFILE");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras(bundle);
                activity.startService(intent);
                break;
            case 302:

                if (checkOwner(msg)) {
                    refreshToken();
                }
                break;
            default:
                break;
        }
    }
}
