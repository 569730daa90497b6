package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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

import androidx.core.graphics.ColorUtils;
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

/** The end-of-tour steps, from the rating to the last comment, each reaching the server. */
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

    private org.robolectric.android.controller.ActivityController<EndOfTourActivity> shown;

    /** Opens the screen as the end-tour action does; a screen opened before in the test is gone by then. */
    private EndOfTourActivity open() {
        if (shown != null) shown.pause().stop().destroy();
        ShadowDialog.reset(); // the dialogs of the screen before are not this one's
        shown = Robolectric.buildActivity(EndOfTourActivity.class, EndOfTourActivity.Companion.newIntent(
                RuntimeEnvironment.getApplication(), true, "Test")).setup();
        return shown.get();
    }

    /** The step's page, once the pager has slid to it. */
    private static View step(EndOfTourActivity end, Class<? extends androidx.fragment.app.Fragment> type) {
        start.AppRun.settle();
        return TourRun.page(end, type).getView();
    }

    /** The anonymous part's title and hints, their alpha blended in, read at 3:1 at least on its card; gives the card's colour. */
    private static int readableCard(View name) {
        int card = ((android.graphics.drawable.GradientDrawable) name.findViewById(R.id.anonymous_container).getBackground()).getColor().getDefaultColor();
        for (int id : new int[] {R.id.text_title_anonymous, R.id.text_anonymous_icon, R.id.text_anonymous_person, R.id.text_anonymous_password, R.id.text_anonymous_watching}) {
            android.widget.TextView word = name.findViewById(id);
            int color = word.getCurrentTextColor();
            int seen = ColorUtils.setAlphaComponent(color, Math.round(android.graphics.Color.alpha(color) * word.getAlpha()));
            assertTrue(word.getText() + " reads on its card", ColorUtils.calculateContrast(seen, card) >= 3);
        }
        return card;
    }

    @Test
    public void lowRatingCommentFeedbackAndFollowReachTheServer() throws Exception {
        TourRun.signIn();
        Tour tour = TourRun.current("1");
        int route = Integer.parseInt(tour.getId());
        EndOfTourActivity end = open();

        // rating: two stars
        View rating = step(end, RatingFragment.class);
        ((RatingBar) rating.findViewById(R.id.rating_bar_vector)).setRating(2f);
        start.AppRun.tap(rating.findViewById(R.id.time_end_submit_button_step_1));
        TourRun.requestsUntil("rating stored", () -> Integer.valueOf(2).equals(server.rating(BackendServer.DEMO_EMAIL, route)));

        // comment, then name, which posts it
        View comment = step(end, EndOfTourStep2Fragment.class);
        start.AppRun.type(end, R.id.textInputComment, "Lovely old town walk");
        start.AppRun.tap(comment.findViewById(R.id.stepTwoSubmitButton));
        View name = step(end, NameAvatarFragment.class);
        start.AppRun.type(end, R.id.first_name_input, "Dora"); // both fields say what to type
        start.AppRun.type(end, R.id.last_name_input, "Vos");
        start.AppRun.tap(name.findViewById(R.id.submit_button));
        TourRun.requestsUntil("comment posted", () -> server.commentBodies(route).contains("Lovely old town walk"));

        // feedback options after a low rating
        View feedback = step(end, FeedbackFragment.class);
        RecyclerView options = feedback.findViewById(R.id.feedback_list);
        TourRun.requestsUntil("feedback options shown", () -> options.getAdapter().getItemCount() > 0);
        options.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 800, 2000);
        options.getChildAt(0).performClick();
        start.AppRun.tap(feedback.findViewById(R.id.negative_submit_button));
        TourRun.requestsUntil("feedback stored", () -> !server.events("feedback").isEmpty());

        // last step: a private comment, then the end-of-tour choices: share with friends opens that tab
        View last = step(end, EndOfTourStep5Fragment.class);
        start.AppRun.type(end, R.id.additionalContentInput, "The map was slow");
        start.AppRun.tap(last.findViewById(R.id.step5NegativeSubmitButton));
        TourRun.requestsUntil("additional comment stored", () -> !server.events("feedback_comment").isEmpty());
        assertTrue(server.events("feedback_comment").get(0).endsWith("The map was slow"));
        start.AppRun.tap(last.findViewById(R.id.skipButton));
        start.AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_tour));
        assertEquals(5, start.AppRun.nextStarted(me.solledor.android.activity.MainActivity.class).getIntExtra("loadTo", 0));

        // follow the author from the header
        end.findViewById(R.id.ll_follow).performClick();
        TourRun.requestsUntil("author followed", () -> !server.followedAuthors(BackendServer.DEMO_EMAIL).isEmpty());
    }

    @Test
    public void skippingStepsSendsNoRatingAndTheLastSkipCloses() throws Exception {
        TourRun.signIn();
        Tour tour = TourRun.current("4"); // a tour no other test rates
        EndOfTourActivity end = open();
        start.AppRun.tap(step(end, RatingFragment.class).findViewById(R.id.skip_button));
        TourRun.runRequests();
        assertTrue(end.isFinishing());

        // the header's skip goes a step on; the comment step's private feedback opens the feedback
        // step; on the last step the header's skip closes the screen
        end = open();
        androidx.viewpager.widget.ViewPager steps = end.findViewById(R.id.pager);
        start.AppRun.tap(end.findViewById(R.id.tvStepSkip));
        assertEquals(1, steps.getCurrentItem());
        start.AppRun.tap(step(end, EndOfTourStep2Fragment.class).findViewById(R.id.feedbackLayout));
        TourRun.runRequests();
        assertEquals(3, steps.getCurrentItem());
        start.AppRun.tap(end.findViewById(R.id.tvStepSkip));
        assertEquals(4, steps.getCurrentItem());
        start.AppRun.tap(end.findViewById(R.id.tvStepSkip));
        assertTrue(end.isFinishing());
        assertNull(server.rating(BackendServer.DEMO_EMAIL, Integer.parseInt(tour.getId())));
        assertTrue(server.commentBodies(Integer.parseInt(tour.getId())).isEmpty());
    }

    @Test
    public void aHighRatingCopiesTheReviewAndAsksForAStoreReview() throws Exception {
        TourRun.signIn();
        Tour tour = TourRun.current("2"); // a tour no other test rates
        android.app.Application app = RuntimeEnvironment.getApplication();
        // a store app on the device takes market links
        android.content.ComponentName store = new android.content.ComponentName("store.example", "store.example.Store");
        android.content.IntentFilter market = new android.content.IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        EndOfTourActivity end = open();

        // four stars: the comment step offers the store review, not the private feedback
        View rating = step(end, RatingFragment.class);
        ((RatingBar) rating.findViewById(R.id.rating_bar_vector)).setRating(4f);
        start.AppRun.tap(rating.findViewById(R.id.time_end_submit_button_step_1));
        TourRun.requestsUntil("rating stored", () -> Integer.valueOf(4).equals(server.rating(BackendServer.DEMO_EMAIL, Integer.parseInt(tour.getId()))));
        View comment = step(end, EndOfTourStep2Fragment.class);
        assertEquals(View.GONE, comment.findViewById(R.id.feedbackLayout).getVisibility());
        start.AppRun.type(end, R.id.textInputComment, "Best walk in town");
        start.AppRun.tap(comment.findViewById(R.id.stepTwoSubmitButton));

        // name step: the photo opens the image picker, skip goes on to the review step
        View name = step(end, NameAvatarFragment.class);
        start.AppRun.tap(name.findViewById(R.id.avatar_frame));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // the anonymous part says what posting anonymously does; turned on, it dims its hints
        assertEquals(java.util.List.of(end.getString(R.string.end_tour_anonymous_title), end.getString(R.string.end_tour_anonymous_icon),
                end.getString(R.string.end_tour_anonymous_person), end.getString(R.string.end_tour_anonymous_password),
                end.getString(R.string.end_tour_anonymous_watching)), start.AppRun.texts(name.findViewById(R.id.anonymous_container)));
        int named = readableCard(name);
        start.AppRun.tap(name.findViewById(R.id.anonymous_switch));
        assertEquals(0.5f, name.findViewById(R.id.text_anonymous_watching).getAlpha(), 0f);
        assertTrue("each state has its own card", readableCard(name) != named);
        start.AppRun.tap(name.findViewById(R.id.anonymous_switch));
        assertEquals(named, readableCard(name));
        start.AppRun.tap(name.findViewById(R.id.skip_button));

        // review step: the review is copied; the store review opens the store and then the end-of-tour choices
        View review = step(end, FeedbackFragment.class);
        start.AppRun.tap(review.findViewById(R.id.positive_copy_layout));
        ClipboardManager clipboard = (ClipboardManager) end.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Best walk in town", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        start.AppRun.tap(review.findViewById(R.id.review_flow_button));
        assertStoreThenChoices();

        // the rated tour opens on the comment step: its store review does the same
        end = open();
        start.AppRun.tap(step(end, EndOfTourStep2Fragment.class).findViewById(R.id.googlePlayReviewLayout));
        assertStoreThenChoices();

        // skipping the comment and then the review step ends on the choices, with no store
        end = open();
        start.AppRun.tap(step(end, EndOfTourStep2Fragment.class).findViewById(R.id.skipButton));
        start.AppRun.tap(step(end, FeedbackFragment.class).findViewById(R.id.skip_button));
        assertNull(shadowOf(app).getNextStartedActivity());
        start.AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_back_to_main));
        assertTrue("back closes the screen", end.isFinishing());
    }

    /** The store's page of the app was opened, and then the end-of-tour choices (take a tour, back) came up. */
    private static void assertStoreThenChoices() {
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
        android.app.Dialog choices = ShadowDialog.getLatestDialog();
        assertTrue(choices.isShowing() && choices.findViewById(R.id.tv_take_tour) != null);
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
        // the play button shows its playing image from the start: a touch pauses
        start.AppRun.tap(end.findViewById(R.id.dialog_play));
        assertEquals(2, end.findViewById(R.id.dialog_play).getTag(R.id.tag_state));
        TourRun.runRequests();

        // share: copying the link puts the tour's share address on the clipboard
        start.AppRun.tap(end.findViewById(R.id.ivShare));
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        share.getListView().setItemChecked(3, true);
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) end.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SolleDorUtils.getRouteShareUrl(tour), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // closing the farewell player hides it and pauses the audio
        start.AppRun.tap(end.findViewById(R.id.ivClosePlayer));
        assertEquals(View.GONE, end.findViewById(R.id.vEndAudioPlayer).getVisibility());
        assertEquals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
