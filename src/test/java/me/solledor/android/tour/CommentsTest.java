/*
 * Drives the comment screen against a backend started once for the class, signing in before each
 * test and putting the free route, fetched from the API, into the app's current-route state, which
 * is the only route the screen is given. The submit helper opens the screen, checks its visible
 * texts and input hint, types a body and taps post. The test compares the server's stored comment
 * bodies for that route before and after three submissions: blank, top-level and reply.
 */
package me.solledor.android.tour;

import static start.AppRun.app;
import static me.solledor.android.tour.TourJobs.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.broadcast.ApiClient;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.CommentActivity;

/** The comment screen (opened from a tour's comments) posts comments and replies; an empty one is not sent. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private static BackendServer server;
    private static final int ROUTE = BackendServer.FREE_ROUTE;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    @Before
    public void signIn() throws Exception {
        TourJobs.signIn(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
        // The comment screen is built without any route extra, so where a comment lands depends on
        // this current route; execute() makes the fetch synchronous.
        SolleDorApp.getInstance().getAppState().setCurrentRoute(
                ApiClient.api.getRouteDetail(String.valueOf(ROUTE), "en").execute().body());
    }

    private static Activity submit(String parentId, String body) {
        Intent intent = new Intent(app(), CommentActivity.class);
        // Only a reply sets parent_id; passing null leaves the extra out, which is how a top-level
        // comment is opened.
        if (parentId != null) {
            intent.putExtra("parent_id", parentId);
        }
        Activity screen = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // The decor view must show exactly these two texts in this order, title then post button;
        // any other visible text fails the check.
        assertEquals(List.of(screen.getString(R.string.comment_title), screen.getString(R.string.comment_post)),
                start.AppRun.texts(screen.getWindow().getDecorView()));
        assertEquals(screen.getString(R.string.comment_hint), ((TextView) screen.findViewById(R.id.comment_input)).getHint().toString());
        start.AppRun.type(screen, R.id.comment_input, body);
        start.AppRun.tap(screen.findViewById(R.id.comment_submit));
        return screen;
    }

    @Test
    public void commentAndReplyArePostedAndAnEmptyOneIsNot() throws Exception {
        // The count is taken first so the later checks hold whatever comments the server already
        // had for the route.
        int before = server.commentBodies(ROUTE).size();
        Activity empty = submit(null, "   ");
        // A blank body gives nothing to wait for, so a fixed 500 ms of pumping lets any request
        // surface before checking that the count is unchanged and the screen is still open.
        TourJobs.pumpFor(500);
        assertEquals(before, server.commentBodies(ROUTE).size());
        assertFalse(empty.isFinishing());

        Activity comment = submit(null, "The bridges at dusk");
        // Both the stored body and the screen finishing must hold; pumpUntil throws an
        // AssertionError if they never do.
        pumpUntil(() -> server.commentBodies(ROUTE).contains("The bridges at dusk") && comment.isFinishing());

        Activity reply = submit("1", "Agreed, the market too");
        pumpUntil(() -> server.commentBodies(ROUTE).contains("Agreed, the market too") && reply.isFinishing());
        // Two more than at the start: none from the blank body, one from the comment and one from
        // the reply.
        assertEquals(before + 2, server.commentBodies(ROUTE).size());
    }
}
