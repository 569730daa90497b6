/*
 * Drives a route-list fragment by turning EventBus messages into requests to a background service
 * and handing the typed replies to the fragment. Each request intent carries this handler's hash
 * code as owner, the request code and the caller's Bundle. On Android O and later the service is
 * started with startForegroundService. Some requests run only when the network is connected, and
 * some show a waiting dialog. The 201 success branch casts the reply and passes it to one of the
 * fragment's bindData overloads. When offline, city loading reads local storage instead and
 * refills the session's city list through updateCities.
 */
package app.handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.AdvertCards;
import me.solledor.android.model.BannersResponse;
import me.solledor.android.model.City2;
import me.solledor.android.model.CountriesResponse;
import me.solledor.android.model.CountryCitiesResponse;
import me.solledor.android.model.EmailStatus;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

import app.media.CitiesLoadTask;
import app.media.CityCacheTask;
import app.util.SolleDorUtils;

public class RouteListHandler extends BaseMessageHandler {
    private final static String LOG_TAG = "SolleDor." + RouteListHandler.class.getSimpleName();

    /**
     * The activity, fragment and session fields used below are inherited from the base class,
     * which receives the fragment here.
     */
    public RouteListHandler(BaseFragment fragment, SessionState session) {
        super(fragment, session);
    }


