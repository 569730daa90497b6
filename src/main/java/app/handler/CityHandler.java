/*
 * Handles bus messages for the city screens. Request codes (follow, unfollow, cities by country)
 * become service intents tagged with this handler's hashCode and the request code, and result
 * codes come back through the same handleMessage. An owned result holding a non-empty
 * CountryCitiesResponse replaces the session's city list with those cities, sorted by
 * DistanceComparator, before the fragment binds the message. Every message first dismisses the
 * waiting dialog, and the request branches show it again.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.CityCacheTask;
import app.util.SolleDorUtils;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.City2;
import me.solledor.android.model.CountryCitiesResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class CityHandler extends BaseMessageHandler {
    private final static String logTag = "SolleDor." + CityHandler.class.getSimpleName();
    private Map<String, String> cityCache = new HashMap<String, String>();
    private boolean pending = false;

    public CityHandler(BaseFragment fragment, SessionState session) {
        super(fragment, session);
    }

    /**
     * Copies data into the session's list, computes each city's distance from the last known
     * location, optionally starts a CityCacheTask on data, then sorts the session list with
     * DistanceComparator. The first distance pass comes before the sort, which compares those
     * distances; an empty data list leaves the session list empty.
     */
    private void updateCityList(List<City2> data, boolean updateCache) {
        List<City2> cached = session.getCityList();
        // Mutates the list that getCityList returns rather than replacing it.
        cached.clear();
        cached.addAll(data);
        for (int j = 0, n = data.size(); j < n; j++) {
            City2 city = data.get(j);
            city.calculateDistance(session.getLastKnownLocation());
        }
        if (updateCache)
            new CityCacheTask().execute(data);
        Collections.sort(cached, new City2.DistanceComparator());
        for (int j = 0, n = cached.size(); j < n; j++) {
            City2 city = cached.get(j);
            city.calculateDistance(session.getLastKnownLocation());
        }
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(logTag).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        // Dismissed up front for every code, so no result or error leaves the dialog showing; the
        // request branches open it again.
        dismissWaitingDialog();
        switch (message.code) {
            case 302: // unauthorized
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            case 162: { // follow city
                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_CITY");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                // putExtras runs after the two puts above, so a Bundle key equal to either would
                // overwrite it; message.data must be a Bundle or this cast fails.
                intent.putExtras((Bundle) message.data);
                activity.startService(intent);
                break;
            }
            case 163: { // unfollow city
                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_CITY");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras((Bundle) message.data);
                activity.startService(intent);
                break;
            }
            case 138: { // cities by country
                Bundle b = (Bundle) message.data;
                // Without a network the message is dropped: no request is sent and no dialog is
                // shown.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_CITY_BY_COUNTRY");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(b);
                    activity.startService(intent);
                }
                break;
            }

            // Result:
            case 201: {
                if (checkOwner(message)) {
                    // A reply to request 152 carries a LoginResult2; it is saved, the fragment
                    // refreshes, and the return skips binding.
                    if (message.requestMessage == 152) {
                        LoginResult2 result = (LoginResult2) message.data;
                        saveLoginData(result);
                        fragment.onRefresh();
                        return;
                    }
                    if (message.data instanceof CountryCitiesResponse) {
                        CountryCitiesResponse cached = (CountryCitiesResponse) message.data;
                        if (!cached.getCities().isEmpty()) {
                            // false skips the cache task; an empty city list leaves the session
                            // list unchanged.
                            updateCityList(cached.getCities(), false);
                        }
                    }
                    // The whole message, not just its data, is bound for every owned result,
                    // including results that are not city lists.
                    fragment.bindData(message);
                    dismissWaitingDialog();
                }
                break;
            }
            case 301: { // server error
                if (checkOwner(message)) {
                    Timber.tag(logTag).e("%s error %s", "[handleMessage]:", message.data);
                    dismissWaitingDialog();
                }
                break;
            }
            default:
                break;
        }
    }
}
