/*
 * Loads, orders and shows the route lists of a library screen, driven by messages it receives.
 * Each request code either starts a background service with an intent that carries `hashCode()` as
 * owner and the code as request message, or, for downloaded routes and offline library pages,
 * loads routes locally. Server replies come back as code 201 or 301, and the 201 branch dispatches
 * on the reply's `requestMessage`. Route lists from the server, the offline loader and the
 * downloaded loader all pass through `arrangeRoutes`. `arrangeRoutes` computes distances, replaces
 * or appends to a session list, and rebuilds that list from the featured and distance-category
 * matches sorted by distance. Shared state lives in the session (route, downloaded and newest
 * lists, route count, transport and language totals) and in `pinnedRoutes`.
 */
package app.filter;

import app.handler.BaseMessageHandler;
import app.handler.Message2;
import app.handler.MessageDispatcher;

import app.media.DownloadedRoutesLoader;
import app.media.RouteLoadTask;
import app.media.RouteSaveTask;

import app.util.ListFilter;
import app.util.Predicate;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.model.Language2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.LanguageTotals;
import me.solledor.android.model.TransportTotals;
import me.solledor.android.model.Tour;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Extends `BaseMessageHandler`, which supplies the `session`, `activity` and `fragment` fields and
 * the `checkOwner`, `newRequestIntent` and waiting-dialog helpers used here, since none of them is
 * declared in this class.
 */
public class RoutePresenter extends BaseMessageHandler {
    private static final String TAG = "AudioTours." + RoutePresenter.class.getSimpleName();

    LibraryFragment view;
    /**
     * Holds the routes matched by the featured pass of the last `arrangeRoutes` run. Other codes
     * clear it first, but a 103 run keeps the previous contents when it finds no featured route.
     */
    List<Tour> pinnedRoutes;

    public RoutePresenter(LibraryFragment view, SessionState session) {
        super(view, session);
        this.view = view;
        pinnedRoutes = new ArrayList<>();
    }

    private void collectUnpinnedRoutes() {
        List<Tour> unpinned = new ArrayList<>();
        for (int i = 0; i < session.getRouteList().size(); i++) {
            if (!session.getRouteList().get(i).isPinnedSection()) {
                unpinned.add(session.getRouteList().get(i));
            }
        }
    }

