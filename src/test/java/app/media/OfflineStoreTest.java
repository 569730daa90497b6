/*
 * Checks what stays in local storage after a route sync, a languages save and recorded purchases.
 * Replies are read straight from a BackendServer with the app's own Gson, then written through
 * RouteSyncTask, LanguagesSaver or TourRepository. They are read back through TourRepository and
 * LanguagesLoader and compared field by field with what was sent.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import app.broadcast.ApiClient;
import app.util.TourRepository;
import backend.BackendServer;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LanguageList;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import media.RouteSyncTask;

/** The offline store: what a download, the language list and a purchase leave behind. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {

    /**
     * Starts a server for this one read, parses the whole body with ApiClient.gson so the reply is
     * read the same way as in the app, and stops the server in finally even if the read fails.
     */
    private static <T> T fetch(String path, Class<T> type) throws Exception {
        BackendServer server = BackendServer.start(0);
        try (InputStream in = new URL(server.baseUrl() + "api/v2/" + path).openStream()) {
            return ApiClient.gson.fromJson(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), type);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDownloadedTourIsReadBackWithItsStopsSectionsImagesAndMusic() throws Exception {
        Tour reply = fetch("routes/" + BackendServer.INDOOR_ROUTE, Tour.class);
        // Nothing is stored for this id beforehand, so finding the tour afterwards shows that the
        // sync wrote it.
        assertNull(TourRepository.getFullRoute(reply.getId()));

        // A one-element array lets the lambda set the flag, since a local captured by a lambda
        // must be effectively final.
        final boolean[] synced = {false};
        // get() blocks until the task's background work has finished.
        new RouteSyncTask(() -> synced[0] = true).execute(reply).get();
        // The looper is idled so that anything the task posted to the main thread, including the
        // callback checked next, has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(synced[0]);

        Tour stored = TourRepository.getFullRoute(reply.getId());
        assertNotNull(stored);
        assertTrue(stored.isDownloaded());
        assertEquals(reply.getTitle(), stored.getTitle());
        // More than one coordinate, so the array comparison covers a real path and not a single
        // point.
        assertTrue(reply.getCoordinates().length > 1);
        assertArrayEquals(reply.getCoordinates(), stored.getCoordinates());
        assertEquals(reply.getLocations().size(), stored.getLocations().size());
        for (int i = 0; i < reply.getLocations().size(); i++) {
            // Stops are matched by id, not by position, so the stored order need not match the
            // reply's.
            TourLocation sent = reply.getLocations().get(i), kept = find(stored.getLocations(), sent.getId());
            assertEquals(sent.getTitle(), kept.getTitle());
            assertEquals(sent.getClipUrl(), kept.getClipUrl());
            assertEquals(sent.getSectionId(), kept.getSectionId());
            assertEquals(sent.getImages().size(), kept.getImages().size());
            // Only the first image URL is compared. get(0) assumes every stop in the reply has at
            // least one image.
            assertEquals(sent.getImages().get(0).getUrl(), kept.getImages().get(0).getUrl());
        }
        assertEquals(reply.getSections().length, stored.getSections().length);
        assertEquals(reply.getSections()[0].getName(), stored.getSections()[0].getName());
        assertEquals(reply.getMusics().size(), stored.getMusics().size());
        assertEquals(reply.getMusics().get(0).getClipUrl(), stored.getMusics().get(0).getClipUrl());
        // The list must hold exactly this one id, so a route left over from elsewhere would also
        // fail the check.
        assertEquals(Arrays.asList(reply.getId()), TourRepository.getDownloadedRouteIds());
    }

    @Test
    public void savedLanguagesAreLoadedBack() throws Exception {
        List<Language2> sent = fetch("languages", LanguageList.class).getLanguages();
        assertTrue(sent.size() > 1);

        // get() waits until the save has finished, so the loader below reads the saved rows.
        new LanguagesSaver().execute(sent).get();
        final List<Language2> loaded = new ArrayList<>();
        // The loader hands its list to addAll. The looper idle below runs that callback before the
        // sizes are compared.
        new LanguagesLoader(loaded::addAll).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(sent.size(), loaded.size());
        for (Language2 language : sent) {
            Language2 kept = null;
            // Languages are matched by id, because the loaded order is not assumed. If an id
            // appears more than once, the last match is the one checked.
            for (Language2 l : loaded) if (l.getId().equals(language.getId())) kept = l;
            assertNotNull(kept);
            assertEquals(language.getName(), kept.getName());
            assertEquals(language.getCode(), kept.getCode());
        }
    }

    @Test
    public void aRecordedPurchaseCountsForItsTourOnly() {
        // Two different routes, so the purchase recorded for one can be checked not to count for
        // the other.
        String paid = String.valueOf(BackendServer.PAID_ROUTE), other = String.valueOf(BackendServer.BOOKING_ROUTE);
        assertFalse(TourRepository.isPurchased(paid));

        TourRepository.recordPurchaseHistory(paid);

        assertTrue(TourRepository.isPurchased(paid));
        assertFalse(TourRepository.isPurchased(other));
        // The purchase is recorded a second time before the delete, so deleteAllPurchaseHistory
        // must also clear a duplicate record.
        TourRepository.recordPurchaseHistory(paid);
        TourRepository.deleteAllPurchaseHistory();
        assertFalse(TourRepository.isPurchased(paid));
    }

    /**
     * Finds a stored stop by id. If none matches, it fails with an AssertionError that names the
     * missing id.
     */
    private static TourLocation find(List<TourLocation> locations, String id) {
        for (TourLocation location : locations) if (location.getId().equals(id)) return location;
        throw new AssertionError("no stop " + id);
    }
}
