/*
 * Drives a destination map fragment with a lighter route request. Codes 102 and 103 show the
 * waiting dialog and send the message's filter Bundle to the background service when online,
 * tagged with this presenter's hashCode and the request code. A 201 reply accepted by checkOwner
 * is bound to the fragment whole, with no list processing. A 301 reply is logged when owned and
 * dismisses the dialog either way.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import app.map.routes.DestinationMapFragment;
import app.util.SolleDorUtils;

import me.solledor.android.model.SessionState;
import me.solledor.android.model.StatsResponse;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RouteLitePresenter extends BaseMessageHandler {

    private static final String TAG = "SolleDor." + RouteLitePresenter.class.getSimpleName();

    public RouteLitePresenter(DestinationMapFragment component, SessionState session) {
        super(component, session);
    }


    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG).d("%s %s" , "[handleMessage]:", MessageDispatcher.codeName(msg.code));
        switch (msg.code) {
            case 103:
            case 102: {
                Bundle filter = (Bundle) msg.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    // The dialog is shown only when a request is actually sent.
                    showWaitingDialog();
                    Intent intent = newRequestIntent(msg.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_ROUTE_LITE");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);

                    intent.putExtras(filter);
                    activity.startService(intent);
                } else {
                    // Offline, no request is sent and only the dialog is dismissed.
                    dismissWaitingDialog();
                }
                break;
            }

            case 201: {
                if (checkOwner(msg)) {
                    StatsResponse resultObj = (StatsResponse) msg.data;
                    Timber.tag(TAG).d("%s size %d", "[handleMessage]:", resultObj.getRoutes().size());
                    fragment.bindData(resultObj);
                    dismissWaitingDialog();
                }
                break;
            }

            case 301: {
                if (checkOwner(msg)) {
                    Timber.tag(TAG).e("%s error %s", "[handleMessage]:", msg.data);
                }
                dismissWaitingDialog();
                break;
            }
            default:
                break;
        }
    }
}
