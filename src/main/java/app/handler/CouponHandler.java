/*
 * Sends promotional-code and coupon-code requests to the background service and handles the
 * answers for one fragment. Codes 124 and 130 become service intents tagged with this handler's
 * hashCode and the request code. Answers return as 201, 301 or 302 and are handled only when
 * checkOwner accepts them. When a successful coupon answer carries RouteDetails, the handler logs
 * an analytics event, makes the route current in the shared session, starts RouteDetailLoader and
 * adds one to the session's credits, and only then gives the data to the fragment.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import com.amplitude.api.Amplitude;

import app.media.RouteDetailLoader;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.RouteDetails;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CouponHandler extends BaseMessageHandler {

    private static final String TAG16 = "SolleDor." + CouponHandler.class.getSimpleName();

    public CouponHandler(BaseFragment fragment, SessionState session) {
        super(fragment, session);
    }

    // Events
    @SuppressWarnings("unchecked")
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG16).d(String.format("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code)));

        Intent intent;

        switch (msg.code) {
            // Code 124 is sent without a waiting dialog, while 130 shows one. Both the 201 and the
            // 301 branch dismiss it.
            case 124:
                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PROMOTIONAL_CODE");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle) msg.data);
                activity.startService(intent);
                break;
            case 130:
                showWaitingDialog();
                intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_COUPON_CODE");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle) msg.data);
                activity.startService(intent);
                break;
            case 201:
                if (checkOwner(msg)) {
                    dismissWaitingDialog();
                    Timber.tag(TAG16).d(String.format("%s %s", "[handleMessage]:", msg.data));
                    // A 152 answer carries refreshed login data. It is saved and the fragment is
                    // refreshed, and the early return means bindData is never called for it.
                    if (msg.requestMessage == 152) {
                        saveLoginData((LoginResult2)msg.data);
                        fragment.onRefresh();
                        return;
                    }

                    if (msg.data instanceof RouteDetails) {
                        RouteDetails routeDetails = (RouteDetails)msg.data;
                        Tour route = routeDetails.getRoute();
                        // Android's JSONObject.put removes a key when the value is null, so Name
                        // is left out when the response has no route. A JSONException is
                        // swallowed, and the event is still logged with whatever properties were
                        // set.
                        JSONObject eventProperties = new JSONObject();
                        try {
                            eventProperties.put("Name", route != null ? route.getTitle() : null);
                            eventProperties.put("Type", routeDetails.getCouponType());

                        } catch (JSONException e1) {
                            // ignore
                        }
                        Amplitude.getInstance().logEvent("Checkout Started", eventProperties);
                        // Without a route the session is not changed, but the response is still
                        // bound below.
                        if (route != null) {
                            this.session.setCurrentRoute(route);
                            new RouteDetailLoader().execute(route);
                            // Credits go up by exactly one for each owned success that includes a
                            // route; for example, 3 becomes 4.
                            this.session.setSwfCredits(this.session.getSwfCredits() + 1);
                        }
                    }

                    fragment.bindData(msg.data);
                }
                break;
            case 301:
                if (checkOwner(msg)) {
                    dismissWaitingDialog();
                    Timber.tag(TAG16).e(String.format("%s error %s", "[handleMessage]:", msg.data));
                    fragment.bindData(msg.data);
                }
                break;
            // Code 302 only asks for a token refresh. Nothing is bound and no dialog is dismissed.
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
