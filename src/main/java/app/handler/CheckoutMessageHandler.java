/*
 * Subscribes on the EventBus to checkout messages for an AppBaseActivity. Code 130 starts a
 * coupon-code request in a service, tagged with this handler's hashCode and the request code.
 * Replies 201, 301 and 302 are acted on only when checkOwner accepts them. A successful
 * RouteDetails reply logs a "Checkout Started" event to Amplitude, stores the route in the
 * session, starts RouteDetailLoader and adds one swf credit, then passes the data to the activity.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import com.amplitude.api.Amplitude;

import app.media.RouteDetailLoader;

import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.RouteDetails;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutMessageHandler extends BaseMessageHandler {
    public CheckoutMessageHandler(AppBaseActivity a, SessionState session) {
        super(a, session);
    }

    @Subscribe
    @Override
    public void handleMessage(Message2 m) {
        switch (m.code) {
            case 302: {
                if(checkOwner(m)) {
                    refreshToken();
                }
            }
            break;

            case 130: {
                Intent i = newRequestIntent(m.code);
                i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_COUPON_CODE");
                // REQUEST_OWNER and REQUEST_MESSAGE tag the request, and replies are later matched
                // through checkOwner and m.requestMessage.
                i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
                // The message data must be a Bundle for code 130; the cast fails otherwise.
                i.putExtras((Bundle) m.data);
                activity.startService(i);
            }
            break;

            // request failed
            case 301: {
                if (checkOwner(m)) {
                    activity.onResultMessage(m.data);
                }
            }
            break;

            // request finished
            case 201: {
				if (checkOwner(m)) {
					// A reply to request 152 only saves the login data, and it returns before
					// onResultMessage.
					if (m.requestMessage == 152) {
						LoginResult2 result = (LoginResult2) m.data;
						saveLoginData(result);
						return;
					}

                    if(m.data instanceof RouteDetails){
						RouteDetails routeDetails = (RouteDetails) m.data;
						Tour selectedTour = routeDetails.getRoute();

						JSONObject obj = new JSONObject();
						try {
							obj.put("Name", selectedTour != null ? selectedTour.getTitle() : null);
							obj.put("Type", routeDetails.getCouponType());
						}catch (JSONException ex){}
						Amplitude.getInstance().logEvent("Checkout Started", obj);

                        // The session route, the detail loader and the credit increment happen
                        // only when the reply carries a route. The credit rises by one for each
                        // such reply.
                        if(selectedTour != null) {
                            session.setCurrentRoute(selectedTour);
                            new RouteDetailLoader().execute(selectedTour);
                            session.setSwfCredits(session.getSwfCredits()+1);
                        }
                    }
					// Every owned success reply reaches the activity, whether or not it was
					// RouteDetails.
					activity.onResultMessage(m.data);
				}

			}
            break;
        }
    }
}
