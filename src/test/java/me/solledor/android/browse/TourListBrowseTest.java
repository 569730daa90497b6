/*
 * Covers a city's tour list against the test backend: its map camera on the city, sorting on
 * RouteListFilterActivity, its filter labels, the list and map switch, and row taps. It also
 * covers an unknown city, an offline list showing a synced tour, the purchased list filtered to
 * nothing, and paging. Lists open either through Browse.openCity or through cityList, which builds
 * RouteFragment's argument bundle itself. Filter screens are built from the intent the list
 * started, and their result is handed back by the test. It goes either through the main activity's
 * shadow or straight to the fragment's onActivityResult, because Robolectric only records started
 * intents.
 */
package me.solledor.android.browse;

import static start.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.broadcast.ApiClient;
import fragments.ConnectionFragment;
import app.map.routes.RouteFragment;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteListFilterActivity;

/** A city's tour list, sorted on the filter screen; an unknown city. The list's controls and tour rows take a finger's tap. */
@RunWith(RobolectricTestRunner.class)
public class TourListBrowseTest {

    @BeforeClass
    public static void start() {
        Browse.server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stop() {
        start.AppRun.stopBackend(Browse.server);
    }

    @Test
    public void cityToursSortedByRatingOnTheFilterScreenThenTheListsControlsAndRowsTapped() throws ReflectiveOperationException {
        MainActivity main = Browse.signInAndOpenMain();
        RouteFragment list = Browse.openCity(main, "Utrecht");
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(list.getView()).contains("Utrecht by Bike"));
        com.mapbox.maps.MapView map = list.getView().findViewById(R.id.map_box_view);
        // Waits until the camera's centre latitude is within 0.001 of Utrecht's 52.0907, then
        // checks longitude 5.1214 to the same tolerance; 52.0911 would pass, 52.0920 would not.
        Browse.pumpUntil("the list's map on its tours", () -> Math.abs(map.getMapboxMap().getCameraState().getCenter().latitude() - 52.0907) < 0.001);
        assertEquals(5.1214, map.getMapboxMap().getCameraState().getCenter().longitude(), 0.001);

        start.AppRun.tap(list.getView().findViewById(R.id.btn_sort));
        Intent toFilter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouteListFilterActivity.class.getName(), toFilter.getComponent().getClassName());
        // The filter activity is built from the very intent the list started, so receiveResult
        // below can match the result to that request.
        Activity filter = Robolectric.buildActivity(RouteListFilterActivity.class, toFilter).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the sort section has opened
        start.AppRun.tap(filter.findViewById(R.id.ratingRadio));
        assertTrue(((RadioButton) filter.findViewById(R.id.ratingRadio)).isChecked());
        // Apply sets the activity's result, whose 'sort' extra must be 'rating'. Passing it to the
        // main activity's shadow delivers it to the list.
        start.AppRun.tap(filter.findViewById(R.id.apply));
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("rating", result.getStringExtra("sort"));
        shadowOf(main).receiveResult(toFilter, shadowOf(filter).getResultCode(), result);
        // The result must be written into the fragment's arguments, where the list's next request
        // reads it.
        assertEquals("the list's next request asks for rating order", "rating", list.getArguments().getString("sort"));
        Browse.pumpUntil("sorted tours", () -> Browse.texts(list.getView()).contains("Utrecht by Bike"));

