/*
 * Opens the tour detail screen for the paid route and then the free route, each time putting the
 * route fetched from the API into app state first. For the paid route it checks the title, price,
 * description and author, then waits on the backend for a follow, a bookmark and a comment, checks
 * that share by the third option opens a chooser with the title as subject, and checks the map
 * view. For the free route it checks the free icon and that the comments tab's reply and prompt
 * open the comment screen with and without a parent id.
 */
package me.solledor.android.tour;

import static start.AppRun.app;
import static me.solledor.android.tour.TourJobs.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.route.TourDetailFragment;
import app.broadcast.ApiClient;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.CommentActivity;
import me.solledor.android.activity.RouteDetailActivity;

/** The tour detail screen shows the served tour; follow, bookmark, share and a comment reach the server. */
@RunWith(RobolectricTestRunner.class)
public class TourDetailTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    private static RouteDetailActivity open(int routeId) throws Exception {
        // The screen is opened with only a "source" extra, so the route it shows is the one set in
        // app state here.
        SolleDorApp.getInstance().getAppState().setCurrentRoute(
                ApiClient.api.getRouteDetail(String.valueOf(routeId), "en").execute().body());
        RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent(app(), RouteDetailActivity.class).putExtra("source", "List")).setup().get();
        // A non-empty title marks the screen as filled; the extra 300 ms gives the other fields
        // time to be set before they are read.
        pumpUntil(() -> ((TextView) detail.findViewById(R.id.tv_title)).getText().length() > 0);
        TourJobs.pumpFor(300);
        return detail;
    }

    private static String text(RouteDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServedTourAndSendsFollowBookmarkShareAndComment() throws Exception {
        TourJobs.signIn(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
        RouteDetailActivity paid = open(BackendServer.PAID_ROUTE);
        assertEquals("Utrecht by Bike", text(paid, R.id.tv_title));
        assertTrue(text(paid, R.id.poi_detail_action_text), text(paid, R.id.poi_detail_action_text).contains("3.99"));
        assertTrue(text(paid, R.id.description_text).contains("From the tower along the old canal"));
        assertTrue(text(paid, R.id.author_name_text).contains("Tomas Reyes"));

        start.AppRun.tap(paid.findViewById(R.id.btn_follow));
        // Follow is checked by author id 2 appearing among the user's followed authors on the
        // server.
        pumpUntil(() -> server.followedAuthors(BackendServer.DEMO_EMAIL).contains(2));
        start.AppRun.tap(paid.getActionIcon());
        pumpUntil(() -> server.bookmarks(BackendServer.DEMO_EMAIL).contains(BackendServer.PAID_ROUTE));

        start.AppRun.tap(paid.findViewById(R.id.share_btn));
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the third option (index 2) and confirms; the intent then started is a chooser
        // whose EXTRA_INTENT carries the email with the tour title as subject.
        share.getListView().setItemChecked(2, true);
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // A one-slot array holds the intent because a lambda may only use effectively final
        // locals.
        pumpUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        Intent chooser = started[0];
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Utrecht by Bike", email.getStringExtra(Intent.EXTRA_SUBJECT));

        TourDetailFragment fragment = (TourDetailFragment) paid.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_content);
        // The comment result is delivered straight to the fragment with request and result code
        // 1001 and a "body" extra; the wait below needs the server to store that body.
        fragment.onActivityResult(1001, 1001, new Intent().putExtra("body", "Great ride"));
        pumpUntil(() -> server.commentBodies(BackendServer.PAID_ROUTE).contains("Great ride"));
        ((ViewPager) paid.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        start.AppRun.tap(paid.findViewById(R.id.button_map));
        assertTrue("the tour's map", paid.findViewById(R.id.map_container).isShown());

        RouteDetailActivity free = open(BackendServer.FREE_ROUTE);
        assertTrue(text(free, R.id.poi_detail_action_text), free.findViewById(R.id.icon_free).isShown());
        ViewPager tabs = free.findViewById(R.id.view_pager);
        // Page 2 holds the comments list; the wait requires exactly two items before the first two
        // children are tapped.
        tabs.setCurrentItem(2, false);
        RecyclerView comments = free.findViewById(R.id.comments_list);
        pumpUntil(() -> comments.getAdapter().getItemCount() == 2);
        start.AppRun.tap(comments.getChildAt(0).findViewById(R.id.comment_reply));
        // Reply on the first comment must start CommentActivity with a parent_id, while the prompt
        // on the second starts it without one.
        assertTrue(start.AppRun.nextStarted(CommentActivity.class).getStringExtra("parent_id") != null);
        start.AppRun.tap(comments.getChildAt(1).findViewById(R.id.comment_prompt));
        assertEquals(null, start.AppRun.nextStarted(CommentActivity.class).getStringExtra("parent_id"));
    }
}
