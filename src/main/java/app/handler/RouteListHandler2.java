/*
 * Loads route lists, from the server through a service or from local storage, and turns them into
 * a sorted list for RouteListFragment. Requests 102 and 103 fetch routes online or read them by
 * city offline. 119 and 127 request purchase lists, 132 rebuilds the downloaded list from stored
 * ids, and 155 posts a bookmark change. Offline data and owned 201 replies go through
 * sortAndFilterRoutes, which computes distances, merges the tours into a session list, groups
 * featured and distance buckets, and sorts. showUnpinnedRoutes then publishes the non-pinned part,
 * and bindData gets total_count and noMoreUpdate for paging. The session's route lists are shared
 * state that these steps clear, fill and reorder in place.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.DownloadedRoutesLoader;
import app.media.RouteLoadTask;
import app.media.RouteSaveTask;
import app.util.SolleDorUtils;
import app.util.ListFilter;
import app.util.Predicate;
import app.util.TourRepository;
import me.solledor.android.R;
import me.solledor.android.fragment.RouteListFragment;
import me.solledor.android.model.LanguageTotals;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TransportTotals;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RouteListHandler2 extends BaseMessageHandler {

    private static final String TAG18 = "TourApp." + RouteListHandler2.class.getSimpleName();

    private int requestType = -1;
    /**
     * Holds the featured tours from the last sort. Any request other than 103 clears it, and a
     * pass that finds featured tours replaces it.
     */
    List<Tour> featuredRoutes = new ArrayList<>();
    /**
     * Same object as fragment, typed for setRoutes, submitRoutes, getSortOrder, refreshAdapter and
     * onReceiveDownloadState.
     */
    RouteListFragment routeListFragment;


    public RouteListHandler2(RouteListFragment view, SessionState session, int requestType) {
        super(view, session);
        this.requestType = requestType;
        this.routeListFragment = view;
    }

    /**
     * Builds a new list of the tours in session.getRouteList whose isPinnedSection is false and
     * hands it to the fragment; the session list is left as it is. Example: [P, A, B] with only P
     * pinned gives [A, B].
     */
    private void showUnpinnedRoutes() {
        ArrayList<Tour> unpinnedRoutes = new ArrayList<>();
        for (Tour tour: session.getRouteList()) {
            if (!tour.isPinnedSection()) {
                unpinnedRoutes.add(tour);
            }
        }
        routeListFragment.setRoutes(unpinnedRoutes);
    }


    /**
     * Merges routes into routeList, then rebuilds routeList in place as featured tours followed by
     * the a to f distance buckets, and sorts it. message.requestMessage decides whether routeList
     * is emptied first. With networkIsConnected false it is overwritten with message.code, so an
     * offline 102 or a 132 starts from empty while an offline 103 appends. The caller's Message2
     * is changed by this. routeList ends holding only the tours the filter passes returned.
     */
    private void sortAndFilterRoutes(List<Tour> routes, Message2 message, boolean networkIsConnected, List<Tour> routeList) {

        int len = routes.size();
        // Distances are computed from session.getLastKnownLocation for each incoming tour only;
        // tours already in routeList are not recomputed.
        for (int i = 0; i < len; i++) {
            Tour item = routes.get(i);
            item.calculateDistance(session.getLastKnownLocation());
        }
        // Only online batches go to RouteSaveTask; the offline callers pass data read locally.
        if (networkIsConnected) {
            new RouteSaveTask().execute(routes);
        }
        else {
            message.requestMessage = message.code;
        }

        // if new fetch data, clear them all
        if (message.requestMessage == 102 ||
            message.requestMessage == 132 ||
            message.requestMessage == 119) {
            // 102, 132 and 119 start a fresh list; other codes, such as 103, add the new batch to
            // what routeList already holds.
            routeList.clear();
        }

        routeList.addAll(routes);
        // Counted after the merge and before bucketing can drop tours. Example: 20 held plus 10
        // new gives 30.
        session.setTotalRouteItems(routeList.size());

        // Matches by prefix: a tour whose distance category begins with "bTours less than 5" is
        // picked by the b pass.
        Predicate<Tour, String> categoryPredicate = new Predicate<Tour, String>() {
            @Override
            public boolean test(Tour value, String test) {
                return value.getDistanceCategory().startsWith(test);
            }
        };

        Predicate<Tour, String> featuredPredicate;
        featuredPredicate = new Predicate<Tour, String>() {
            @Override
            public boolean test(Tour value, String test) {
                return value.getDistanceFeaturedTour().startsWith(test);
            }
        };

        // Each pass filters routeList. Its result is cast to ArrayList, so the cast throws if
        // filter returns any other List type.
        ListFilter<String> lf = new ListFilter<>();

        // construct distance category data to routeList
        // aTours less than 2
        // bTours less than 5
        // cTours less than 20
        // dTours less than 50
        // eTours less than 100
        // fTours more than 100

        List<Tour> newArray = new ArrayList<>();
        List<Tour> result = new ArrayList<>();

        // For 103, featuredRoutes keeps what earlier pages found; any other code clears it.
        if (message.requestMessage == 103) {
            lf.filter(routeList, new Predicate<Tour, String>() {
                @Override
                public boolean test(Tour value, String test) {
                    return (test.equals(value.getId()));
                }
            }, "-1", false);
            lf.filter(routeList, featuredPredicate, activity.getString(R.string.distance_feature_tour), false);
        }
        else {
            featuredRoutes.clear();
        }

        result.clear();
        result.addAll((ArrayList<Tour>) lf.filter(routeList, featuredPredicate,
                activity.getString(R.string.distance_feature_tour), true));
        // Featured tours go first in newArray and are removed from routeList, so the distance
        // passes below do not see them.
        if (result.size() > 0) {
            featuredRoutes = new ArrayList<>();
            featuredRoutes.addAll(result);
            newArray.addAll(result);
            routeList.removeAll(featuredRoutes);
        }

        result.clear();
        result.addAll((ArrayList<Tour>) lf.filter(routeList, categoryPredicate,
                "aTours less than 2", true));
        if (result.size() > 0) {
            newArray.addAll(result);
        }

        result.clear();
        result.addAll((ArrayList<Tour>) lf.filter(routeList, categoryPredicate,
                "bTours less than 5", true));
        if (result.size() > 0) {
            newArray.addAll(result);
        }

        result.clear();
        result.addAll((ArrayList<Tour>) lf.filter(routeList, categoryPredicate,
                "cTours less than 20", true));
        if (result.size() > 0) {
            newArray.addAll(result);
        }

        result.clear();
        result.addAll((ArrayList<Tour>) lf.filter(routeList, categoryPredicate,
                "dTours less than 50", true));
        if (result.size() > 0) {
            newArray.addAll(result);
        }

        result.clear();
        result.addAll((ArrayList<Tour>) lf.filter(routeList, categoryPredicate,
                "eTours less than 100", true));
        if (result.size() > 0) {
            newArray.addAll(result);
        }

        result.clear();
        result.addAll((ArrayList<Tour>) lf.filter(routeList, categoryPredicate,
                "fTours more than 100", true));
        if (result.size() > 0) {
            newArray.addAll(result);
        }

        // newArray now holds every gathered tour; routeList is emptied so it can be refilled in
        // sorted order.
        routeList.clear();
        // "rating" sorts by BayesAverageComparator. Any other value sorts by distance and marks
        // the first tour with setClosetTour(true), and the isEmpty check keeps get(0) from
        // throwing. Collections.sort is stable, so the featured-then-bucket order survives only
        // among tours the comparator ranks equal.
        if (routeListFragment.getSortOrder().equals("rating")) {
            Collections.sort(newArray, new Tour.BayesAverageComparator());
        }
        else {
            Collections.sort(newArray, new Tour.DistanceComparator());
            if (!newArray.isEmpty()) {
                newArray.get(0).setClosetTour(true);
            }
        }

        routeList.addAll(newArray);
    }

    /**
     * Rebuilds session.getDownloadedRouteList from the ids DownloadedRoutesLoader reports, and
     * refreshes the session's transport and language totals on the way. All work after loading
     * happens in the callback, which ends by submitting the list, refreshing the adapter and
     * dismissing the dialog shown by case 132.
     */
    private void reloadDownloadedRoutes(Message2 message) {
        // A final local so the anonymous callback can pass the message on to sortAndFilterRoutes.
        final Message2 message2 = message;
        Timber.tag(TAG18).d("[reloadDownloadedRouteList]");
        session.getDownloadedRouteList();
        DownloadedRoutesLoader loader = new DownloadedRoutesLoader(new DownloadedRoutesLoader.RouteListCallback() {
            @Override
            public void onRoutesLoaded(List<String> result) {

                List<Tour> filteredResult = new ArrayList<>();
                List<Tour> routes = new ArrayList<>();
                for (String id: result) {
                    // Ids with no stored full route are skipped.
                    Tour route = TourRepository.getFullRoute(id);
                    if (route != null) {
                        // The route's language is swapped for the session language entry with the
                        // same code. A route with no language, an empty code or an empty session
                        // language list keeps its language as loaded.
                        if (route.getLanguage() != null &&
                                !TextUtils.isEmpty(route.getLanguage().getCode()) &&
                                    !session.getLanguageList().isEmpty()) {
                            for (int i = 0; i < session.getLanguageList().size(); i++) {
                                if (session.getLanguageList().get(i).getCode().equals(route.getLanguage().getCode())) {
                                    route.setLanguage(session.getLanguageList().get(i));
                                    break;
                                }
                            }

                        }

                        routes.add(route);
                    }

                }

                // Begin process filtered items to view
                String transportName = session.getTransportFilterString();
                String languageCode = session.getLanguageFilterString();

                // processing Transport type and Language type specific counter
                int walkCounter = 0;
                int cycleCounter = 0;
                int boatCounter = 0;
                int trainCounter = 0;
                int driveCounter = 0;
                int enCounter = 0;
                int zhCounter = 0;
                int ruCounter = 0;
                int nlCounter = 0;
                int frCounter = 0;
                int deCounter = 0;
                int esCounter = 0;
                int arCounter = 0;
                int ptCounter = 0;
                int xhCounter = 0;

                // The filter strings match by substring, and an empty one lets every tour through.
                // The counters run for every loaded route, not only those passing the filter, so
                // the totals describe the whole downloaded set.
                for (int k = 0; k < routes.size(); k ++) {
                    Tour tour = routes.get(k);
                    // An empty filter string lets every tour through. Otherwise matching is by
                    // substring, so a filter of "en,fr" accepts codes "en" and "fr". Every route
                    // needs a transport here, or this throws NullPointerException.
                    if ((TextUtils.isEmpty(transportName) || transportName.contains(tour.getTransport().getName()))
                            && (TextUtils.isEmpty(languageCode) || (tour.getLanguage() != null && tour.getLanguage().getCode() != null && languageCode.contains(tour.getLanguage().getCode())))) {
                        filteredResult.add(tour);
                    }

                    // Names are tested for Walk, Cycle, Drive, Boat and Train in that order, and
                    // only the first hit is counted; a name matching none adds to no total.
                    if (tour.getTransport().getName().contains("Walk")) {
                        walkCounter++;
                    }
                    else if (tour.getTransport().getName().contains("Cycle")) {
                        cycleCounter++;
                    }
                    else if (tour.getTransport().getName().contains("Drive")) {
                        driveCounter++;
                    }
                    else if (tour.getTransport().getName().contains("Boat")) {
                        boatCounter++;
                    }
                    else if (tour.getTransport().getName().contains("Train")) {
                        trainCounter++;
                    }

                    // Codes are tested by substring in the order zh, ru, nl, fr, en, de, es, ar,
                    // pt, xh, and only the first hit counts. Example: "zh-CN" counts as zh, and
                    // "pt-BR" fails the nine earlier tests and counts as pt.
                    if (tour.getLanguage() == null || tour.getLanguage().getCode() == null) {
                        // a route without a language code adds to no language total
                    }
                    else if (tour.getLanguage().getCode().contains("zh")) {
                        zhCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("ru")) {
                        ruCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("nl")) {
                        nlCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("fr")) {
                        frCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("en")) {
                        enCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("de")) {
                        deCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("es")) {
                        esCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("ar")) {
                        arCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("pt")) {
                        ptCounter++;
                    }
                    else if (tour.getLanguage().getCode().contains("xh")) {
                        xhCounter++;
                    }
                }

                // These totals replace the session's previous values, including any set from a
                // server reply.
                TransportTotals totals = new TransportTotals();
                totals.setWalk(walkCounter);
                totals.setCycle(cycleCounter);
                totals.setBoat(boatCounter);
                totals.setTrain(trainCounter);
                totals.setDrive(driveCounter);
                session.setTotalTransports(totals);

                LanguageTotals languageTotals = new LanguageTotals();
                languageTotals.setZhCN(zhCounter);
                languageTotals.setRuRU(ruCounter);
                languageTotals.setNl(nlCounter);
                languageTotals.setFr(frCounter);
                languageTotals.setEn(enCounter);
                languageTotals.setDe(deCounter);
                languageTotals.setEs(esCounter);
                languageTotals.setAr(arCounter);
                languageTotals.setPt(ptCounter);
                languageTotals.setXh(xhCounter);
                session.setTotalLanguages(languageTotals);

                // End process filtered items to view

                sortAndFilterRoutes(filteredResult, message2, false, session.getDownloadedRouteList());
                // The sort call passed networkIsConnected false, which set message2's
                // requestMessage to 132 and emptied the downloaded list before the filtered routes
                // were merged in. The sorted list is handed over here.
                routeListFragment.submitRoutes(session.getDownloadedRouteList());
                routeListFragment.refreshAdapter();
                dismissWaitingDialog();
            }
        });
        loader.execute();
    }


    @Subscribe
    @Override
    public void handleMessage(Message2 message) {
        Timber.tag(TAG18).d("%s %s", "[handleMessage]:",
                MessageDispatcher.codeName(message.code));


        // The dialog is not dismissed on entry; each reply path dismisses it itself.
        switch (message.code) {
            // route list requests; served offline from the local store when there is no network
            case 102:
            case 103:
            {
                // A final local so the RouteLoadTask callback can pass the original message to
                // sortAndFilterRoutes.
                final Message2 message2 = message;

                Bundle bundle = (Bundle) message.data;

                // Both codes use one service action; REQUEST_MESSAGE lets the reply tell 102 from
                // 103, which decides in sortAndFilterRoutes whether the list is cleared.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();
                    Intent intent = newRequestIntent(message.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(bundle);
                    activity.startService(intent);
                }
                else {
                    // Offline, routes for city_id are read locally. city_id, start and limit must
                    // parse as integers or parseInt throws NumberFormatException. Without city_id,
                    // only the dialog is dismissed.
                    String cityId = bundle.getString("city_id");
                    if (cityId != null) {
                        int id = Integer.parseInt(cityId);
                        int start = Integer.parseInt(bundle.getString("start"));
                        // Offline, results merge into session.getRouteList. Because requestMessage
                        // is set to the code, 102 replaces the list and 103 appends to it.
                        RouteLoadTask task = new RouteLoadTask(new RouteLoadTask.ResultListener() {
                            @Override
                            public void onResult(StatsResponse data1) {
                                // noMoreUpdate is false while a batch brings routes and true once
                                // one comes back empty; total_count is passed through either way.
                                if (data1.getRoutes() != null && data1.getRoutes().size() > 0) {
                                    sortAndFilterRoutes(data1.getRoutes(), message2, false, session.getRouteList());
                                    showUnpinnedRoutes();

                                    Bundle b = new Bundle();
                                    b.putInt("total_count", data1.getTotalCount());
                                    b.putBoolean("noMoreUpdate", false);
                                    fragment.bindData(b);
                                } else {
                                    Bundle b = new Bundle();
                                    b.putInt("total_count", data1.getTotalCount());
                                    b.putBoolean("noMoreUpdate", true);
                                    fragment.bindData(b);
                                }

                                dismissWaitingDialog();
                            }
                        });
                        // Arguments go in the order city id, limit, start. Example: city_id "7",
                        // start "20", limit "10" runs execute(7, 10, 20).
                        task.execute(id, Integer.parseInt(bundle.getString("limit")), start);
                    } else {
                        dismissWaitingDialog();
                    }
                }

                break;
            }

            // newest purchases request
            case 127:
            {
                Bundle bundle = (Bundle) message.data;

                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_NEWEST_PURCHASES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(bundle);
                activity.startService(intent);

                break;
            }

            // purchases request
            case 119:
            {
                Bundle bundle = (Bundle) message.data;

                showWaitingDialog();
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_PURCHASES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(bundle);
                activity.startService(intent);

                break;
            }

            // downloaded routes
            case 132:
            {
                // The dialog shown here is dismissed at the end of the loader callback.
                showWaitingDialog();
                reloadDownloadedRoutes(message);
                break;
            }

            // bookmark status update
            case 155:
            {
                // Unlike the other request cases, this one is sent without a network check.
                showWaitingDialog();
                Bundle bundle = (Bundle) message.data;
                Intent intent = newRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(bundle);
                activity.startService(intent);

                break;

            }

            // request result
            case 201:
            {
                // A reply that checkOwner rejects still reaches the dismiss at the end of the
                // case.
                if (checkOwner(message)) {
                    StatsResponse data = (StatsResponse) message.data;
                    Timber.tag(TAG18).d("%s size %d", "[handleMessage]:", data.getRoutes().size());

                    // Server totals replace the session's for every owned reply, before the branch
                    // on requestMessage.
                    session.setTotalTransports(data.getTotalTransports());
                    session.setTotalLanguages(data.getTotalLanguages());


                    // Newest purchases replace the contents of session.getRouteNewestList in
                    // place, and an empty reply leaves the old list. The return skips the dismiss
                    // at the end of the case, so this branch dismisses first.
                    if (message.requestMessage == 127) {
                        if (data.getRoutes().size() > 0) {
                            List<Tour> newRoutes = session.getRouteNewestList();
                            newRoutes.clear();
                            newRoutes.addAll(data.getRoutes());
                            fragment.loadData();
                        }
                        dismissWaitingDialog();
                        return;
                    }
                    else if (message.requestMessage == 119) {
                        if (data.getRoutes().size() > 0) {
                            // Purchased routes are filtered by substring against the session's
                            // transport and language strings before the merge. requestMessage 119
                            // makes sortAndFilterRoutes clear the session list first.
                            final List<Tour> newList = new ArrayList<Tour>();
                            List<Tour> rawList = data.getRoutes();
                            String transportName = session.getTransportFilterString();
                            String languageCode = session.getLanguageFilterString();

                            for (int i = 0; i < rawList.size(); i++) {
                                Tour tour = rawList.get(i);
                                if ((TextUtils.isEmpty(transportName) || transportName.contains(tour.getTransport().getName()))
                                        && (TextUtils.isEmpty(languageCode) || languageCode.contains(tour.getLanguage().getCode()))) {
                                    newList.add(tour);
                                }
                            }

                            sortAndFilterRoutes(newList, message, true, session.getRouteList());
                            showUnpinnedRoutes();
                            fragment.loadData();
                        }
                        dismissWaitingDialog();
                        return;
                    }
                    else {
                        // Other owned replies, such as 102 and 103, are merged and paged the same
                        // way as the offline path.
                        if (data.getRoutes().size() > 0) {
                            sortAndFilterRoutes(data.getRoutes(), message, true, session.getRouteList());
                            showUnpinnedRoutes();

                            Bundle b = new Bundle();
                            b.putInt("total_count", data.getTotalCount());
                            b.putBoolean("noMoreUpdate", false);
                            fragment.bindData(b);
                        } else {
                            // An empty 102 reply empties the session list, while an empty 103
                            // leaves earlier batches in place.
                            if (message.requestMessage == 102) {
                                session.getRouteList().clear();
                            }
                            Bundle b = new Bundle();
                            b.putInt("total_count", data.getTotalCount());
                            b.putBoolean("noMoreUpdate", true);
                            fragment.bindData(b);
                        }
                    }

                }
                dismissWaitingDialog();
                break;
            }

            // request failed
            case 301:
            {
                // Failures are only logged, and the dialog is dismissed whether or not checkOwner
                // accepts the reply.
                if (checkOwner(message)) {
                    Timber.tag(TAG18).e("%s error %s", "[handleMessage]:", message.data);
                }
                dismissWaitingDialog();
                break;
            }
        }
    }

    /**
     * Intent events from the bus go to routeListFragment without filtering.
     */
    @Subscribe
    public void onReceiveDownloadState(Intent intent) {
        routeListFragment.onReceiveDownloadState(intent);
    }

}