    /**
     * Clears and refills the list returned by session.getCityList() rather than replacing it. That
     * list holds the same City2 objects as results, so the first calculateDistance pass works on
     * the very elements that City2.DistanceComparator then sorts. The last pass computes distances
     * again over the sorted list, using the same last known location. Only when isRemote is true
     * are the results handed to CityCacheTask. The offline path below passes false, so cities
     * loaded from local storage are not cached again.
     */
    private void updateCities(List<City2> results, boolean isRemote) {
        List<City2> existed = session.getCityList();
        existed.clear();
        existed.addAll(results);
        int count = results.size();
        for (int index = 0; index < count; ++index) {
            results.get(index).calculateDistance(session.getLastKnownLocation());
        }
        if (isRemote) {
            CityCacheTask task = new CityCacheTask();
            task.execute(results);
        }
        Collections.sort(existed, new City2.DistanceComparator());
        count = existed.size();
        for (int index = 0; index < count; ++index) {
            existed.get(index).calculateDistance(session.getLastKnownLocation());
        }
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        // Every message is logged at debug level under its code name, including replies that
        // checkOwner will later reject.
        Timber.tag(LOG_TAG).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        switch (message.code) {
            case 101:
                // When online, cities are requested from the server and no waiting dialog is
                // shown. If the service fails to start, the exception is only printed.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_CITIES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras((Bundle) message.data);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // offline: fall back to locally stored cities
                    CitiesLoadTask task = new CitiesLoadTask(new CitiesLoadTask.CitiesLoadListener() {
                        @Override
                        public void onCitiesLoaded(final List<City2> results) {
                            // An empty local result leaves the session list and the fragment
                            // untouched. Either way, the waiting dialog is dismissed once the
                            // local load ends.
                            if (results.size() > 0) {
                                updateCities(results, false);
                                // The fragment reloads only after updateCities has refilled and
                                // sorted the session's city list.
                                fragment.loadData();
                            }
                            dismissWaitingDialog();
                        }
                    });
                    // The local load runs asynchronously, so handleMessage returns before the
                    // callback above fires.
                    task.execute();
                }
                break;
            case 102: {
                // The Bundle is cast before the network check, so a payload that is not a Bundle
                // throws even when offline.
                Bundle data1 = (Bundle) message.data;
                // Routes are requested only while online, and no waiting dialog is shown. When
                // offline the message is dropped silently, unlike 146, which sends regardless.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(data1);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            break;
            case 139: {

                // The dialog is shown only when online. Offline, no dialog appears and no request
                // is sent.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_BANNER");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras((Bundle) message.data);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    }
                    catch (Exception e){
                        // A failed start prints the exception and dismisses the dialog shown just
                        // above, so it does not stay open for a request that was never sent.
                        e.printStackTrace();
                        dismissWaitingDialog();
                    }
                }
            }
            break;
            // Sends the same routes action as 102, but without a network check and with the
            // waiting dialog shown first. A 201 reply to either code reaches the fragment the same
            // way.
            case 146: {
                showWaitingDialog();
                Bundle data1 = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data1);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    dismissWaitingDialog();
                }
            }
            break;
            // Bookmark status has no case in the 201 switch, so its success reply only dismisses
            // the waiting dialog.
            case 155: {
                showWaitingDialog();
                Bundle data = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data);

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    dismissWaitingDialog();
                }
            }
            break;
            // success response; requestMessage holds the code of the original request
            case 201: {
                // A reply rejected by checkOwner skips this dispatch but still dismisses the
                // dialog below.
                if (checkOwner(message)) {
                    switch (message.requestMessage) {
                        case 139: {
                            BannersResponse data = (BannersResponse) message.data;
                            fragment.bindData(data);
                        }
                        break;
                        // Replies for route lists (102, 146), top-listen routes (141) and popular
                        // routes (142) pass the whole Message2 to bindData. The fragment therefore
                        // receives the request code along with the data.
                        case 102:
                        case 141:
                        case 142:
                        case 146:
                            fragment.bindData(message);
                            break;
                        case 143: {
                            // The nearest-city reply is a CountryCitiesResponse, and the
                            // nearest-country reply below is a CountriesResponse. Each cast throws
                            // if the service returns another type.
                            CountryCitiesResponse data = (CountryCitiesResponse) message.data;
                            fragment.bindData(data);
                        }
                        break;
                        case 144: {
                            CountriesResponse data = (CountriesResponse) message.data;
                            fragment.bindData(data);
                        }
                        break;
                        case 152: {
                            // The login data is saved before fragment.onRefresh runs, so the
                            // refresh happens only after the new login data is stored. No request
                            // with code 152 is sent from this handler.
                            LoginResult2 result = (LoginResult2) message.data;
                            saveLoginData(result);
                            fragment.onRefresh();
                        }
                        break;
                        case 166: {
                            AdvertCards response = (AdvertCards) message.data;
                            fragment.bindData(response);
                        }
                        break;
                        // The newsletter status (167) and subscribe (168) replies both carry an
                        // EmailStatus and go to the same bindData overload.
                        case 167:
                        case 168: {
                            EmailStatus data2 = (EmailStatus) message.data;
                            fragment.bindData(data2);
                        }
                        break;
                    }
                }
                // The waiting dialog is dismissed for every 201 reply, whatever its request code
                // and whether or not checkOwner passed.
                dismissWaitingDialog();
            }
            break;
            case 301: {
                // Unlike 201, an error dismisses the dialog only when the reply passes checkOwner.
                // The fragment is not told about the failure, only the log records it.
                if (checkOwner(message)) {
                    Timber.tag(LOG_TAG).e("%s error %s", "[handleMessage]:", message.data);
                    dismissWaitingDialog();
                }
            }
            break;
            case 302:
                // A 302 reply owned by this handler calls refreshToken. No dialog is dismissed
                // here, so any waiting dialog stays until another reply closes it.
                if (checkOwner(message)) {
                    refreshToken();
                }
                break;
            // Top-listen (141), popular (142), nearest-city (143) and nearest-country (144)
            // requests follow the same pattern as 102. They are sent only while online and show no
            // dialog, a failed service start is only printed, and the Bundle cast happens before
            // the network check.
            case 141: {
                Bundle data2 = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_TOP_LISTEN_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(data2);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            break;
            case 142: {
                Bundle data2 = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POPULAR_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(data2);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            break;
            case 143: {
                Bundle data2 = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_NEAREST_CITY");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(data2);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            break;
            case 144: {
                Bundle data2 = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_NEAREST_COUNTRY");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(data2);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            break;
            // Ad cards are requested without a network check and with the waiting dialog shown. If
            // the service fails to start, the dialog is dismissed at once.
            case 166:{

                showWaitingDialog();
                Bundle data1 = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_LIST_AD_CARD");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data1);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    dismissWaitingDialog();
                }
            }
            break;
            // The newsletter status request shows the waiting dialog and is sent regardless of
            // network state. Its 201 reply is bound as an EmailStatus.
            case 167:{
                showWaitingDialog();
                Bundle data1 = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_STATUS_OF_NEWSLETTER");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data1);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    dismissWaitingDialog();
                }
            }
                break;
            // Subscribing an email uses the same dialog and error handling as 167, and its 201
            // reply goes through the same EmailStatus branch.
            case 168:{
                showWaitingDialog();
                Bundle data1 = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SUBSCRIBE_EMAIL_FOR_NEWSLETTER");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data1);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    dismissWaitingDialog();
                }
            }
                break;
        }
    }
}