    /**
     * Merges `routes` into the session list `temp`, which is changed in place and is the only
     * result. `message.requestMessage` decides whether `temp` is replaced or appended to, and
     * `cache` decides whether the incoming routes are handed to a save task.
     */
    private void arrangeRoutes(List<Tour> routes, Message2 message, boolean cache,
            List<Tour> temp) {

        int count = routes.size();
        for (int i = 0; i < count; i++) {
            Tour route = routes.get(i);
            // Each route's distance from the last known location is computed first, because the
            // `DistanceComparator` sort at the end orders by it.
            route.calculateDistance(session.getLastKnownLocation());
        }

        // Only the server path passes `cache` true, and there `requestMessage` is already the
        // request code. The offline and downloaded paths pass false, so `requestMessage` is
        // overwritten with the message's own code. An offline 102 therefore replaces the list and
        // an offline 103 appends to it.
        if (cache) {
            RouteSaveTask saveTask = new RouteSaveTask();
            saveTask.execute(routes);
        } else {
            message.requestMessage = message.code;
        }

        // these requests replace the target list instead of appending to it
        if (message.requestMessage == 102
                || message.requestMessage == 132
                || message.requestMessage == 119) {
            temp.clear();
        }

        temp.addAll(routes);
        // The total is taken here, before the category passes below, so it counts every route in
        // `temp`, including those the rebuild at the end leaves out.
        session.setTotalRouteItems(temp.size());

        // Both predicates test a string prefix. For example, a route whose distance category
        // begins with "bTours less than 5" matches only the second category pass below.
        final Predicate<Tour, String> categoryPredicate = new Predicate<Tour, String>() {
            @Override
            public boolean test(Tour route, String category) {
                return route.getDistanceCategory().startsWith(category);
            }
        };
        final Predicate<Tour, String> featuredPredicate = new Predicate<Tour, String>() {
            @Override
            public boolean test(Tour route, String category) {
                return route.getDistanceFeaturedTour().startsWith(category);
            }
        };

        ListFilter<String> filter = new ListFilter<>();
        List<Tour> unpinned = new ArrayList<>();
        List<Tour> pinned = new ArrayList<>();

        if (message.requestMessage == 103) {
            filter.filter(temp, new Predicate<Tour, String>() {
                @Override
                public boolean test(Tour route, String id) {
                    return id.equals(route.getId());
                }
            }, "-1", false);
            filter.filter(temp, featuredPredicate,
                    activity.getString(R.string.featured_tour), false);
        } else {
            // Every code except 103 resets `pinnedRoutes`, so a fresh load never carries over
            // featured routes from an earlier list.
            pinnedRoutes.clear();
        }

        pinned.clear();
        // The routes `filter` returns for the featured string are collected first and placed ahead
        // of all category matches in `unpinned`.
        pinned.addAll(filter.filter(temp, featuredPredicate,
                activity.getString(R.string.featured_tour), true));
        if (pinned.size() > 0) {
            pinnedRoutes = new ArrayList<>();
            pinnedRoutes.addAll(pinned);
            unpinned.addAll(pinned);
            // Removing the featured routes from `temp` keeps a featured route that also has a
            // distance category from being collected a second time by the passes below.
            temp.removeAll(pinnedRoutes);
        }

        pinned.clear();
        // Six passes run in a fixed order, from "aTours less than 2" to "fTours more than 100".
        // Each pass appends its matches to `unpinned`, so before sorting the list reads featured
        // first, then categories a to f.
        pinned.addAll(filter.filter(temp, categoryPredicate,
                "aTours less than 2", true));
        if (pinned.size() > 0) {
            unpinned.addAll(pinned);
        }

        pinned.clear();
        pinned.addAll(filter.filter(temp, categoryPredicate,
                "bTours less than 5", true));
        if (pinned.size() > 0) {
            unpinned.addAll(pinned);
        }

        pinned.clear();
        pinned.addAll(filter.filter(temp, categoryPredicate,
                "cTours less than 20", true));
        if (pinned.size() > 0) {
            unpinned.addAll(pinned);
        }

        pinned.clear();
        pinned.addAll(filter.filter(temp, categoryPredicate,
                "dTours less than 50", true));
        if (pinned.size() > 0) {
            unpinned.addAll(pinned);
        }

        pinned.clear();
        pinned.addAll(filter.filter(temp, categoryPredicate,
                "eTours less than 100", true));
        if (pinned.size() > 0) {
            unpinned.addAll(pinned);
        }

        pinned.clear();
        pinned.addAll(filter.filter(temp, categoryPredicate,
                "fTours more than 100", true));
        if (pinned.size() > 0) {
            unpinned.addAll(pinned);
        }

        // `temp` is refilled only from `unpinned`, so a route that is neither featured nor matches
        // one of the six category prefixes drops out of the list.
        temp.clear();
        // `Collections.sort` is stable, so routes at equal distance keep the featured-then-a-to-f
        // order built above.
        Collections.sort(unpinned, new Tour.DistanceComparator());
        if (!unpinned.isEmpty()) {
            // After sorting, index 0 is the shortest distance, and only that route gets the flag
            // here.
            unpinned.get(0).setClosetTour(true);
        }
        temp.addAll(unpinned);
    }

