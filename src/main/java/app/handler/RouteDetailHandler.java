/*
 * Sends requests from the route detail screen to a service as intents and applies the replies to
 * the session and the fragment. Each request intent carries this handler's hashCode as the owner
 * and the request code as the message. Replies 201 and 301 echo that code in requestMessage, which
 * picks the branch. Offline, route detail takes a second path: the route is read by id, stored as
 * the session's current route, and the fragment is then asked to load. Progress is shown through
 * routeView.setLoading rather than a waiting dialog, and download-state intents from the bus go to
 * the fragment unchanged.
 */
package app.handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.route.TourDetailFragment;
import app.media.RouteByIdLoader;
import app.media.RouteDetailLoader;
import app.util.SolleDorUtils;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Handles route detail, tracert start, rating, comment and bookmark requests for a TourDetailFragment. Only
 * owned 201 and 301 replies reach the fragment.
 */
public class RouteDetailHandler extends BaseMessageHandler {

    private static final String TAG19 = "TourApp." + RouteDetailHandler.class.getSimpleName();

    /**
     * Same object as fragment, kept with its concrete type for setLoading and
     * onReceiveDownloadState.
     */
    TourDetailFragment routeView;

    public RouteDetailHandler(TourDetailFragment view, SessionState session) {
        super(view, session);
        this.routeView = view;
    }

    @Subscribe
    @Override
    public void handleMessage(Message2 message) {
        Timber.tag(TAG19).d("%s %s", "[handleMessage]:",
                MessageDispatcher.codeName(message.code));

        switch (message.code) {
            // route detail request; loaded locally when there is no network
            case 104: {

                // The Bundle must hold "id" for the offline path, which passes
                // bundle.getString("id") to the loader.
                Bundle bundle = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    // Loading is switched on before the start so the fragment shows progress while
                    // the request runs; a start that throws switches it back off.
                    routeView.setLoading(true);
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_DETAIL");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(bundle);
                    try {
                        // From Android 8.0 (O), a background app may not use startService, so
                        // startForegroundService is used there. A failed start is printed and
                        // loading is turned off.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        }
                        else {
                            activity.startService(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        routeView.setLoading(false);
                    }
                } else {
                    routeView.setLoading(true);
                    // Offline, the route is looked up by id. A null result leaves the session's
                    // current route unchanged, yet fragment.loadData still runs, so the screen
                    // renders whatever route the session already holds.
                    RouteByIdLoader loader2 = new RouteByIdLoader(new RouteByIdLoader.ResultListener() {
                        @Override
                        public void onResult(Tour tour) {
                            if (tour!= null) {
                                session.setCurrentRoute(tour);

                            }

                            // The null check guards the deferred callback against a fragment that
                            // is not set.
                            if (fragment != null) {
                                fragment.loadData();
                            }
                        }
                    });
                    loader2.execute(bundle.getString("id"));

                }
                break;
            }

            // tracert start request
            case 125: {

                Bundle bundle = (Bundle) message.data;
                // Offline, the tracert start is skipped with no feedback and no loading indicator.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_TRACERT_START");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(bundle);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        }
                        else {
                            activity.startService(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            // rating post
            case 116: {

                // Rating turns loading on and sends without a network check; only a start that
                // throws switches loading off here.
                routeView.setLoading(true);
                Bundle bundle = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_RATING");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(bundle);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    }
                    else {
                        activity.startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    routeView.setLoading(false);
                }
                break;
            }

            // comment post (TourDetailFragment's comment result), sent as CommentHandler sends it
            case 115: {
                // Uses startService at every SDK level, unlike the other requests here, and shows
                // no loading state.
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_COMMENT");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras((Bundle) message.data);
                activity.startService(intent);
                break;
            }

            // bookmark status update
            case 155: {

                // Bookmark updates are sent only when online and show no progress.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Bundle bundle = (Bundle) message.data;
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(bundle);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        }
                        else {
                            activity.startService(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            }


            // request result
            case 201: {
                if (checkOwner(message)) {
                    // For a detail reply the tour becomes the session's current route and
                    // RouteDetailLoader runs on it. loadData runs even when the tour is null.
                    if (message.requestMessage == 104) {
                        Tour tour = (Tour) message.data;
                        if (tour != null) {
                            session.setCurrentRoute(tour);
                            RouteDetailLoader task = new RouteDetailLoader();
                            task.execute(tour);
                        }
                        fragment.loadData();
                    }
                    else if (message.requestMessage == 116 || message.requestMessage == 115) {
                        // Rating and comment replies share one path: the fragment receives the
                        // BaseResponse.
                        BaseResponse response = (BaseResponse) message.data;
                        fragment.bindData(response);
                    }
                }
                break;
            }

            // request failed
            case 301: {
                if (checkOwner(message)) {
                    Timber.tag(TAG19).e("%s error %s", "[handleMessage]:", message.data);

                    // Tracert-start failures are only logged; every other failed request hands
                    // message.data to the fragment.
                    if (message.requestMessage != 125) {
                        fragment.bindData(message.data);
                    }
                }
                break;
            }
        }
    }

    /**
     * EventBus delivers Intent events here by parameter type, and each one goes on to routeView
     * without filtering.
     */
    @Subscribe
    public void onReceiveDownloadState(Intent intent) {
        routeView.onReceiveDownloadState(intent);
    }

}
