package me.solledor.android.browse;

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

import adapters.HomeFragment;
import app.map.routes.RouteFragment;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteListFilterActivity;

/** Issue 9: a city's tour list, sorted on the filter screen; an unknown city. */
@RunWith(RobolectricTestRunner.class)
public class TourListBrowseTest {

    @BeforeClass
    public static void start() {
        Browse.startServer();
    }

    @AfterClass
    public static void stop() {
        Browse.stopServer();
    }

    @Test
    public void cityToursSortedByRatingOnTheFilterScreen() {
        MainActivity main = Browse.signInAndOpenMain();
        android.view.View home = Browse.shown(main, HomeFragment.class).getView();
        Browse.pumpUntil("cities", () -> Browse.texts(home).contains("Utrecht"));
        Browse.click(home.findViewById(R.id.nearest_city_list), "Utrecht");
        Browse.pumpUntil("city list", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RouteFragment);
        RouteFragment list = Browse.shown(main, RouteFragment.class);
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(list.getView()).contains("Utrecht by Bike"));

        list.getView().findViewById(R.id.btn_sort).performClick();
        Intent toFilter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouteListFilterActivity.class.getName(), toFilter.getComponent().getClassName());
        Activity filter = Robolectric.buildActivity(RouteListFilterActivity.class, toFilter).setup().get();
        ((RadioButton) filter.findViewById(R.id.ratingRadio)).setChecked(true);
        filter.findViewById(R.id.apply).performClick();
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("rating", result.getStringExtra("sort"));
        shadowOf(main).receiveResult(toFilter, shadowOf(filter).getResultCode(), result);
        assertEquals("the list's next request asks for rating order", "rating", list.getArguments().getString("sort"));
        Browse.pumpUntil("sorted tours", () -> Browse.texts(list.getView()).contains("Utrecht by Bike"));
    }

    @Test
    public void anUnknownCityListsNoTour() {
        MainActivity main = Browse.signInAndOpenMain();
        Bundle city = new Bundle();
        city.putInt("loadFrom", 7);
        city.putString("city_id", "999");
        city.putString("title", "Nowhere");
        city.putString("q", "Nowhere");
        city.putString("start", "0");
        main.addFragment(RouteFragment.newInstance(city));
        ShadowLooper.idleMainLooper();
        RouteFragment list = Browse.shown(main, RouteFragment.class);
        Browse.settle();
        String shown = Browse.texts(list.getView());
        assertFalse(shown, shown.contains("Amsterdam") || shown.contains("Utrecht"));
        assertTrue(shown, shown.contains("(0)"));
    }
}
