/*
 * Connects the search screen to the request service. Route, city-suggestion and keyword-suggestion
 * messages become service intents when the network is up, and each owned result is cast according
 * to the code of the request it answers and bound to the fragment. The waiting dialog opens for
 * routes and city suggestions but not for keyword suggestions, and it is dismissed after result
 * and error messages.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import me.solledor.android.fragment.SearchFragment;
import me.solledor.android.model.CitiesResponse;
import me.solledor.android.model.DataResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.StatsResponse;

import app.util.SolleDorUtils;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SearchHandler extends
        BaseMessageHandler {
    private final static String logTag = "SolleDor." + SearchHandler.class.getSimpleName();
    /**
     * Holds the fragment with its SearchFragment type; handleMessage itself uses the base fragment
     * field.
     */
    SearchFragment fragment4;

    public SearchHandler(SearchFragment fragment, SessionState session) {
        super(fragment, session);
        this.fragment4 = fragment;

    }

    @Subscribe
    public void onReceiveDownloadState(Intent intent) {

    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(logTag).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        // The dialog is not dismissed on entry; only the 201 and 301 branches close it.
        switch (message.code) {
            case 302: // unauthorized
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            case 102: { // routes
                // message.data must be a Bundle; it is cast before the network check, so a wrong
                // type fails even when offline.
                Bundle b = (Bundle) message.data;
                // Offline, the message is dropped with no dialog and no request.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(b);
                    activity.startService(intent);
                }
                break;
            }
            case 137: { // city suggestions
                Bundle b = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();

                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SUGGESTION_CITY");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(b);
                    activity.startService(intent);


                }
                break;
            }
            case 140: { // keyword suggestions
                Bundle b = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    // No waiting dialog here, unlike the two cases above.
                    Intent intent = newRequestIntent(message.code);

                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SUGGESTION_KEYWORD");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(b);
                    activity.startService(intent);
                }
                break;
            }
            // Messages from server:
            case 201: {
                // Messages that checkOwner rejects still reach the dismissal below.
                if (checkOwner(message)) {
                    if (message.requestMessage == 152) {
                        LoginResult2 result = (LoginResult2) message.data;
                        saveLoginData(result);
                        fragment.onRefresh();
                        // This return skips the dismissWaitingDialog call after the if.
                        return;
                    }
                    // Each request code maps to one response type; a reply to 137, for example, is
                    // cast to CitiesResponse, and a reply to any other code binds nothing.
                    if (message.requestMessage == 102) {
                        StatsResponse response = (StatsResponse) message.data;
                        fragment.bindData(response);
                    } else if (message.requestMessage == 137) {
                        CitiesResponse data = (CitiesResponse) message.data;
                        fragment.bindData(data);
                    } else if (message.requestMessage == 140) {
                        DataResponse data = (DataResponse) message.data;
                        fragment.bindData(data);
                    }
                }
                dismissWaitingDialog();
                break;
            }
            case 301: { // server error
                if (checkOwner(message)) {
                    Timber.tag(logTag).e("%s error %s", "[handleMessage]:", message.data);
                    // Errors from request 125 are only logged; every other error passes its data
                    // to the fragment.
                    if (message.requestMessage != 125) {
                        fragment.bindData(message.data);
                    }
                }
                // Runs whether or not the message was owned.
                dismissWaitingDialog();
                break;
            }

            default:
                break;
        }
    }
}
