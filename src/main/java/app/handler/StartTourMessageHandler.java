/*
 * Handles start-tour messages for either a StartTourActivity or a StartTourFragment. Each
 * constructor sets only one of startTourActivity and tourScreen. Code 104 fetches route details
 * from the server when online, and otherwise loads the route by id with RouteByIdLoader and stores
 * it in the session. Code 125 (sent only when online) and code 116 start service requests, and 302
 * refreshes the token. Owned 301 and 201 replies update the fragment, falling back to the activity
 * when the fragment call throws.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import app.media.RouteByIdLoader;
import app.route.StartTourFragment;
import app.util.SolleDorUtils;

import me.solledor.android.activity.StartTourActivity;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class StartTourMessageHandler extends BaseMessageHandler {
    private static final String TAG3 = "AudioGuide." + StartTourMessageHandler.class.getSimpleName();

    /**
     * Set only by the activity constructor; it stays null when the handler is built from the
     * fragment.
     */
    StartTourActivity startTourActivity;
    /**
     * Set only by the fragment constructor.
     */
    StartTourFragment tourScreen;

    public StartTourMessageHandler(StartTourActivity a, SessionState session) {
        super(a, session);
        startTourActivity = a;
    }

    public StartTourMessageHandler(StartTourFragment f, SessionState session) {
        super(f, session);
        tourScreen = f;
    }

    @Subscribe
    @Override
    public void handleMessage(Message2 m) {
        Timber.tag(TAG3).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(m.code));
        switch (m.code) {
            case 104: {
                // The Bundle must hold "id" for the offline path.
                Bundle data = (Bundle) m.data;
                if(SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();
                    Intent i = newRequestIntent(m.code);
                    i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_DETAIL");
                    i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
                    i.putExtras(data);
                    activity.startService(i);
                }else{
                    // The offline path shows no waiting dialog but still dismisses one. It stores
                    // whatever route the loader returns, with no null check.
                    new RouteByIdLoader(new RouteByIdLoader.ResultListener() {
                        @Override
                        public void onResult(Tour route) {
                            session.setCurrentRoute(route);
                            // The fragment is checked for null here, because the handler may have
                            // been built from the activity.
                            if(fragment != null){
                                fragment.loadData();
                            }
                            dismissWaitingDialog();
                        }
                    }).execute(data.getString("id"));
                }
            }
            break;
            case 125: {
                // Offline, a 125 request is dropped without any feedback.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent i = newRequestIntent(m.code);
                    i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_TRACERT_START");
                    i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
                    i.putExtras((Bundle) m.data);
                    activity.startService(i);
                }
            }
            break;

            case 116: {
                showWaitingDialog();
                Intent i = newRequestIntent(m.code);
                i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_RATING");
                i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
                i.putExtras((Bundle) m.data);
                activity.startService(i);
            }
            break;

            case 302: {
                if (checkOwner(m)) {
                    refreshToken();
                }
            }
            break;

            // request failed
            case 301: {
                if (checkOwner(m)) {
                    Timber.tag(TAG3).e("%s error %s", "[handleMessage]:", m.data);
                    // Failures of request 125 are not shown, but the dialog is still dismissed
                    // below.
                    if (m.requestMessage != 125) {
                        try {
                            fragment.bindData(m.data);
                        } catch (Exception ex) {
                            // The activity receives the error only when the fragment call throws.
                            startTourActivity.onResultMessage(m.data);
                        }
                    }
                }
                dismissWaitingDialog();
            }
            break;

            // request finished
            case 201: {
                if (checkOwner(m)) {
                    // A 152 reply saves the login and refreshes the fragment. Its return skips
                    // dismissWaitingDialog.
                    if (m.requestMessage == 152) {
                        LoginResult2 result = (LoginResult2) m.data;
                        saveLoginData(result);
                        fragment.onRefresh();
                        return;
                    }
                    if (m.requestMessage == 104) {
                        Tour route = (Tour) m.data;
                        Timber.tag("test").d("StartTourController get ROUTE_DETAIL");
                        // A null route keeps the previous session route, but the fragment still
                        // reloads.
                        if (route != null) {
                            session.setCurrentRoute(route);
                        }
                        fragment.loadData();
                    } else if (m.requestMessage == 116) {
                        BaseResponse response = (BaseResponse) m.data;
                        try {
                            fragment.bindData(response);
                        } catch (Exception ex) {
                            startTourActivity.onResultMessage(response);
                        }
                    }
                }
                dismissWaitingDialog();
            }
            break;
        }
    }

    @Subscribe
    public void onReceiveDownloadState(Intent intent) {
    }
}