        // The filter labels read on their background (white when set, pale pink when not) and open their sections.
        String[] sections = {"language", "transport_type"};
        int[] labels = {R.id.btn_language_filter, R.id.btn_transport_filter};
        // Each label's text must reach a contrast of at least 3 against its ColorDrawable
        // background. Its tap must then start the filter activity with the matching section as
        // 'type'.
        for (int i = 0; i < labels.length; i++) {
            android.widget.TextView label = list.getView().findViewById(labels[i]);
            assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(label.getCurrentTextColor(),
                    ((android.graphics.drawable.ColorDrawable) label.getBackground()).getColor()) >= 3);
            tap(label);
            assertEquals(sections[i], start.AppRun.nextStarted(RouteListFilterActivity.class).getStringExtra("type"));
        }
        // The document box button is checked only through the toast it shows, msg_document_box.
        tap(list.getView().findViewById(R.id.floating_documentbox));
        assertEquals(main.getString(R.string.msg_document_box), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The map switch hides the list panel; the map is checked while hidden, then the list
        // switch shows the panel again.
        tap(list.getView().findViewById(R.id.map));
        assertFalse(list.getView().findViewById(R.id.list_panel).isShown());
        showsTheListsToursOnItsMap(main, list);
        tap(list.getView().findViewById(R.id.list));
        assertTrue(list.getView().findViewById(R.id.list_panel).isShown());
        // A tour row's "View details" and transport icon open the tour (the heart: FavouritesBrowseTest).
        opensTour(list, "Utrecht by Bike", "3");

        tap(list.getView().findViewById(R.id.back_button));
        android.view.View home = Browse.shown(main, adapters.HomeFragment.class).getView();
        Browse.pumpUntil("nearby cities", () -> Browse.texts(home.findViewById(R.id.nearest_city_list)).contains("Amsterdam"));
        RouteFragment amsterdam = Browse.openCity(main, "Amsterdam");
        Browse.pumpUntil("Amsterdam's tours", () -> Browse.texts(amsterdam.getView()).contains("Canals of Amsterdam"));
        opensTour(amsterdam, "Canals of Amsterdam", "1"); // a featured row
    }

    /** The list's map: a pin per tour of the list; a touched pin shows its tour's card, which opens the tour. */
    private static void showsTheListsToursOnItsMap(MainActivity main, RouteFragment list) throws ReflectiveOperationException {
        // The map in map_container is a DestinationMapFragment. Its annotation manager is a
        // private field, so it is read through reflection.
        app.map.routes.DestinationMapFragment tourMap = (app.map.routes.DestinationMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_container);
        com.mapbox.maps.MapView map = tourMap.getView().findViewById(R.id.map);
        java.lang.reflect.Field pins = app.map.routes.DestinationMapFragment.class.getDeclaredField("pointAnnotationManager");
        pins.setAccessible(true);
        // Nulls and pinned-section entries in the adapter's tours are skipped, leaving the real
        // tours, whose count is the number of pins to expect.
        java.util.List<me.solledor.android.model.Tour> tours = new java.util.ArrayList<>();
        for (me.solledor.android.model.Tour tour : ((app.adapter.TourListAdapter) ((androidx.recyclerview.widget.RecyclerView) list.getView().findViewById(R.id.recycler_view)).getAdapter()).getTours()) {
            if (tour != null && !tour.isPinnedSection()) tours.add(tour);
        }
        // The manager field may still be null, so the wait checks that first, then compares its
        // annotation count with the tours. An access failure becomes an AssertionError.
        Browse.pumpUntil("a pin per tour", () -> {
            try {
                Object manager = pins.get(tourMap);
                return manager != null && ((com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager) manager).getAnnotations().size() == tours.size();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse("no card before a pin is touched", tourMap.getView().findViewById(R.id.detail_layout).isShown());
        me.solledor.android.model.Tour last = tours.get(tours.size() - 1); // the topmost pin at its place
        // Touching the last tour's coordinates must show a card whose texts are exactly its title
        // and summary, in that order.
        Browse.tapPin(map, last.getLatitude(), last.getLongitude());
        assertEquals(java.util.List.of(last.getTitle(), last.getSummary()), start.AppRun.texts(tourMap.getView().findViewById(R.id.detail_layout)));
        // Tapping the card must start RouteDetailActivity with source 'Destination Search Online
        // Map' and make this tour the app state's current route.
        tap(tourMap.getView().findViewById(R.id.detail_layout));
        Intent detail = start.AppRun.nextStarted(me.solledor.android.activity.RouteDetailActivity.class);
        assertEquals("Destination Search Online Map", detail.getStringExtra("source"));
        assertEquals(last.getId(), me.solledor.android.SolleDorApp.getInstance().getAppState().getCurrentRoute().getId());
    }

    /** Taps the named tour's row controls that open it, and checks each opens that tour's detail. */
    private static void opensTour(RouteFragment list, String title, String id) {
        // Finds the row whose title TextView equals the title, checking children from 0 upward;
        // the row must be among the laid-out children.
        androidx.recyclerview.widget.RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        android.view.View row = rows.getChildAt(0);
        for (int i = 1; !title.contentEquals(((android.widget.TextView) row.findViewById(R.id.titleTextView)).getText()); i++) {
            row = rows.getChildAt(i);
        }
        // The rating bar must have five stars and a width between zero and the row's width, so it
        // is laid out without filling the row.
        android.widget.RatingBar stars = row.findViewById(R.id.ratingBar); // out of 5, at its own width
        assertTrue(stars.getNumStars() == 5 && stars.getWidth() > 0 && stars.getWidth() < row.getWidth());
        // The row container and the transport icon are each tapped. Each tap must start the detail
        // tagged 'Destination List' and set the current route's id to the given one.
        for (int control : new int[]{R.id.container, R.id.transportIconImgView}) {
            tap(row.findViewById(control));
            Intent detail = start.AppRun.nextStarted(me.solledor.android.activity.RouteDetailActivity.class);
            assertTrue(title + "'s detail opens", detail != null);
            assertEquals("Destination List", detail.getStringExtra("source"));
            assertEquals(id, me.solledor.android.SolleDorApp.getInstance().getAppState().getCurrentRoute().getId());
        }
    }

    @Test
    public void anUnknownCityListsNoTour() {
        // City id 999 yields a list reading '(0)' that shows neither Amsterdam's nor Utrecht's
        // tours.
        RouteFragment list = cityList(Browse.signInAndOpenMain(), "999", "Nowhere");
        Browse.pumpUntil("the city's answer", () -> Browse.texts(list.getView()).contains("(0)"));
        String shown = Browse.texts(list.getView());
        assertFalse(shown, shown.contains("Amsterdam") || shown.contains("Utrecht"));
        assertTrue(shown, shown.contains("(0)"));
    }

    @Test
    public void offlineACitysListShowsItsDownloadedTour() throws Exception {
        MainActivity main = Browse.signInAndOpenMain();
        // Fetches the free route's detail through the API client, runs RouteSyncTask on it and
        // blocks on get(), so the sync has finished before the network is removed.
        me.solledor.android.model.Tour canals = ApiClient.api.getRouteDetail(String.valueOf(backend.BackendServer.FREE_ROUTE), "en").execute().body();
        new media.RouteSyncTask(() -> { }).execute(canals).get();
        ShadowLooper.idleMainLooper();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity shadow report no connection. The city list
        // must still show the synced tour's title.
        shadowOf(cm).setActiveNetworkInfo(null);
        RouteFragment list = cityList(main, canals.getCity().getCityId(), "Amsterdam");
        Browse.pumpUntil("the downloaded tour", () -> Browse.texts(list.getView()).contains(canals.getTitle()));
    }

    /** Opens a city's tour list as the home screen's city row does, with its first page of 30. */
    private static RouteFragment cityList(MainActivity main, String cityId, String name) {
        // Mirrors the bundle of the home screen's city row; start and limit are passed as the
        // strings '0' and '30'.
        Bundle city = new Bundle();
        city.putInt("loadFrom", 7);
        city.putString("city_id", cityId);
        city.putString("title", name);
        city.putString("q", name);
        city.putString("start", "0");
        city.putString("limit", "30");
        // Idling the main looper after addFragment lets the transaction run before the shown
        // RouteFragment is looked up.
        main.addFragment(RouteFragment.newInstance(city));
        ShadowLooper.idleMainLooper();
        return Browse.shown(main, RouteFragment.class);
    }

    /** The filter screen for a list of the user's own tours: counts from the server, the picks applied to the list. */
    private static Activity filterScreen(MainActivity main, me.solledor.android.fragment.RouteListFragment list) {
        start.AppRun.tap(list.getView().findViewById(R.id.filter_button));
        Intent toFilter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent from the purchased list must carry isShowRelevance as true; without that
        // extra the default false fails the check.
        assertTrue("the purchased list offers relevance", toFilter.getBooleanExtra("isShowRelevance", false));
        return Robolectric.buildActivity(RouteListFilterActivity.class, toFilter).setup().get();
    }

    /** Opens the filter screen's transport section (its header) if closed and taps the row at the index. */
    private static void tapTransport(Activity filter, int index) {
        // Opens the transport section only when it is collapsed; the one-second idle lets it
        // finish opening before a row is tapped.
        if (!((com.github.aakira.expandablelayout.ExpandableLinearLayout) filter.findViewById(R.id.transport_expandable)).isExpanded()) {
            start.AppRun.tap(filter.findViewById(R.id.transport_header));
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        start.AppRun.tap(((android.view.ViewGroup) filter.findViewById(R.id.transport_container)).getChildAt(index));
    }

    private static void apply(me.solledor.android.fragment.RouteListFragment list, Activity filter) {
        start.AppRun.tap(filter.findViewById(R.id.apply));
        // Taps apply, then calls the fragment's onActivityResult itself with request code 1 and
        // the filter's result code and intent.
        list.onActivityResult(1, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    @Test
    public void purchasedToursFilteredDownToNoneThenHomeToTheCityList() throws Exception {
        MainActivity main = Browse.signInAndOpenMain();
        // Buys tours 1, 2 and 6 by sending a receipt for each. A failed call fails the test with
        // its HTTP code and error body.
        for (String id : new String[]{"1", "2", "6"}) {
            retrofit2.Response<?> bought = ApiClient.AuthService.sendReceipt(Collections.singletonMap("route_id", id)).execute();
            assertTrue(bought.code() + " " + (bought.errorBody() == null ? "" : bought.errorBody().string()), bought.isSuccessful());
        }
        tap(main.findViewById(R.id.tab_audiotours));
        // Selects the library tab's middle sub-tab through main's onClick. Its ConnectionFragment
        // holds the purchased RouteListFragment as its first child.
        main.onClick(main.findViewById(R.id.subtab_mid));
        ShadowLooper.idleMainLooper();
        Browse.pumpUntil("purchased list", () -> Browse.shown(main, ConnectionFragment.class).getChildFragmentManager().getFragments().size() > 0);
        me.solledor.android.fragment.RouteListFragment list = (me.solledor.android.fragment.RouteListFragment)
                Browse.shown(main, ConnectionFragment.class).getChildFragmentManager().getFragments().get(0);
        Browse.pumpUntil("purchased tours", () -> Browse.texts(list.getView()).contains("City Museum Highlights"));
        String shown = Browse.texts(list.getView());
        assertTrue(shown, shown.contains("Canals of Amsterdam") && !shown.contains("Utrecht"));

        Activity filter = filterScreen(main, list);
        assertEquals(android.view.View.VISIBLE, filter.findViewById(R.id.relevance_row).getVisibility());
        java.util.List<String> counts = start.AppRun.texts(filter.findViewById(R.id.scrollView));
        // The transport section counts the bought tours per type: two walks, one indoor, no
        // cycling.
        assertTrue(counts.toString(), counts.contains("Walk (2)") && counts.contains("Indoor (1)") && counts.contains("Cycle (0)"));
        // Picking row 0 and applying must leave the canals tour in the list and drop the museum
        // tour.
        tapTransport(filter, 0);
        apply(list, filter);
        Browse.pumpUntil("walking tours", () -> Browse.texts(list.getView()).contains("Canals of Amsterdam"));
        assertFalse(Browse.texts(list.getView()).contains("City Museum Highlights"));

        filter = filterScreen(main, list);
        // On a new filter screen, rows 0 and 1 are both tapped. After apply and settle, neither
        // the canals nor the museum tour is left.
        tapTransport(filter, 0);
        tapTransport(filter, 1);
        apply(list, filter);
        Browse.settle();
        String left = Browse.texts(list.getView());
        assertFalse(left, left.contains("Canals of Amsterdam") || left.contains("City Museum Highlights"));

        // A home menu item sent to the list returns to CityListFragment, whose Utrecht row opens
        // that city's RouteFragment.
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        android.view.View cities = Browse.shown(main, app.route.CityListFragment.class).getView();
        Browse.pumpUntil("the city list", () -> Browse.texts(cities).contains("Utrecht"));
        Browse.click(cities, "Utrecht");
        RouteFragment utrecht = Browse.shown(main, RouteFragment.class);
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(utrecht.getView()).contains("Utrecht by Bike"));
    }

    @Test
    public void aCitysToursComeInPagesOfTenAndTheNextPageIsAppended() throws Exception {
        // The walks added here, numbered up to 11, together with the City Museum Highlights tour,
        // make the count of twelve that the list header shows as '(12)'.
        Browse.server.addWalks(4, 11);
        MainActivity main = Browse.signInAndOpenMain();
        RouteFragment list = Browse.openCity(main, "Paris");
        Browse.pumpUntil("first page", () -> Browse.texts(list.getView()).contains("(12)"));
        String first = Browse.texts(list.getView());
        // Ten to a page: the first page ends before walk 10. The '|' after each title keeps 'walk
        // 1' from matching inside 'walk 10'.
        assertTrue(first, first.contains("Paris walk 9|") && !first.contains("Paris walk 10|"));

        android.view.View scroll = list.getView().findViewById(R.id.scrollView);
        scroll.scrollTo(0, 100000);
        // dispatchOnScrollChanged is not public, so it is invoked through reflection after the
        // scroll to the bottom. The one-second idle lets the next-page request run.
        java.lang.reflect.Method changed = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        changed.setAccessible(true);
        changed.invoke(scroll.getViewTreeObserver());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Browse.pumpUntil("second page appended", () -> Browse.texts(list.getView()).contains("Paris walk 11|"));
        String both = Browse.texts(list.getView());
        // Walks from the first page and the museum tour must still show beside walk 11, so the
        // second page is appended, not swapped in.
        assertTrue(both, both.contains("Paris walk 1|") && both.contains("City Museum Highlights"));
    }
}
