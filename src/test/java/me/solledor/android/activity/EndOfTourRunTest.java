package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import app.util.SolleDorUtils;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tour.fragment.EndOfTourStep2Fragment;
import app.tour.fragment.EndOfTourStep5Fragment;
import app.tour.fragment.FeedbackFragment;
import app.tour.fragment.NameAvatarFragment;
import app.tour.fragment.RatingFragment;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.model.Tour;

/** Issue 11: the end-of-tour steps, from the rating to the last comment, each reaching the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourRun.CopiedServiceIntents.class)
public class EndOfTourRunTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    private static EndOfTourActivity open() {
        return Robolectric.buildActivity(EndOfTourActivity.class, EndOfTourActivity.Companion.newIntent(
                RuntimeEnvironment.getApplication(), true, "Test")).setup().get();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
    }

    @Test
    public void lowRatingCommentFeedbackAndFollowReachTheServer() throws Exception {
        TourRun.signIn();
        Tour tour = TourRun.current("1");
        int route = Integer.parseInt(tour.getId());
        EndOfTourActivity end = open();

        // rating: two stars
        View rating = TourRun.page(end, RatingFragment.class).getView();
        ((RatingBar) rating.findViewById(R.id.rating_bar_vector)).setRating(2f);
        click(rating, R.id.time_end_submit_button_step_1);
        TourRun.requestsUntil("rating stored", () -> Integer.valueOf(2).equals(server.rating(BackendServer.DEMO_EMAIL, route)));

        // comment, then name, which posts it
        View comment = TourRun.page(end, EndOfTourStep2Fragment.class).getView();
        ((EditText) comment.findViewById(R.id.textInputComment)).setText("Lovely old town walk");
        click(comment, R.id.stepTwoSubmitButton);
        View name = TourRun.page(end, NameAvatarFragment.class).getView();
        ((EditText) name.findViewById(R.id.first_name_input)).setText("Dora");
        click(name, R.id.submit_button);
        TourRun.requestsUntil("comment posted", () -> server.commentBodies(route).contains("Lovely old town walk"));

        // feedback options after a low rating
        View feedback = TourRun.page(end, FeedbackFragment.class).getView();
        RecyclerView options = feedback.findViewById(R.id.feedback_list);
        TourRun.requestsUntil("feedback options shown", () -> options.getAdapter().getItemCount() > 0);
        options.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 800, 2000);
        options.getChildAt(0).performClick();
        click(feedback, R.id.negative_submit_button);
        TourRun.requestsUntil("feedback stored", () -> !server.events("feedback").isEmpty());

        // last step: a private comment
        View last = TourRun.page(end, EndOfTourStep5Fragment.class).getView();
        ((EditText) last.findViewById(R.id.additionalContentInput)).setText("The map was slow");
        click(last, R.id.step5NegativeSubmitButton);
        TourRun.requestsUntil("additional comment stored", () -> !server.events("feedback_comment").isEmpty());
        assertTrue(server.events("feedback_comment").get(0).endsWith("The map was slow"));

        // follow the author from the header
        end.findViewById(R.id.ll_follow).performClick();
        TourRun.requestsUntil("author followed", () -> !server.followedAuthors(BackendServer.DEMO_EMAIL).isEmpty());
    }

    @Test
    public void skippingTheRatingStepSendsNoRating() throws Exception {
        TourRun.signIn();
        Tour tour = TourRun.current("1");
        EndOfTourActivity end = open();
        click(TourRun.page(end, RatingFragment.class).getView(), R.id.skip_button);
        TourRun.runRequests();
        assertTrue(end.isFinishing());
        assertNull(server.rating(BackendServer.DEMO_EMAIL, Integer.parseInt(tour.getId())));
    }

    @Test
    public void theFarewellAudioPlaysAndTheTourLinkIsShared() throws Exception {
        TourRun.signIn();
        Tour tour = TourRun.current("6");
        TourRun.clipsPlayable(tour);
        // the player ended the tour: the farewell audio plays with its progress
        EndOfTourActivity end = Robolectric.buildActivity(EndOfTourActivity.class, EndOfTourActivity.Companion.newIntent(
                RuntimeEnvironment.getApplication(), false, "Player")).setup().get();
        TourRun.runRequests();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TourRun.runRequests();
        ProgressBar progress = end.findViewById(R.id.progressBar);
        assertEquals(60000, progress.getMax());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue("progress " + progress.getProgress(), progress.getProgress() >= 2000);

        // share: copying the link puts the tour's share address on the clipboard
        end.findViewById(R.id.ivShare).performClick();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        share.getListView().setItemChecked(3, true);
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) end.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SolleDorUtils.getRouteShareUrl(tour), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
