package callbacks;

import android.app.Activity;

import app.util.SolleDorUtils;

/**
 * Asks the user to review the app in the store.
 */
public final class ReviewPrompt {

    private ReviewPrompt() {
    }

    public static void show(Activity activity) {
        SolleDorUtils.requestReviewFlow(activity, null);
    }
}