    /**
     * Handles code 132. Downloaded route directories are loaded asynchronously, and the callback
     * builds the filtered list and the totals, arranges the session's downloaded list and shows
     * it.
     */
    private void reloadDownloadedRoutes(final Message2 message) {
        Timber.tag(TAG).d("[reloadDownloadedRouteList]");

        session.getDownloadedRouteList();
        DownloadedRoutesLoader loader = new DownloadedRoutesLoader(
                new DownloadedRoutesLoader.RouteListCallback() {
                    @Override
                    public void onRoutesLoaded(List<String> rss) {
                        List<Tour> temp = new ArrayList<>();
                        List<Tour> rs = new ArrayList<>();
                        for (String dir : rss) {
                            // Each directory name is resolved to a full route. A null result is
                            // skipped, so it is neither shown nor counted.
                            Tour route = TourRepository.getFullRoute(dir);
                            if (route != null) {
                                if (route.getLanguage() != null
                                        && !TextUtils.isEmpty(
                                        route.getLanguage().getCode())) {
                                    // The route's language object is replaced by the first session
                                    // language with the same code, so later code sees the
                                    // session's instance. If the code is not found, or the session
                                    // list is empty, the route keeps its own language.
                                    if (!session.getLanguageList().isEmpty()) {
                                        for (int i = 0; i < session.getLanguageList().size(); i++) {
                                            Language2 current =
                                                    session.getLanguageList().get(i);
                                            if (current.getCode()
                                                    .equals(route.getLanguage().getCode())) {
                                                route.setLanguage(current);
                                                break;
                                            }
                                        }
                                    }
                                }

                                rs.add(route);
                            }
                        }

                        // Both filters are matched by substring. An empty filter passes every
                        // route, and, for example, a transport filter "Walk,Boat" passes a route
                        // whose transport name is "Walk".
                        String selectedTransport = session.getTransportFilterString();
                        String selectedLanguage = session.getLanguageFilterString();
                        int english = 0;
                        int arabic = 0;
                        int portugal = 0;
                        int dutch = 0;
                        int french = 0;
                        int spanish = 0;
                        int german = 0;
                        int mandarin = 0;
                        int xhosa = 0;
                        int russian = 0;
                        int walk = 0;
                        int cycle = 0;
                        int drive = 0;
                        int boat = 0;
                        int train = 0;
                        // The totals are counted over every loaded route, not only the ones that
                        // pass the filters. Their counts therefore stay the same when a filter is
                        // changed.
                        for (int i = 0; i < rs.size(); i++) {
                            Tour route = rs.get(i);
                            if ((TextUtils.isEmpty(selectedTransport))
                                    || (selectedTransport.contains(
                                    route.getTransport().getName()))) {
                                if ((TextUtils.isEmpty(selectedLanguage))
                                        || (route.getLanguage() != null && route.getLanguage().getCode() != null
                                        && selectedLanguage.contains(route.getLanguage().getCode()))) {
                                    temp.add(route);
                                }
                            }

                            // Only the first matching name counts, tested in the order Walk,
                            // Cycle, Drive, Boat, Train. A name containing none of these adds to
                            // no total.
                            if (route.getTransport().getName().contains("Walk")) {
                                walk++;
                            } else if (route.getTransport().getName()
                                    .contains("Cycle")) {
                                cycle++;
                            } else if (route.getTransport().getName()
                                    .contains("Drive")) {
                                drive++;
                            } else if (route.getTransport().getName()
                                    .contains("Boat")) {
                                boat++;
                            } else if (route.getTransport().getName()
                                    .contains("Train")) {
                                train++;
                            }
                            // Codes are tested by substring in the order zh, ru, nl, fr, en, de,
                            // es, ar, pt, xh, and only the first hit counts. A code "es-ar" would
                            // count as Spanish because "es" is tested before "ar".
                            if (route.getLanguage() == null
                                    || route.getLanguage().getCode() == null) {
                                // a route without a language code adds to no language total
                            } else if (route.getLanguage().getCode().contains("zh")) {
                                mandarin++;
                            } else if (route.getLanguage().getCode()
                                    .contains("ru")) {
                                russian++;
                            } else if (route.getLanguage().getCode()
                                    .contains("nl")) {
                                dutch++;
                            } else if (route.getLanguage().getCode()
                                    .contains("fr")) {
                                french++;
                            } else if (route.getLanguage().getCode()
                                    .contains("en")) {
                                english++;
                            } else if (route.getLanguage().getCode()
                                    .contains("de")) {
                                german++;
                            } else if (route.getLanguage().getCode()
                                    .contains("es")) {
                                spanish++;
                            } else if (route.getLanguage().getCode()
                                    .contains("ar")) {
                                arabic++;
                            } else if (route.getLanguage().getCode()
                                    .contains("pt")) {
                                portugal++;
                            } else if (route.getLanguage().getCode()
                                    .contains("xh")) {
                                xhosa++;
                            }
                        }

                        // Both totals objects replace what the session held, so they reflect only
                        // this reload.
                        TransportTotals totalTransports = new TransportTotals();
                        totalTransports.setWalk(walk);
                        totalTransports.setCycle(cycle);
                        totalTransports.setBoat(boat);
                        totalTransports.setTrain(train);
                        totalTransports.setDrive(drive);
                        session.setTotalTransports(totalTransports);

                        LanguageTotals totalLanguages = new LanguageTotals();
                        totalLanguages.setZhCN(mandarin);
                        totalLanguages.setRuRU(russian);
                        totalLanguages.setNl(dutch);
                        totalLanguages.setFr(french);
                        totalLanguages.setEn(english);
                        totalLanguages.setDe(german);
                        totalLanguages.setEs(spanish);
                        totalLanguages.setAr(arabic);
                        totalLanguages.setPt(portugal);
                        totalLanguages.setXh(xhosa);
                        session.setTotalLanguages(totalLanguages);

                        // Arrange routes
                        arrangeRoutes(temp, message, false,
                                session.getDownloadedRouteList());
                        // `arrangeRoutes` has just rebuilt the session's downloaded list in place.
                        // The cast requires that list to be an `ArrayList`.
                        view.showRoutes((ArrayList<Tour>) session.getDownloadedRouteList());
                        dismissWaitingDialog();
                        view.setLoadingVisible(false);
                    }
                });
        loader.execute();
    }

