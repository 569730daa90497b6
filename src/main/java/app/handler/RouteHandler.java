/*
 * Loads cities, route stats and banners for a fragment. A cities request goes to AppService when
 * the device is online; when offline, CitiesLoadTask reads the cached city list instead. Both
 * paths end in updateCityList, which replaces the session's city list, computes distances from the
 * last known location and sorts the cities by distance, writing the cache only when the list came
 * from the server. Routes and banners requests go out only when online. Their 201 replies are
 * bound to the fragment as StatsResponse and BannersResponse.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BannersResponse;
import me.solledor.android.model.City2;
import me.solledor.android.model.City2.DistanceComparator;
import me.solledor.android.model.CountryCitiesResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.StatsResponse;

import org.greenrobot.eventbus.Subscribe;

import app.media.CitiesLoadTask;
import app.media.CitiesLoadTask.CitiesLoadListener;
import app.media.CityCacheTask;

import timber.log.Timber;

import static app.util.SolleDorUtils.isNetworkConnected;

public class RouteHandler extends BaseMessageHandler {
    private boolean loadedOnce = false;

    private static final String TAG6 = "SolleDor." + RouteHandler.class.getSimpleName();

    private Map<String, String> stringMap = new HashMap<>();

    public RouteHandler(BaseFragment fragment, SessionState session) {
        super(fragment, session);
    }

    /**
     * update session city list and optionally the city cache
     *
     * @param writeCache     if true will write cache, else no
     */
    private void updateCityList(List<City2> cachedCityList, boolean writeCache) {
        // The session list is cleared and refilled in place, so anything holding this list
        // reference sees the new contents.
        List<City2> cities = session.getCityList();
        cities.clear();
        cities.addAll(cachedCityList);
        final int le = cachedCityList.size();
        // Distances are set on the source list's City2 objects; because cities holds the same
        // references after addAll, the sort below sees those values.
        for (int i = 0; i < le; i++) {
            cachedCityList.get(i).calculateDistance(session.getLastKnownLocation());
        }

        // Only the server path writes the cache, and the offline path passes false so it does not
        // rewrite what it has just read.
        if (writeCache) {
            new CityCacheTask().execute(cachedCityList);
        }
        Collections.sort(cities, new DistanceComparator());

        for (int i = 0, len = cities.size(); i < len; i++) {
            cities.get(i).calculateDistance(session.getLastKnownLocation());
        }
    }

    private void onCitiesLoaded() {
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag(TAG6).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        switch (message.code) {
            case 201: // RESPONSE_FROM_SERVER_RESULT
                if (checkOwner(message)) {
                    switch (message.requestMessage) {
                        case 101: // REQUEST_TO_SERVER_CITIES
                            CountryCitiesResponse countryCitiesResponse = (CountryCitiesResponse) message.data;
                            // An empty city list leaves the session list as it was, but the
                            // fragment still reloads its data.
                            if (countryCitiesResponse.getCities().size() > 0) {
                                updateCityList(countryCitiesResponse.getCities(), true);
                            }
                            fragment.loadData();
                            if (!loadedOnce) {
                                onCitiesLoaded();
                            }
                            break;
                        case 139:
                            BannersResponse bannersResponse = (BannersResponse) message.data;
                            fragment.bindData(bannersResponse);
                            break;
                        case 102: // REQUEST_TO_SERVER_ROUTES
                            StatsResponse statsResponse = (StatsResponse) message.data;
                            fragment.bindData(statsResponse);
                            break;
                        case 152: // refresh token request
                            saveLoginData((LoginResult2) message.data);
                            fragment.onRefresh();
                            break;
                    }
                }
                // The waiting view is dismissed for every result message, whether or not this
                // handler owns it.
                dismissWaitingDialog();
                break;
            case 301: // RESPONSE_SERVER_ERROR
                // Unlike a result, an error dismisses the waiting view only when this handler owns
                // the request, and nothing is bound to the fragment.
                if (checkOwner(message)) {
                    Timber.tag(TAG6).e("%s error %s", "[handleMessage]:", message.data);
                    dismissWaitingDialog();
                }
                break;
            case 302: // token needs refreshing
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            case 101: // REQUEST_TO_SERVER_CITIES
                if (isNetworkConnected(activity)) {
                    {
                        Intent service = newRequestIntent(message.code);
                        service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_CITIES");
                        service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                        service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                        service.putExtras((Bundle) message.data);
                        // Any exception from startService is swallowed, so no reply follows and
                        // the cache is not read.
                        try { activity.startService(service); } catch (Exception e) { }
                    }
                } else {
                    // offline: load the cached city list instead
                    new CitiesLoadTask(new CitiesLoadListener() {
                        @Override
                        public void onCitiesLoaded(List<City2> cities) {
                            // An empty cache leaves the session list and the fragment as they
                            // were, but the waiting view is still dismissed below.
                            if (cities.size() > 0) {
                                updateCityList(cities, false);
                                fragment.loadData();
                            }
                            dismissWaitingDialog();
                        }
                    }).execute();
                }
                break;
            case 102: { // REQUEST_TO_SERVER_ROUTES
                Bundle options = (Bundle) message.data;
                // When offline, the routes request is dropped, with no reply and no cache
                // fallback.
                if (isNetworkConnected(activity)) {
                    {
                        Intent service = newRequestIntent(message.code);
                        service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                        service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                        service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                        service.putExtras(options);
                        activity.startService(service);
                    }
                }
                break;
            }
            case 139: {
                showWaitingDialog();
                if (isNetworkConnected(activity)) {
                    Intent service = newRequestIntent(message.code);
                    service.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_BANNER");
                    service.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    service.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    service.putExtras((Bundle) message.data);
                    // If the service cannot be started, the view shown above is dismissed at once,
                    // because no reply will arrive to dismiss it.
                    try { activity.startService(service); } catch (Exception e) { dismissWaitingDialog(); }
                }
                break;
            }
        }
    }
}
