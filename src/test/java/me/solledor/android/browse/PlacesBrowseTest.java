package me.solledor.android.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

/** Issue 9: places: the countries and cities a search finds, the cities of a country, and their taps. */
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

    private static <T extends Fragment> View await(MainActivity main, Class<T> type) {
        Browse.pumpUntil(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return Browse.shown(main, type).getView();
    }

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
        start.AppRun.tap(search.findViewById(R.id.headerCountries));

        View countryList = await(main, CountryListFragment.class);
        String countriesShown = Browse.texts(countryList);
        assertTrue(countriesShown, countriesShown.contains("4 tours|Netherlands|"));
        Browse.click(countryList.findViewById(R.id.destinationList), "Netherlands");
        View cities = await(main, CitySearchFragment.class);
        Browse.pumpUntil("the country's cities", () -> Browse.texts(cities).contains("Utrecht"));
        String shown = Browse.texts(cities);
        assertTrue(shown, shown.contains("Amsterdam") && !shown.contains("Berlin"));

        Browse.click(cities.findViewById(R.id.cityList), "Follow");
        Browse.pumpUntil("city followed", () -> Browse.texts(cities).contains("Amsterdam|Following|"));
        assertEquals(Collections.singleton(1), Browse.server.followedCities(BackendServer.DEMO_EMAIL));
        Browse.click(cities.findViewById(R.id.cityList), "Following");
        Browse.pumpUntil("city unfollowed", () -> Browse.server.followedCities(BackendServer.DEMO_EMAIL).isEmpty());

        cities.findViewById(R.id.mapToggleButton).performClick();
        ShadowLooper.idleMainLooper();
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map_container).getView();
        assertEquals(View.GONE, map.findViewById(R.id.city_info_layout).getVisibility());
        Browse.tapMap(map.findViewById(R.id.map_view), 52.0907, 5.1214);
        assertEquals("Utrecht", ((TextView) map.findViewById(R.id.city_title)).getText().toString());
        map.findViewById(R.id.city_info_layout).performClick();
        View tours = await(main, RouteFragment.class);
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(tours).contains("Utrecht by Bike"));
        assertFalse(Browse.texts(tours).contains("Canals of Amsterdam"));
    }

    @Test
    public void homeCountryCardAndTheCitiesASearchFinds() {
        MainActivity main = Browse.signInAndOpenMain();
        View home = Browse.shown(main, HomeFragment.class).getView();
        Browse.pumpUntil("country cards", () -> Browse.texts(home).contains("|Netherlands|") /* the card, not "You are in Netherlands" */);
        Browse.click(home, "Netherlands");
        View country = await(main, CitySearchFragment.class);
        Browse.pumpUntil("the country's cities", () -> Browse.texts(country).contains("Utrecht"));
        main.getSupportFragmentManager().popBackStackImmediate();

        View search = searchFor(main, "e"); // Amsterdam, Utrecht, Berlin: three, so the header that lists them all shows
        RecyclerView cities = search.findViewById(R.id.citiesRecycler);
        Browse.pumpUntil("cities found", () -> cities.getAdapter().getItemCount() == 3);
        start.AppRun.tap(search.findViewById(R.id.headerCities));

        View nearby = await(main, NearbyCityListFragment.class);
        String shown = Browse.texts(nearby);
        assertTrue(shown, shown.contains("Utrecht") && shown.contains("Berlin") && !shown.contains("Paris"));
        Browse.click(nearby.findViewById(R.id.destinationList), "Utrecht");
        View tours = await(main, RouteFragment.class);
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(tours).contains("Utrecht by Bike"));
    }
}
