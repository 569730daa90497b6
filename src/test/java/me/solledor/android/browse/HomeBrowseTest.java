/*
 * Checks the explore tab of a signed-in session against the test backend. Once the popular and
 * advert lists have items, the screen's texts must show the banners, a tour, per-city and
 * per-country tour counts (singular for one tour) and the header's country. It then follows each
 * kind of tap in turn: the banner link, a tour card and its rating stars, a city row, the country
 * button and the menu. Each step is checked through the started intent or the fragment shown, and
 * back-stack pops between steps make the explore tab current again.
 */
package me.solledor.android.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adapters.HomeFragment;
import app.map.routes.CitySearchFragment;
import app.map.routes.RouteFragment;
import app.settings.AccountFragment;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;

/** The explore tab fills from the server and its taps open what they name. */
@RunWith(RobolectricTestRunner.class)
public class HomeBrowseTest {

    @BeforeClass
    public static void start() {
        Browse.server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stop() {
        start.AppRun.stopBackend(Browse.server);
    }

    @Test
    public void exploreTabShowsBannersAdvertsToursAndCitiesAndOpensThem() {
        MainActivity main = Browse.signInAndOpenMain();
        View home = Browse.shown(main, HomeFragment.class).getView();
        RecyclerView popular = home.findViewById(R.id.popular_list);
        RecyclerView adverts = home.findViewById(R.id.advert_list);
        // Both adapters must be non-empty before any text is read, because the lists fill from
        // server replies after the screen opens.
        Browse.pumpUntil("explore tab", () -> popular.getAdapter().getItemCount() > 0 && adverts.getAdapter().getItemCount() > 0);
        String shown = Browse.texts(home);
        assertTrue(shown, shown.contains("New: Berlin from the River") && shown.contains("Free in Amsterdam"));
        assertTrue(shown, shown.contains("Canals of Amsterdam"));
        // The '|' in the expected strings separates one view's text from the next, so 'Utrecht|2
        // audio tours' needs the count directly after the name. The trailing '|' in the one-tour
        // checks rules out a match on 'tours'.
        assertTrue(shown, shown.contains("Utrecht|2 audio tours") && shown.contains("Netherlands|4 audio tours"));
        assertTrue("one tour, one word: " + shown, shown.contains("Berlin|1 audio tour|") && shown.contains("Germany|1 audio tour|"));
        assertTrue("the header names the nearest city's country: " + shown, shown.contains("You are in Netherlands"));
        // Every nearest country is listed, the farthest (France) too; the list is read laid out tall enough to bind every row.
        RecyclerView countryList = home.findViewById(R.id.country_list);
        String countries = Browse.texts(countryList);
        // The adapter's item count must equal the size of the session's nearest-country list, so
        // no country is dropped. The whole text list is the failure message.
        assertEquals(countries, Browse.shown(main, HomeFragment.class).getSession().getNearestCountry().size(), countryList.getAdapter().getItemCount());
        assertTrue(countries, countries.contains("Netherlands|") && countries.contains("Germany|") && countries.contains("France|1 audio tour|"));
        assertEquals(2, adverts.getAdapter().getItemCount());

        Browse.click(home, "Open tour"); // the banner's link
        assertEquals("https://tours.example/route/5", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Scans the popular list's children from the first until a card holds the title.
        // AppRun.texts is a list here, so contains matches one whole text.
        View card = popular.getChildAt(0); // a finger at a tour card's centre opens the tour
        for (int i = 1; !start.AppRun.texts(card).contains("Canals of Amsterdam"); i++) {
            card = popular.getChildAt(i);
        }
        start.AppRun.tap(card);
        assertEquals(RouteDetailActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        start.AppRun.touch(card.findViewById(R.id.rating_bar)); // the stars only show the rating: a finger on them opens the card too
        // Both the card's centre and its rating bar must start RouteDetailActivity; each assert
        // reads the next started intent, so one intent per touch is expected.
        assertEquals(RouteDetailActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        RouteFragment city = Browse.openCity(main, "Utrecht");
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(city.getView()).contains("Utrecht by Bike"));

        // Back to the explore tab. The country button must open a CitySearchFragment headed
        // 'Netherlands', and after another pop the menu must open AccountFragment.
        main.getSupportFragmentManager().popBackStackImmediate();
        start.AppRun.tap(home.findViewById(R.id.button_country)); // the nearest city's (Amsterdam's) country
        CitySearchFragment country = Browse.shown(main, CitySearchFragment.class);
        assertEquals("Netherlands", ((TextView) country.getView().findViewById(R.id.headerTitle)).getText().toString());
        main.getSupportFragmentManager().popBackStackImmediate();
        start.AppRun.tap(home.findViewById(R.id.menu));
        Browse.shown(main, AccountFragment.class);
    }
}
