package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;

@RunWith(RobolectricTestRunner.class)
public class TourListAdapterTest {

    @Test
    public void bindsTheToursOfARouteListReplyIntoRowsWithPriceLabelsAndRoundedDurations() throws Exception {
        BackendServer server = BackendServer.start(0);
        List<Tour> tours;
        try (InputStream in = new URL(server.baseUrl() + "api/v2/routes?page=1&per_page=20").openStream()) {
            String json = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            tours = new ArrayList<>(new Gson().fromJson(json, StatsResponse.class).getRoutes());
        } finally {
            server.stop();
        }
        assertTrue(tours.size() >= 3);

        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new TourListAdapter(context, tours, null, -1, false));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100_000);

        assertEquals(tours.size(), list.getChildCount());
        for (int i = 0; i < tours.size(); i++) {
            Tour tour = tours.get(i);
            View row = list.getChildAt(i);
            assertEquals(tour.getTitle(), text(row, R.id.titleTextView));
            String price = text(row, R.id.textView_price);
            if (tour.isFree()) {
                assertEquals("Free", price);
            } else {
                assertEquals(String.format("$%.2f", tour.getPriceTier().getPrice()), price);
            }
            int minutes = (int) (Math.round(tour.getDuration() / 60.0 / 5) * 5);
            assertEquals(minutes + "\nmin", text(row, R.id.textView_duration));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
