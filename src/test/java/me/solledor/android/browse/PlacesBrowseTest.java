/*
 * Walks the places screens of a signed-in session against the test backend. The first test follows
 * a search's country header to the country list, then to a country's cities, a city follow stored
 * on the server with the notification prompt, the cities' map with its pins, and a city's tours.
 * The second starts from the explore tab's country card, then opens a city search's header list.
 * Both use await to wait for a fragment class to fill content_frame, and searchFor to submit words
 * through the keyboard's search action. Back buttons and pops retrace each path to the search
 * screen.
 */
package me.solledor.android.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import adapters.HomeFragment;
import backend.BackendServer;
import app.map.routes.CitySearchFragment;
import app.map.routes.CountryListFragment;
import app.map.routes.NearbyCityListFragment;
import app.map.routes.RouteFragment;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.SearchFragment;

/** Places: the countries and cities a search finds, the cities of a country, and their taps. */
@RunWith(RobolectricTestRunner.class)
public class PlacesBrowseTest {

    @BeforeClass
    public static void start() {
        Browse.server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stop() {
        start.AppRun.stopBackend(Browse.server);
    }

    /**
     * Waits until the fragment in content_frame is an instance of the given class, labelled by its
     * simple name, then returns the view of that shown fragment.
     */
    private static <T extends Fragment> View await(MainActivity main, Class<T> type) {
        Browse.pumpUntil(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return Browse.shown(main, type).getView();
    }

    /**
     * Taps the explore tab's search box, waits for SearchFragment and types the words. Firing
     * IME_ACTION_SEARCH on the input submits them as the keyboard's search key would; the search
     * screen's view is returned.
     */
    private static View searchFor(MainActivity main, String words) {
        start.AppRun.tap(Browse.shown(main, HomeFragment.class).getView().findViewById(R.id.search_layout));
        View screen = await(main, SearchFragment.class);
        start.AppRun.type(main, R.id.search_input, words);
        ((EditText) screen.findViewById(R.id.search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return screen;
    }

    @Test
    public void countryListToItsCitiesToACitysTours() {
        MainActivity main = Browse.signInAndOpenMain();
        View search = searchFor(main, "an"); // Netherlands, Germany, France: three, so the header that lists them all shows
        RecyclerView countries = search.findViewById(R.id.countriesRecycler);
        Browse.pumpUntil("countries found", () -> countries.getAdapter().getItemCount() > 0);
        // The header is tapped only after the countries adapter has items, so there are results
        // for the full country list to show.
        start.AppRun.tap(search.findViewById(R.id.headerCountries));

        View countryList = await(main, CountryListFragment.class);
        String countriesShown = Browse.texts(countryList);
        // In this list each row shows the count before the name ('4 tours|Netherlands|'), the
        // reverse of the explore tab's order.
        assertTrue(countriesShown, countriesShown.contains("4 tours|Netherlands|") && countriesShown.contains("1 tour|Germany|"));
        Browse.click(countryList.findViewById(R.id.destinationList), "Netherlands");
        View cities = await(main, CitySearchFragment.class);
        Browse.pumpUntil("the country's cities", () -> Browse.texts(cities).contains("Utrecht"));
        String shown = Browse.texts(cities);
        assertTrue(shown, shown.contains("Amsterdam") && !shown.contains("Berlin"));

        // Clicks the first 'Follow' in the city list. The server's followed set for the demo
        // account must become exactly {1}, with Amsterdam's row then reading 'Following'.
        Browse.click(cities.findViewById(R.id.cityList), "Follow");
        Browse.pumpUntil("city followed", () -> Browse.texts(cities).contains("Amsterdam|Following|"));
        assertEquals(Collections.singleton(1), Browse.server.followedCities(BackendServer.DEMO_EMAIL));
        Dialog prompt = ShadowDialog.getLatestDialog(); // after a follow: may the app notify?
        assertTrue(start.AppRun.texts(prompt.getWindow().getDecorView()).contains(main.getString(R.string.prompt_notifications_question)));
        // the prompt's sheet slides in; a finger touches it once it rests
        View sheet = prompt.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // pump reports whether the condition came true. Asserting it makes a sheet that never
        // comes to rest fail here, before the tap.
        assertTrue("the sheet rests", start.AppRun.pump(() -> sheet.isLaidOut()
                && BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED));
        start.AppRun.tap(prompt.findViewById(R.id.second_button));
        // The prompt's second button leads to a runtime request whose first permission is
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Clicking 'Following' unfollows; the wait ends only when the server's followed set is
        // empty.
        Browse.click(cities.findViewById(R.id.cityList), "Following");
        Browse.pumpUntil("city unfollowed", () -> Browse.server.followedCities(BackendServer.DEMO_EMAIL).isEmpty());

        // The map toggle shows the map fragment in map_container; its city card stays GONE until a
        // pin is touched.
        start.AppRun.tap(cities.findViewById(R.id.mapToggleButton));
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map_container).getView();
        assertEquals(View.GONE, map.findViewById(R.id.city_info_layout).getVisibility());
        // Utrecht's coordinates: the card must then read the city's name and '2 audio tours'.
        Browse.tapPin(map.findViewById(R.id.map_view), 52.0907, 5.1214); // the southern pin, while no city card covers the map's foot
        assertEquals("Utrecht", ((TextView) map.findViewById(R.id.city_title)).getText().toString());
        assertEquals("2 audio tours", ((TextView) map.findViewById(R.id.city_text)).getText().toString());
        Browse.tapPin(map.findViewById(R.id.map_view), 52.3731, 4.8922);
        assertEquals("Amsterdam", ((TextView) map.findViewById(R.id.city_title)).getText().toString());
        // The list toggle shows the city list and hides the map. Toggling back and tapping the
        // card, now Amsterdam's, opens that city's tours, which exclude Utrecht's.
        start.AppRun.tap(cities.findViewById(R.id.listToggleButton));
        assertTrue(cities.findViewById(R.id.cityList).isShown() && !map.isShown());
        start.AppRun.tap(cities.findViewById(R.id.mapToggleButton));
        start.AppRun.tap(map.findViewById(R.id.city_info_layout));
        View tours = await(main, RouteFragment.class);
        Browse.pumpUntil("Amsterdam's tours", () -> Browse.texts(tours).contains("Canals of Amsterdam"));
        assertFalse(Browse.texts(tours).contains("Utrecht by Bike"));

        // Pops the tours, then each back button goes up one level: cities to the country list,
        // then to search.
        main.getSupportFragmentManager().popBackStackImmediate();
        start.AppRun.tap(cities.findViewById(R.id.backButton));
        start.AppRun.tap(Browse.shown(main, CountryListFragment.class).getView().findViewById(R.id.backButton));
        Browse.shown(main, SearchFragment.class);
    }

    @Test
    public void homeCountryCardAndTheCitiesASearchFinds() {
        MainActivity main = Browse.signInAndOpenMain();
        View home = Browse.shown(main, HomeFragment.class).getView();
        // Waits for the explore tab's country cards; clicking 'Germany' opens that country's
        // CitySearchFragment.
        Browse.pumpUntil("country cards", () -> Browse.texts(home).contains("|Germany|"));
        Browse.click(home, "Germany");
        View country = await(main, CitySearchFragment.class);
        Browse.pumpUntil("the country's cities", () -> start.AppRun.texts(country).contains("Berlin")); // as laid out on screen
        start.AppRun.tap(country.findViewById(R.id.mapToggleButton));
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map_container).getView();
        // Berlin's coordinates: the card must use the singular '1 audio tour'.
        Browse.tapPin(map.findViewById(R.id.map_view), 52.52, 13.405);
        assertEquals("Berlin", ((TextView) map.findViewById(R.id.city_title)).getText().toString());
        assertEquals("1 audio tour", ((TextView) map.findViewById(R.id.city_text)).getText().toString());
        start.AppRun.tap(country.findViewById(R.id.backButton));
        Browse.shown(main, HomeFragment.class);

        View search = searchFor(main, "e"); // Amsterdam, Utrecht, Berlin: three, so the header that lists them all shows
        RecyclerView cities = search.findViewById(R.id.citiesRecycler);
        // Exactly three cities must come back before the cities' header is tapped.
        Browse.pumpUntil("cities found", () -> cities.getAdapter().getItemCount() == 3);
        start.AppRun.tap(search.findViewById(R.id.headerCities));

        View nearby = await(main, NearbyCityListFragment.class);
        String shown = Browse.texts(nearby);
        // The header's list holds the cities the search found, and not Paris, whose name has no
        // 'e'.
        assertTrue(shown, shown.contains("Utrecht") && shown.contains("Berlin") && !shown.contains("Paris"));
        Browse.click(nearby.findViewById(R.id.destinationList), "Utrecht");
        View tours = await(main, RouteFragment.class);
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(tours).contains("Utrecht by Bike"));
        main.getSupportFragmentManager().popBackStackImmediate();
        start.AppRun.tap(nearby.findViewById(R.id.backButton));
        Browse.shown(main, SearchFragment.class);
    }
}
