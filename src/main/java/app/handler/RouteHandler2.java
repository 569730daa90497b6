/*
 * Requests route lists (codes 102 and 103) and bookmark changes (code 155) from the background
 * service for a SearchResultsFragment, and copies route statistics into the shared session.
 * Outgoing requests are sent only when the device is online. Offline, route requests just close
 * the waiting dialog and bookmark changes are dropped. Answers arrive as 201, 301 or 302 and are
 * handled only when checkOwner accepts them. A 201 for a route request stores the transport and
 * language totals in the session before the fragment receives the StatsResponse.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import app.map.routes.SearchResultsFragment;
import app.util.SolleDorUtils;

import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.StatsResponse;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RouteHandler2 extends BaseMessageHandler {

    private static final String TAG13 = "SolleDor." + RouteHandler2.class.getSimpleName();

    private int routeType;
    SearchResultsFragment fragment2;
    public RouteHandler2(SearchResultsFragment fragment, SessionState session, int routeType) {
        super(fragment,session);

        this.routeType = routeType;
        fragment2 = fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG13).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));

        switch (msg.code) {
            case 201:
                if (checkOwner(msg)) {
                    // A 152 answer saves login data and refreshes the fragment. The dialog is not
                    // dismissed on this path.
                    if (msg.requestMessage == 152) {
                        saveLoginData((LoginResult2)msg.data);
                        fragment.onRefresh();
                    } else if (msg.requestMessage == 102 || msg.requestMessage == 103) {
                        StatsResponse data = (StatsResponse) msg.data;
                        Timber.tag(TAG13).d("%s size %d","[handleMessage]:", data.getRoutes().size());
                        // The totals are written whether or not any routes came back, so an empty
                        // result still overwrites them.
                        session.setTotalTransports(data.getTotalTransports());
                        session.setTotalLanguages(data.getTotalLanguages());
                        if (data.getRoutes().size() > 0) {
                            session.setTotalTransports(data.getTotalTransports());
                            session.setTotalLanguages(data.getTotalLanguages());

                            fragment.bindData(data);
                        } else {
                            // An empty result for 102 clears the session route list, while an
                            // empty 103 leaves it as it was. Both still reach bindData.
                            if (msg.requestMessage == 102) {
                                session.getRouteList().clear(); // Clear current Route list
                            }
                            fragment.bindData(data);
                        }
                        // Inside 201, only route answers close the dialog. Other owned 201 answers
                        // leave it open.
                        dismissWaitingDialog();
                    }
                }
                break;
            case 301:

                if (checkOwner(msg)) {
                    Timber.tag(TAG13).e("%s error %s", "[handleMessage]:", msg.data);
                }
                // Any 301 closes the dialog, but only an owned one is logged.
                dismissWaitingDialog();
                break;
            case 155:
                // Offline, the bookmark change is neither sent nor kept for later, and no dialog
                // is shown.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intentBookmark = newRequestIntent(msg.code);
                    intentBookmark.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS");
                    intentBookmark.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intentBookmark.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                    intentBookmark.putExtras((Bundle) msg.data);
                    activity.startService(intentBookmark);
                }
                break;
            case 302:
                if (checkOwner(msg)) {
                    refreshToken();
                }
                break;
            case 102:
            case 103:
                // Both codes use the same ROUTES action. The code put in REQUEST_MESSAGE is what
                // later tells a 102 answer from a 103.
                Bundle bundle =(Bundle) msg.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();
                    Intent intent = newRequestIntent(msg.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                    intent.putExtras(bundle);
                    activity.startService(intent);
                }
                else {
                    // No request goes out, so the dialog is closed straight away.
                    dismissWaitingDialog();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onReceiveDownloadState(Intent intent)
    {
    }
}