    /**
     * Receives every posted `Message2` through the event bus and dispatches on `code`. Request
     * codes start work, 201 carries a server result, and 301 carries a failure.
     */
    @Subscribe
    @Override
    public void handleMessage(Message2 message) {
        Timber.tag(TAG).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(
                message.code));
        int what = message.code;
        switch (what) {
            // result of a server request
            case 201: {
                // Only a result that `checkOwner` accepts is handled. Otherwise neither the
                // waiting dialog nor the loading indicator is changed by this branch.
                if (checkOwner(message)) {
                    if (message.requestMessage == 127) {
                        StatsResponse statsResponse = (StatsResponse) message.data;
                        List<Tour> rs = statsResponse.getRoutes();
                        if (rs.size() > 0) {
                            // The newest list is replaced only when the reply has routes, so an
                            // empty reply leaves the previous newest routes in place.
                            List<Tour> temp = session.getRouteNewestList();
                            temp.clear();
                            temp.addAll(rs);
                            fragment.loadData();
                        }
                        // Returning here skips the dialog dismissal and the loading-indicator
                        // reset that follow the if chain.
                        return;
                    } else if (message.requestMessage == 156) {
                        StatsResponse statsResponse = (StatsResponse) message.data;
                        List<Tour> rs = statsResponse.getRoutes();
                        if (rs.size() > 0) {
                            // Favorites are shown as returned, without filtering or arranging. An
                            // empty reply shows a new empty list.
                            view.showRoutes((ArrayList<Tour>) rs);
                        } else {
                            view.showRoutes(new ArrayList<Tour>());
                        }
                    } else if (message.requestMessage == 102) {
                        StatsResponse statsResponse = (StatsResponse) message.data;

                        Timber.tag(TAG).d("%s size %d", "[handleMessage]:",
                                statsResponse.getRoutes().size());

                        // On this path the totals come from the server instead of being counted
                        // locally as in `reloadDownloadedRoutes`.
                        session.setTotalTransports(statsResponse.getTotalTransports());
                        session.setTotalLanguages(statsResponse.getTotalLanguages());

                        if (statsResponse.getRoutes().size() > 0) {
                            List<Tour> displayGalleries = new ArrayList<>();
                            List<Tour> rs = statsResponse.getRoutes();
                            String selectedTransport = session.getTransportFilterString();
                            String selectedLanguage = session.getLanguageFilterString();
                            // Uses the same substring filters as the downloaded path, but on the
                            // server's routes.
                            for (int i = 0; i < rs.size(); i++) {
                                Tour route = rs.get(i);
                                if ((TextUtils.isEmpty(selectedTransport))
                                        || (selectedTransport.contains(
                                        route.getTransport().getName()))) {
                                    if ((TextUtils.isEmpty(selectedLanguage))
                                            || selectedLanguage.contains(
                                            route.getLanguage().getCode())) {
                                        displayGalleries.add(route);
                                    }
                                }
                            }

                            // `cache` is true, so the server routes are handed to the save task.
                            // `requestMessage` stays 102, which makes `arrangeRoutes` replace the
                            // session route list.
                            arrangeRoutes(displayGalleries, message, true,
                                    session.getRouteList());
                            collectUnpinnedRoutes();
                            view.showRoutes((ArrayList<Tour>) session.getRouteList());
                        } else {
                            // An empty reply is shown directly, and the session route list keeps
                            // its previous contents.
                            view.showRoutes((ArrayList<Tour>) statsResponse.getRoutes());
                        }
                    }
                    dismissWaitingDialog();
                    view.setLoadingVisible(false);
                }
                break;

            }

            // server request failed
            case 301: {
                if (checkOwner(message)) {
                    Timber.tag(TAG).e("%s error %s", "[handleMessage]:", message.data);
                    // A failed library page reaches showRoutes(null), which releases the paging lock.
                    if (message.requestMessage == 102) view.showRoutes(null);
                }
                // Unlike the 201 branch, these two calls run whether or not `checkOwner` accepts
                // the message.
                dismissWaitingDialog();
                view.setLoadingVisible(false);
                break;
            }

            // Posts a rating. The message data must be a `Bundle`, whose extras are copied into
            // the intent after the owner and request-message extras.
            case 116: {
                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_RATING");
                // Each request intent carries this presenter's `hashCode()` as owner and the code
                // as request message. The 201 branch tests `requestMessage` against the same codes
                // 127, 156 and 102.
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",
                        message.code);
                intent.putExtras((Bundle) message.data);
                try {
                    activity.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 119: {
                view.setLoadingVisible(true);
                Bundle bundle = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction(
                        "me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_PURCHASES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",
                        message.code);
                intent.putExtras(bundle);

                try {
                    // From Android O on, the service is started with `startForegroundService`,
                    // which the platform requires for services started while the app may be in the
                    // background. Any exception is only printed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            // Requests the newest purchased routes. The reply is handled by the 127 case of the
            // 201 branch, which fills the session's newest list.
            case 127: {
                Bundle bundle = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction(
                        "me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_NEWEST_PURCHASES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",
                        message.code);
                intent.putExtras(bundle);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Shows the loading indicator before the asynchronous reload, and the reload's
            // callback hides it.
            case 132: {
                view.setLoadingVisible(true);
                reloadDownloadedRoutes(message);
                break;
            }
            // Updates a bookmark without a dialog or loading indicator, and nothing in the 201
            // branch handles its reply.
            case 155: {
                Bundle bundle = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction(
                        "me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",
                        message.code);
                intent.putExtras(bundle);
                try {
                    activity.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Requests favorites without extras, and the 156 case of the 201 branch shows the
            // reply.
            case 156: {
                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction(
                        "me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_FAVORITES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",
                        message.code);
                try {
                    activity.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            // Both codes send the same library request, and only `arrangeRoutes` treats them
            // differently, with 102 replacing the route list and 103 appending to it.
            case 102:
            case 103: {
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    view.setLoadingVisible(true);
                    Bundle bundle = (Bundle) message.data;
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LIBRARY");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",
                            message.code);
                    intent.putExtras(bundle);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // offline: load the city's routes locally
                    Bundle bundle = (Bundle) message.data;
                    // Without a `city_id` no local load runs, and only the loading indicator is
                    // reset.
                    if (bundle.getString("city_id") != null) {
                        // The bundle must hold numeric strings for `city_id`, `start` and `limit`,
                        // or `parseInt` throws. For example, "12", "0" and "20" make the call
                        // below `task.execute(12, 20, 0)`, passing city, limit, start in that
                        // order.
                        int cityId = Integer.parseInt(
                                bundle.getString("city_id"));
                        int start = Integer.parseInt(
                                bundle.getString("start"));
                        RouteLoadTask task = new RouteLoadTask(new RouteLoadTask.ResultListener() {
                            @Override
                            public void onResult(StatsResponse statsResponse) {
                                if (statsResponse.getRoutes() != null
                                        && statsResponse.getRoutes()
                                        .size() > 0) {
                                    // `cache` is false, so `requestMessage` becomes this message's
                                    // code, 102 or 103, before the replace-or-append check.
                                    arrangeRoutes(statsResponse.getRoutes(), message,
                                            false,
                                            session.getRouteList());
                                    collectUnpinnedRoutes();
                                    // A non-empty page tells the fragment that more pages may
                                    // follow, and an empty page sets `noMoreUpdate` so paging can
                                    // stop. Both pass the total count from the result.
                                    BaseBundle extras = new Bundle();
                                    extras.putInt("total_count",
                                            statsResponse.getTotalCount());
                                    extras.putBoolean(
                                            "noMoreUpdate",
                                            false);
                                    fragment.bindData(extras);
                                } else {
                                    BaseBundle extras = new Bundle();
                                    extras.putInt("total_count",
                                            statsResponse.getTotalCount());
                                    extras.putBoolean(
                                            "noMoreUpdate",
                                            true);
                                    fragment.bindData(extras);
                                }

                                view.setLoadingVisible(false);
                            }
                        });
                        task.execute(cityId, Integer.parseInt(bundle.getString("limit")), start);
                    } else {
                        // The loading indicator is still hidden here, so the offline path without
                        // a city never leaves it showing.
                        view.setLoadingVisible(false);
                    }
                }
                break;
            }

            // Codes not listed above, including ones the handler does not use, are ignored.
            default: {
                break;
            }
        }
    }

}
