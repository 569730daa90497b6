/*
 * Holds the shared plumbing for the EventBus-driven handlers: the activity, fragment and session a
 * handler works on, subscription bookkeeping, waiting-view toggling, and AppService request
 * intents stamped with the handler's hashCode. A handler sends a request by starting the service.
 * The reply is posted back as a Message2 to every registered subscriber, so each subclass calls
 * checkOwner to keep only replies to its own requests. refreshToken and saveLoginData form the
 * token-refresh round trip: subclasses start it on code 302 and finish it on a 201 reply to
 * request 152.
 */
package app.handler;

import android.content.Intent;

import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.service.AppService;

import timber.log.Timber;

import static events.EventBusHolder.eventBus;
import static app.util.AppPrefs.setRefreshToken;
import static app.util.AppPrefs.setToken;
import static app.util.AppPrefs.setUserId;
import static app.util.AppPrefs.setUserName;

public abstract class BaseMessageHandler {
    private static final String TAG = "SolleDor." + BaseMessageHandler.class.getSimpleName();

    protected AppBaseActivity activity;

    protected SolleDorApp app;
    protected BaseFragment fragment;
    protected SessionState session;

    /**
     * This flag records the last show or dismiss call and is set immediately, before the UI change
     * posted to the main thread has actually run.
     */
    public boolean waitingDialogShowing = false;

    /**
     * The counter stays at 0 or 1, so EventBus.register is never called twice for the same
     * handler; greenrobot EventBus rejects a second registration with an exception.
     */
    private int registerCount = 0;

    public abstract void handleMessage(Message2 message);

    /**
     * check request_owner in message
     */
    protected boolean checkOwner(Message2 message) {
        // Owner ids are int hashCodes, so a match means this handler's hashCode equals the one
        // stamped on the request; none of the handler classes here override hashCode.
        if (message.requestOwner == this.hashCode()) {
            return true;
        }
        Timber.tag(TAG).d("checkOwner false (%d:%d)", message.requestOwner, this.hashCode());
        return false;
    }

    public void dismissWaitingDialog() {
        Timber.tag(TAG).i("%s waiting view is dismissing", "[dismissWaitingDialog]:");
        // EventBus delivers on the posting thread by default, so the view change is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setWaitingViewVisible(false);
            }
        });
        waitingDialogShowing = false;
    }

    protected Intent newRequestIntent(int request) {
        Intent intent = new Intent(this.activity, AppService.class);
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", request);
        return intent;
    }

    public void onRegister() {
        Timber.tag(TAG).d("%s before register counter: %d", "[onRegister]", registerCount);
        if (registerCount == 0) {
            eventBus.register(this);
            registerCount++;
            Timber.tag(TAG).i("%s after register counter: %d", "[onRegister]", registerCount);
        }
    }

    public void onUnregister() {
        Timber.tag(TAG).d("%s before unregister counter: %d", "[onUnregister]", registerCount);
        if (registerCount > 0) {
            eventBus.unregister(this);
            registerCount--;
            Timber.tag(TAG).i("%s after unregister counter: %d", "[onUnregister]", registerCount);
        }
    }

    public void refreshToken() {
        // The refresh is sent as request 152, which is the requestMessage that subclasses match in
        // their 201 branch before calling saveLoginData.
        Intent service = newRequestIntent(152);
        service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_REFRESH_TOKEN");
        service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 152);
        activity.startService(service);
    }

    protected void saveLoginData(LoginResult2 data) {
        final String email = data.getEmail(),
                token = data.getAccessToken(),
                userid = data.getUserId();
        // The new identity is written both to the in-memory session and to persisted preferences;
        // the refresh token goes only to preferences.
        session.setCurrentUsername(email);
        session.setCurrentToken(token);
        session.setCurrentUserId(userid);
        setUserName(email);
        setToken(token);
        setUserId(userid);
        setRefreshToken(data.getRefreshToken());
    }

    /**
     * Builds a message from the given code and data and hands it
     * directly to handleMessage.
     */
    public void deliver(int code, Object data) {
        Message2 message = new Message2();
        message.code = code;
        message.data = data;
        handleMessage(message);
    }

    public void showWaitingDialog() {
        Timber.tag(TAG).i("%s waiting view is showing", "[showWaitingDialog]:");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setWaitingViewVisible(true);
            }
        });
        waitingDialogShowing = true;
    }

    public BaseMessageHandler(BaseFragment fragemnt, SessionState session) {
        this.fragment = fragemnt;
        // The fragment must be attached here, because getActivity() returns null otherwise and the
        // next line would then throw.
        this.activity = (AppBaseActivity) fragemnt.getActivity();
        this.app = (SolleDorApp) activity.getApplicationContext();
        this.session = session;
    }

    /**
     * This constructor leaves fragment and app null.
     */
    public BaseMessageHandler(AppBaseActivity activity, SessionState session) {
        this.activity = activity;
        this.session = session;
    }
}
