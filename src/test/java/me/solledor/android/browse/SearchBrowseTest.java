/*
 * Exercises the search screen opened from the explore tab against the test backend. Before any
 * search it shows no section heading or no-results text. Typing fills suggestions and nearby
 * cities, and submitting groups results into countries and tours. A search with three or more
 * tours shows a tours header whose results page starts the filter activity for each section.
 * Earlier searches appear under recent, and the nearby button opens a tour list. A second test
 * covers the empty state and the map button.
 */
package me.solledor.android.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapters.HomeFragment;
import app.map.routes.RouteFragment;
import app.util.AppPrefs;
import me.solledor.android.R;
import org.robolectric.shadows.ShadowLooper;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.SearchFragment;

/** Search from the explore tab: suggestions, grouped results, recent searches, nearby, empty search. */
@RunWith(RobolectricTestRunner.class)
public class SearchBrowseTest {

    @BeforeClass
    public static void start() {
        Browse.server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stop() {
        start.AppRun.stopBackend(Browse.server);
    }

    /**
     * Taps the explore tab's search box and waits until content_frame holds a SearchFragment
     * before returning its view.
     */
    private static View openSearch(MainActivity main) {
        start.AppRun.tap(Browse.shown(main, HomeFragment.class).getView().findViewById(R.id.search_layout));
        Browse.pumpUntil("search screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragment);
        return Browse.shown(main, SearchFragment.class).getView();
    }

    /**
     * Types the words and fires the search action on the input, which submits them. The input is
     * looked up on the activity, so the search screen must be showing.
     */
    private static void search(MainActivity main, String words) {
        start.AppRun.type(main, R.id.search_input, words);
        ((EditText) main.findViewById(R.id.search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void suggestionsGroupedResultsRecentAndNearby() {
        MainActivity main = Browse.signInAndOpenMain();
        View screen = openSearch(main);
        RecyclerView suggestions = screen.findViewById(R.id.suggestionsRecycler);
        RecyclerView nearby = screen.findViewById(R.id.citiesResultsRecycler);
        // Waits both for nearby cities and for a non-empty stored suggestion preference, so the
        // first look at the screen comes after its start-up loads.
        Browse.pumpUntil("nearby cities and saved suggestions",
                () -> nearby.getAdapter().getItemCount() > 0 && !android.text.TextUtils.isEmpty(AppPrefs.getAutoSuggestion()));
        java.util.List<String> atFirst = start.AppRun.texts(screen); // nothing searched yet: no empty headings, no "Nothing found"
        // Each heading and message is compared with one whole text, since AppRun.texts returns a
        // list.
        assertFalse(atFirst.toString(), atFirst.contains(main.getString(R.string.search_countries)) || atFirst.contains(main.getString(R.string.search_cities))
                || atFirst.contains(main.getString(R.string.string_7f13046e)) || atFirst.contains(main.getString(R.string.search_no_results))
                || atFirst.contains(main.getString(R.string.search_recent)));

        // Typing without submitting fills suggestions: 'amst' yields Amsterdam there and in the
        // nearby list.
        start.AppRun.type(main, R.id.search_input, "amst");
        Browse.pumpUntil("suggestions", () -> suggestions.getAdapter().getItemCount() > 0);
        assertTrue(Browse.texts(suggestions).contains("Amsterdam|"));
        assertTrue(Browse.texts(nearby).contains("Amsterdam"));

        search(main, "Netherlands");
        RecyclerView countries = screen.findViewById(R.id.countriesRecycler);
        RecyclerView routes = screen.findViewById(R.id.routesRecycler);
        Browse.pumpUntil("grouped results", () -> countries.getAdapter().getItemCount() > 0);
        assertTrue(Browse.texts(countries).contains("Netherlands|"));
        String tours = Browse.texts(routes);
        assertTrue(tours, tours.contains("Canals of Amsterdam") && tours.contains("Utrecht by Bike") && !tours.contains("Berlin"));

        // Three tours or more: their header opens the tours' own results page, whose filter labels read on
        // white and open their sections; sort opens; back returns.
        search(main, "an");
        // The header's visibility, not an item count, marks the results for 'an' as loaded.
        Browse.pumpUntil("the tours' header", () -> screen.findViewById(R.id.headerRoutes).isShown());
        start.AppRun.tap(screen.findViewById(R.id.headerRoutes));
        View results = Browse.shown(main, app.map.routes.SearchResultsFragment.class).getView();
        String[] sections = {"language", "transport_type", "sort"};
        int[] controls = {R.id.languageFilterView, R.id.transportFilterView, R.id.sortView};
        // sections and controls pair by index. A control that is a TextView must reach a contrast
        // ratio of at least 2 against white. Each tap must start RouteListFilterActivity with that
        // section as 'type'.
        for (int i = 0; i < controls.length; i++) {
            View control = results.findViewById(controls[i]);
            if (control instanceof TextView) {
                assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(((TextView) control).getCurrentTextColor(), android.graphics.Color.WHITE) >= 2);
            }
            start.AppRun.tap(control);
            assertEquals(sections[i], start.AppRun.nextStarted(me.solledor.android.activity.RouteListFilterActivity.class).getStringExtra("type"));
        }
        start.AppRun.tap(results.findViewById(R.id.backButton));
        ShadowLooper.idleMainLooper();
        Browse.shown(main, SearchFragment.class);

        // Pops the search screen and reopens it, so the recent list is read from a new view.
        main.getSupportFragmentManager().popBackStackImmediate();
        View again = openSearch(main);
        String recent = Browse.texts(again.findViewById(R.id.recentRecycler));
        // "an" is recorded too, though the earlier "Netherlands" holds it
        assertTrue(recent, recent.contains("Netherlands|") && ("|" + recent).contains("|an|"));

        // The nearby button opens a RouteFragment whose list must come to hold Amsterdam's canals
        // tour.
        start.AppRun.tap(again.findViewById(R.id.nearbyButton));
        ShadowLooper.idleMainLooper();
        RouteFragment near = Browse.shown(main, RouteFragment.class);
        Browse.pumpUntil("nearby tours", () -> Browse.texts(near.getView()).contains("Canals of Amsterdam"));
    }

    @Test
    public void anEmptySearchShowsTheEmptyState() {
        MainActivity main = Browse.signInAndOpenMain();
        View screen = openSearch(main);
        // 'zzzz' finds nothing here: the empty state shows, the tours section is GONE and the
        // no-results text is on screen.
        search(main, "zzzz");
        Browse.pumpUntil("empty state", () -> screen.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.routesSection).getVisibility());
        assertTrue(start.AppRun.texts(screen).contains(main.getString(R.string.search_no_results)));

        // After the input is cleared, the map button must open the LibraryFragment.
        start.AppRun.tap(screen.findViewById(R.id.clear_icon));
        start.AppRun.tap(screen.findViewById(R.id.mapButton));
        Browse.shown(main, app.filter.LibraryFragment.class);
    }
}
