/*
 * Presents route lists for a RouteFragment by reacting to bus messages. Request codes either start
 * a background service with an owner tag and the filter extras, load a city's routes locally when
 * offline, or rebuild the downloaded list from stored ids. Reply code 201 carries a StatsResponse
 * back. The handler updates the session totals and then either binds the reply directly or passes
 * its routes through buildRouteList, which computes distances, merges them into a session list,
 * regroups featured and distance-category tours, sorts them and marks the closest. The session
 * holds the shared route lists and filter strings, and publishUnpinnedRoutes pushes the result,
 * minus pinned sections, to the view.
 */
package app.handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.map.routes.RouteFragment;
import app.media.DownloadedRoutesLoader;
import app.media.RouteLoadTask;
import app.media.RouteSaveTask;
import app.util.ListFilter;
import app.util.Predicate;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import me.solledor.android.model.LanguageTotals;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TransportTotals;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RouteListPresenter extends BaseMessageHandler {
    private static final String TAG = "SolleDor." + RouteListPresenter.class.getSimpleName();

    /**
     * The constructor's fragment, kept with its concrete type so setRoutes, getSortOrder,
     * refreshAdapter and onReceiveDownloadState can be called on it.
     */
    RouteFragment view;

    /**
     * Set from the constructor's component argument, so the -1 default is never seen after
     * construction. Only the value 3 changes behaviour: it makes buildRouteList append a blank
     * Tour and store the list as the session's downloaded list.
     */
    private int filterType = -1;

    /**
     * Featured tours from the last build. They are kept across calls only when the request code is
     * 103; otherwise the list is emptied, and it is replaced whenever a build finds featured
     * tours.
     */
    List<Tour> featuredRoutes = new ArrayList<>();

    public RouteListPresenter(RouteFragment view, SessionState session, int component) {
        super(view, session);
        this.filterType = component;
        this.view = view;
    }

    /**
     * Copies the session route list without its pinned-section entries and hands that copy to the
     * view; the session list itself keeps them. Call it after buildRouteList has rewritten the
     * session list.
     */
    private void publishUnpinnedRoutes() {
        ArrayList<Tour> unpinned = new ArrayList<>();
        for (Tour tour : session.getRouteList()) {
            if (!tour.isPinnedSection())
                unpinned.add(tour);
        }
        view.setRoutes(unpinned);
    }

    /**
     * Merges newList into routeList in place and reorders it. First each new tour gets a distance,
     * the new tours are optionally saved, and the target is cleared for certain codes; the tours
     * are then appended and the list is rebuilt from featured tours followed by six distance
     * categories, sorted by rating or by distance. When isSaveRouteList is false,
     * msg.requestMessage is overwritten with msg.code, and the caller sees that change afterwards.
     */
    private void buildRouteList(List<Tour> newList, Message2 msg, boolean isSaveRouteList, List<Tour> routeList) {
        int size2 = newList.size();
        for (int j = 0; j < size2; j++) {
            // Distances are computed first so DistanceComparator at the end has values to compare.
            newList.get(j).calculateDistance(session.getLastKnownLocation());
        }

        if (isSaveRouteList) {
            new RouteSaveTask().execute(newList);
        } else {
            // Example: the downloaded reload passes msg.code 132, so requestMessage becomes 132
            // and the list is cleared below. A 201 reply for request 141 becomes 201 and is not
            // cleared here, which is why those callers empty the session list themselves
            // beforehand.
            msg.requestMessage = msg.code;
        }
        // For these codes the target list is replaced. For any other code the new tours are
        // appended after the existing ones, as with paging.
        if (msg.requestMessage == 102 ||
                msg.requestMessage == 132 ||
                msg.requestMessage == 141 ||
                msg.requestMessage == 119
                ) {
            // not need to keep previous back data in list.
            routeList.clear();
        }
        routeList.addAll(newList);
        // The total is recorded before the regrouping below, so it counts every merged tour,
        // including ones that no category keeps.
        session.setTotalRouteItems(routeList.size());

        // Figure the categories that we have
        Predicate<Tour, String> findCategory = new Predicate<Tour, String>() {
            @Override
            public boolean test(Tour router, String category) {
                return router.getDistanceCategory().startsWith(category);
            }
        };

        Predicate<Tour, String> findFeaturedTour = new Predicate<Tour, String>() {
            @Override
            public boolean test(Tour router, String featuredTagString) {
                return router.getDistanceFeaturedTour().startsWith(featuredTagString);
            }
        };

        ListFilter<String> listFilter = new ListFilter<>();

        List<Tour> results = new ArrayList<>();
        List<Tour> subResults = new ArrayList<>();

        // Only code 103 keeps featuredRoutes from the previous build; every other code empties it
        // here before featured tours are collected again.
        if (msg.requestMessage == 103) {
            // remove previous inserted pin list.
            listFilter.filter(routeList,
                new Predicate<Tour, String>() {
                    @Override
                    public boolean test(Tour router, String routerId) {
                        return routerId.equals(router.getId());
                    }
                }, "-1", false);

            // remove previous inserted pin section.
            listFilter.filter(routeList, findFeaturedTour, activity.getString(2131952756), false);
        } else {
            featuredRoutes.clear();
        }


        // Carve off the featured tours first, then each distance category in order
        subResults.clear();
        // The featured tag is read from a string resource. Matching tours go first into results
        // and are removed from routeList, so the category passes below cannot add them a second
        // time.
        subResults.addAll(listFilter.filter(routeList, findFeaturedTour, activity.getString(2131952756), true));
        if (subResults.size() > 0) {
            featuredRoutes = new ArrayList<>();
            featuredRoutes.addAll(subResults);

            results.addAll(featuredRoutes);
            routeList.removeAll(featuredRoutes);
        }

        subResults.clear();
        // Each category pass appends its matches, so before sorting, results holds featured tours
        // first and then categories a through f in order.
        subResults.addAll(listFilter.filter(routeList, findCategory, "aTours less than 2", true));
        if (subResults.size() > 0) {
            results.addAll(subResults);
        }
        subResults.clear();
        subResults.addAll(listFilter.filter(routeList, findCategory, "bTours less than 5", true));
        if (subResults.size() > 0) {
            results.addAll(subResults);
        }
        subResults.clear();
        subResults.addAll(listFilter.filter(routeList, findCategory, "cTours less than 20", true));
        if (subResults.size() > 0) {
            results.addAll(subResults);
        }
        subResults.clear();
        subResults.addAll(listFilter.filter(routeList, findCategory, "dTours less than 50", true));
        if (subResults.size() > 0) {
            results.addAll(subResults);
        }
        subResults.clear();
        subResults.addAll(listFilter.filter(routeList, findCategory, "eTours less than 100", true));
        if (subResults.size() > 0) {
            results.addAll(subResults);
        }
        subResults.clear();
        subResults.addAll(listFilter.filter(routeList, findCategory, "fTours more than 100", true));
        if (subResults.size() > 0) {
            results.addAll(subResults);
        }

        // clear routerList and add new filtered list.
        routeList.clear();
        // Only tours gathered into results are put back, so a tour that is neither featured nor in
        // one of the six categories leaves the list. The closest flag is reset on all of them
        // first so that at most one ends up set.
        for (Tour tour : results) {
            tour.setClosetTour(false);
        }
        // Collections.sort is stable, so tours that compare equal keep the featured-then-category
        // order built above. Only distance order marks a closest tour, the first one; rating order
        // leaves every flag false.
        if (view.getSortOrder().equals("rating")) {
            Collections.sort(results, new Tour.BayesAverageComparator());
        } else {
            Collections.sort(results, new Tour.DistanceComparator());
            if (!results.isEmpty()) {
                results.get(0).setClosetTour(true);
            }
        }
        routeList.addAll(results);
        // With filterType 3 and a non-empty result, a blank Tour is added after the sorted tours
        // and the same list object is stored as the session's downloaded list. An empty list adds
        // nothing and stores nothing.
        if (filterType == 3) {
            if (routeList.size() > 0) {
                routeList.add(new Tour());
                session.setDownloadedRouteList(routeList);
            }
        }
    }

    /**
     * Rebuilds the downloaded-route list from the ids the loader returns. Tours that pass the
     * session's transport and language filters go into the list, while the transport and language
     * totals count every loaded route, filtered or not. The result replaces the session's
     * downloaded list and is shown, and then the waiting dialog is closed.
     */
    private void reloadDownloadedRoutes(final Message2 msg) {
        Timber.tag(TAG).d("[reloadDownloadedRouteList]");

        session.getDownloadedRouteList();

        new DownloadedRoutesLoader(new DownloadedRoutesLoader.RouteListCallback() {
            @Override
            public void onRoutesLoaded(List<String> idList) {
                List<Tour> filteredList = new ArrayList<>();
                List<Tour> routeList = new ArrayList<>();
                for (String id : idList) {
                    // An id with no full route gives null and is skipped, so routeList can be
                    // shorter than idList.
                    Tour r = TourRepository.getFullRoute(id);
                    if (r != null) {
                        routeList.add(r);
                    }
                }
                String transportFilterString = session.getTransportFilterString();
                String languageFilterString = session.getLanguageFilterString();
                int walkCount = 0;
                int cycleCount = 0;
                int driveCount = 0;
                int boatCount = 0;
                int trainCount = 0;
                int zh_cnCount = 0;
                int ruCount = 0;
                int nlCount = 0;
                int frCount = 0;
                int enCount = 0;
                int deCount = 0;
                int esCount = 0;
                int arCount = 0;
                int ptCount = 0;
                int xhCount = 0;
                for (int i = 0; i < routeList.size(); i++) {
                    Tour r = routeList.get(i);
                    // An empty filter string lets every route through. Otherwise the route's
                    // transport name and language code must each occur as a substring of the
                    // matching filter string; a route with no language or no code passes only when
                    // the language filter is empty.
                    if ((TextUtils.isEmpty(transportFilterString) || transportFilterString.contains(r.getTransport().getName()))
                            && (TextUtils.isEmpty(languageFilterString) || (r.getLanguage() != null && r.getLanguage().getCode() != null && languageFilterString.contains(r.getLanguage().getCode())))) {
                        filteredList.add(r);
                    }
                    // Each route adds to at most one transport total. The first keyword found in
                    // its name wins, in the order Walk, Cycle, Drive, Boat, Train, and a name with
                    // none of them adds to none.
                    if (r.getTransport().getName().contains("Walk")) {
                        walkCount++;
                    } else if (r.getTransport().getName().contains("Cycle")) {
                        cycleCount++;
                    } else if (r.getTransport().getName().contains("Drive")) {
                        driveCount++;
                    } else if (r.getTransport().getName().contains("Boat")) {
                        boatCount++;
                    } else if (r.getTransport().getName().contains("Train")) {
                        trainCount++;
                    }
                    // Codes are matched by substring in a fixed order and the first hit counts, so
                    // a code containing both zh and en, for instance, adds only to the zh total.
                    if (r.getLanguage() == null || r.getLanguage().getCode() == null) {
                        // a route without a language code adds to no language total
                    } else if (r.getLanguage().getCode().contains("zh")) {
                        zh_cnCount++;
                    } else if (r.getLanguage().getCode().contains("ru")) {
                        ruCount++;
                    } else if (r.getLanguage().getCode().contains("nl")) {
                        nlCount++;
                    } else if (r.getLanguage().getCode().contains("fr")) {
                        frCount++;
                    } else if (r.getLanguage().getCode().contains("en")) {
                        enCount++;
                    } else if (r.getLanguage().getCode().contains("de")) {
                        deCount++;
                    } else if (r.getLanguage().getCode().contains("es")) {
                        esCount++;
                    } else if (r.getLanguage().getCode().contains("ar")) {
                        arCount++;
                    } else if (r.getLanguage().getCode().contains("pt")) {
                        ptCount++;
                    } else if (r.getLanguage().getCode().contains("xh")) {
                        xhCount++;
                    }
                }
                // Fresh totals objects replace whatever the session held before, such as totals
                // from the last server reply.
                TransportTotals transportTotals = new TransportTotals();
                transportTotals.setWalk(walkCount);
                transportTotals.setCycle(cycleCount);
                transportTotals.setBoat(boatCount);
                transportTotals.setTrain(trainCount);
                transportTotals.setDrive(driveCount);
                session.setTotalTransports(transportTotals);

                LanguageTotals languageTotals = new LanguageTotals();
                languageTotals.setZhCN(zh_cnCount);
                languageTotals.setRuRU(ruCount);
                languageTotals.setNl(nlCount);
                languageTotals.setFr(frCount);
                languageTotals.setEn(enCount);
                languageTotals.setDe(deCount);
                languageTotals.setEs(esCount);
                languageTotals.setAr(arCount);
                languageTotals.setPt(ptCount);
                languageTotals.setXh(xhCount);

                session.setTotalLanguages(languageTotals);
                // Passing false makes requestMessage equal msg.code, which is 132 when called from
                // handleMessage, so the stored downloaded list is cleared before the filtered
                // routes are added.
                buildRouteList(filteredList, msg, false, session.getDownloadedRouteList());

                view.setRoutes(session.getDownloadedRouteList());

                view.refreshAdapter();
                dismissWaitingDialog();
            }
        }).execute();
    }


    /**
     * Receives bus messages. A request code builds an Intent for the background service with the
     * action for that request, this presenter's hashCode as owner, the code as request message and
     * the message's Bundle as extras. Replies 201, 301 and 302 are acted on only when checkOwner
     * accepts them, except that 301 dismisses the waiting dialog in any case.
     */
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));
        switch (msg.code) {
            case 103:
            case 102: {
                Bundle filter = (Bundle) msg.data;
                // Online, the request goes to the service. Offline, routes are loaded locally only
                // when the filter names a city; otherwise the dialog is just dismissed.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(msg.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);

                    intent.putExtras(filter);
                    activity.startService(intent);
                } else if (filter.getString("city_id") != null) {
                    // Offline: load the city's routes locally
                    int cityId = Integer.parseInt(filter.getString("city_id"));
                    // city_id, start and limit arrive as strings and are parsed as decimal ints;
                    // parseInt throws NumberFormatException when one of them is absent or not a
                    // number.
                    int start = Integer.parseInt(filter.getString("start"));
                    new RouteLoadTask(new RouteLoadTask.ResultListener() {
                        @Override
                        public void onResult(StatsResponse result) {
                            // A non-empty reply is merged into the session list under msg.code 102
                            // or 103 and bound with noMoreUpdate false. An empty or null route
                            // list binds only the total count, with noMoreUpdate true.
                            if (result.getRoutes() != null && result.getRoutes().size() > 0) {
                                buildRouteList(result.getRoutes(), msg, false, session.getRouteList());
                                publishUnpinnedRoutes();
                                Bundle bundle = new Bundle();
                                bundle.putInt("total_count", result.getTotalCount());
                                bundle.putBoolean("noMoreUpdate", false);
                                fragment.bindData(bundle);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("total_count", result.getTotalCount());
                                bundle.putBoolean("noMoreUpdate", true);
                                fragment.bindData(bundle);
                            }
                            dismissWaitingDialog();
                        }
                    }).execute(cityId, Integer.parseInt(filter.getString("limit")), start);
                } else {
                    dismissWaitingDialog();
                }
                break;
            }
            // Unlike 102 and 142, this request is sent without a network check and without showing
            // the waiting dialog.
            case 141: {
                Bundle filter = (Bundle) msg.data;
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_TOP_LISTEN_ROUTES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras(filter);
                activity.startService(intent);
                break;
            }
            case 142: {
                Bundle filter = (Bundle) msg.data;
                // Offline, nothing is sent and no dialog is touched.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(msg.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POPULAR_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                    intent.putExtras(filter);
                    activity.startService(intent);
                }
                break;
            }
            // Requests another page. The matching 201 reply appends to the session list instead of
            // replacing it.
            case 145: {
                Bundle filter = (Bundle) msg.data;
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras(filter);
                activity.startService(intent);
                break;
            }
            case 146: {
                // The dialog is shown first so the offline branch can close it. The reply falls
                // into the last branch of code 201.
                showWaitingDialog();
                Bundle filter = (Bundle) msg.data;
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    Intent intent = newRequestIntent(msg.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                    intent.putExtras(filter);
                    activity.startService(intent);
                } else {
                    dismissWaitingDialog();
                }
                break;
            }
            case 132: {
                showWaitingDialog();
                reloadDownloadedRoutes(msg);
                break;
            }
            case 201: {
                // Replies are routed by msg.requestMessage, the code of the request that produced
                // them. A data object that is not a StatsResponse is ignored.
                if (checkOwner(msg)) {
                    if (msg.requestMessage == 152) {
                        // login response
                        LoginResult2 loginResult = (LoginResult2) msg.data;
                        saveLoginData(loginResult);
                        fragment.onRefresh();
                    } else if (msg.requestMessage == 155) {
                        dismissWaitingDialog();
                    } else {
                        if (msg.data instanceof StatsResponse) {
                            StatsResponse resultObj = (StatsResponse) msg.data;
                            Timber.tag(TAG).d("%s size %d", "[handleMessage]:", resultObj.getRoutes().size());
                            // The server's totals replace the session's before any branch runs,
                            // even when the reply carries no routes.
                            session.setTotalTransports(resultObj.getTotalTransports());
                            session.setTotalLanguages(resultObj.getTotalLanguages());
                            // The reply is filtered with the session's transport and language
                            // strings, then built with saving on. RouteSaveTask stores the new
                            // tours, and requestMessage stays 119, which clears the session list
                            // before merging. An empty reply leaves the list as it was.
                            if (msg.requestMessage == 119) {
                                int size = resultObj.getRoutes().size();
                                if (size > 0) {
                                    List<Tour> filteredList = new ArrayList<>();
                                    List<Tour> routerList = resultObj.getRoutes();
                                    String transportFilterString = session.getTransportFilterString();
                                    String languageFilterString = session.getLanguageFilterString();
                                    for (int i = 0; i < routerList.size(); i++) {
                                        Tour r = routerList.get(i);
                                        if ((TextUtils.isEmpty(transportFilterString) || transportFilterString.contains(r.getTransport().getName()))
                                                && (TextUtils.isEmpty(languageFilterString) || languageFilterString.contains(r.getLanguage().getCode()))) {
                                            filteredList.add(r);
                                        }
                                    }
                                    buildRouteList(filteredList, msg, true, session.getRouteList());
                                    publishUnpinnedRoutes();
                                    fragment.loadData();
                                }

                                dismissWaitingDialog();
                            } else if (msg.requestMessage == 127) {
                                if (resultObj.getRoutes().size() > 0) {
                                    // The newest list is the session's own object, emptied and
                                    // refilled in place so that holders of it see the new tours.
                                    List<Tour> newestList = session.getRouteNewestList();
                                    newestList.clear();
                                    newestList.addAll(resultObj.getRoutes());
                                    fragment.loadData();
                                }

                                dismissWaitingDialog();
                            } else if (msg.requestMessage == 145) {
                                // Routes are appended to the session list without regrouping, and
                                // noMoreUpdate turns true once the list holds at least the total.
                                // Example: a total of 40 with 30 tours held gives false; after 10
                                // more it gives true.
                                if (resultObj.getRoutes().size() > 0) {
                                    List<Tour> routeList = session.getRouteList();
                                    routeList.addAll(resultObj.getRoutes());
                                    session.setRouteList(routeList);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("total_count", resultObj.getTotalCount());
                                    boolean noMoreUpdate = false;
                                    if (resultObj.getTotalCount() <= routeList.size()) {
                                        noMoreUpdate = true;
                                    }
                                    bundle.putBoolean("noMoreUpdate", noMoreUpdate);
                                    fragment.bindData(bundle);
                                }
                                dismissWaitingDialog();
                            } else if (msg.requestMessage == 142
                                    || msg.requestMessage == 141) {
                                if (resultObj.getRoutes().size() > 0) {
                                    // Cleared here because buildRouteList overwrites
                                    // requestMessage with 201, a code that does not clear the
                                    // target itself.
                                    session.getRouteList().clear();
                                    buildRouteList(resultObj.getRoutes(), msg, false, session.getRouteList());
                                    publishUnpinnedRoutes();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("total_count", resultObj.getTotalCount());
                                    bundle.putBoolean("noMoreUpdate", false);
                                    fragment.bindData(bundle);
                                }

                                dismissWaitingDialog();
                            } else {
                                if (resultObj.getRoutes().size() > 0) {
                                    // Code 102 with routes hands the whole response to the
                                    // fragment unchanged, skipping buildRouteList. Other codes
                                    // clear the session list and rebuild it as for 141 and 142;
                                    // because requestMessage then becomes 201, the 103 pin-removal
                                    // branch is not taken from here.
                                    if (msg.requestMessage == 102) {
                                        fragment.bindData(resultObj);
                                    } else {
                                        session.getRouteList().clear();
                                        buildRouteList(resultObj.getRoutes(), msg, false, session.getRouteList());
                                        publishUnpinnedRoutes();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("total_count", resultObj.getTotalCount());
                                        bundle.putBoolean("noMoreUpdate", false);
                                        fragment.bindData(bundle);
                                    }
                                } else {
                                    // With no routes, 102 empties the session list and still binds
                                    // the response. Other codes keep the list and bind
                                    // noMoreUpdate true.
                                    if (msg.requestMessage == 102) {
                                        session.getRouteList().clear();
                                        fragment.bindData(resultObj);
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("total_count", resultObj.getTotalCount());
                                        bundle.putBoolean("noMoreUpdate", true);
                                        fragment.bindData(bundle);
                                    }
                                }
                                dismissWaitingDialog();
                            }
                        }
                    }
                }
                break;
            }

            case 301: {
                if (checkOwner(msg)) {
                    Timber.tag(TAG).e("%s error %s", "[handleMessage]:", msg.data);
                }
                // Dismissed even when the error belongs to another owner.
                dismissWaitingDialog();
                break;
            }

            case 302: {
                if (checkOwner(msg)) {
                    // Only the matching owner refreshes its token; no request is resent here.
                    refreshToken();
                }
                break;
            }
            case 162: {
                // Follow and unfollow send the filter Bundle as-is, with no network check and no
                // waiting dialog.
                Bundle filter = (Bundle) msg.data;
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_CITY");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras(filter);
                activity.startService(intent);
                break;
            }

            case 163: {
                Bundle filter = (Bundle) msg.data;
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_CITY");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras(filter);
                activity.startService(intent);
                break;
            }
            case 127: {
                showWaitingDialog();
                Bundle filter = (Bundle) msg.data;
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_NEWEST_PURCHASES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras(filter);
                activity.startService(intent);
                break;
            }
            case 119: {
                // The purchases request carries no filter extras; filtering happens when the 201
                // reply arrives.
                showWaitingDialog();
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_PURCHASES");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                activity.startService(intent);
                break;
            }
            case 155: {
                showWaitingDialog();
                Bundle filter = (Bundle) msg.data;
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras(filter);
                try {
                    // On Android 8.0 and later the service is started as a foreground service. Any
                    // exception from starting it is printed and the waiting dialog dismissed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    dismissWaitingDialog();
                }

                break;
            }
            default:
                break;
        }
    }

    @Subscribe
    public void onReceiveDownloadState(Intent intent) {
        view.onReceiveDownloadState(intent);
    }
}
