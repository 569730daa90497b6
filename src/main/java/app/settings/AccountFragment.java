/*
 * Shows the account screen of the settings area. It switches between signed-in and signed-out rows
 * in onResume and sends row taps to the sign-up, profile, playback, credits, help and location
 * screens. Account actions go through the AccountHandler presenter created in onAttach. Delete
 * sends request 148 and its answer comes back in bindData; logout sends request 111 and relaunches
 * the app half a second later. Both paths end in clearUserData, which wipes stored prefs and
 * session fields, signs out of Facebook, drops purchase history and hands route cleanup to a
 * background thread that is created with each view and quit when the view is destroyed.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.activity.settings.PlaybackOptionsActivity;
import me.solledor.android.activity.settings.ProfileActivity;
import me.solledor.android.activity.settings.TourCreditsActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.Tour;

import app.handler.AccountHandler;
import app.media.BackgroundHandlerThread;
import app.media.DownloadedRoutesLoader;
import app.navigation.ActivityNavigator;
import app.broadcast.ApiClient;
import app.util.AppPrefs;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import timber.log.Timber;

/**
 * Also listens for simple-dialog button callbacks; only a positive click with request code 10019
 * does anything, and it starts logout.
 */
public class AccountFragment extends BaseFragment implements ISimpleDialogListener {

    private static final String TAG = AccountFragment.class.getSimpleName();
    private AppCompatImageView avatarImage;
    private TextView usernameText;
    /**
     * Set from the attaching context in onAttach; used for the loading flag, for about navigation
     * and as the dialog context for the location disclosure.
     */
    private MainActivity mainActivity;
    private FrameLayout loggedInFrame;
    private FrameLayout aboutFrame;
    private FrameLayout deleteAccountFrame;
    private FrameLayout locationFrame;
    private View loggedInViews;
    private View loggedInViews2;
    private LinearLayoutCompat signInPrompt;
    /**
     * Replaced with a fresh, unstarted thread each time onCreateView runs and quit in
     * onDestroyView, so route cleanup can be posted at most once per view.
     */
    private BackgroundHandlerThread deleteRoutesThread;
    /**
     * Posted to deleteRoutesThread by deleteAllRoutes; it only starts the loader there, and the
     * callback below does the per-route work.
     */
    private Runnable deleteRoutesTask = new Runnable() {
        @Override
        public void run() {
            new DownloadedRoutesLoader(new DownloadedRoutesLoader.RouteListCallback() {
                @Override
                public void onRoutesLoaded(List<String> routes) {
                    // Routes the repository cannot resolve to a full Tour are skipped; the rest
                    // have their files deleted and are saved again with the full flag cleared.
                    for (String routeId : routes) {
                        Tour tour = TourRepository.getFullRoute(routeId);
                        if (tour != null) {
                            Timber.tag(TAG).i("delete route id = " + tour.getId());
                            SolleDorUtils.deleteRouteFiles(getContext(), tour.getId());
                            TourRepository.saveRouteWithFullFlag(tour, false);
                        }
                    }
                    // Posted after the loop whatever the list held, so event bus subscribers get
                    // the signed-out action even when there were no routes to remove.
                    Intent intent = new Intent("me.solledor.android.service.task.action.BROADCAST_SIGNED_OUT");
                    ApiClient.eventBus.post(intent);
                }
            }).execute();
        }
    };

    /**
     * Only sends code 148 with no params to the presenter and logs the analytics event; the screen
     * reacts later, when the presenter calls bindData.
     */
    private void deleteAccount() {
        presenter.deliver(148, null);
        Amplitude.getInstance().logEvent("Delete Account");
    }

    @Override
    public void loadData() {
    }

    /**
     * Presenter callback. An ErrorResponse shows its message in an OK dialog tagged -10000 and
     * leaves the user signed in. Any other value, null included because instanceof is false for
     * null, counts as success and wipes local user data before relaunching.
     */
    @Override
    public void bindData(Object data) {
        if (data instanceof ErrorResponse) {
            String errorMessage = ((ErrorResponse) data).getErrorMessage();
            Timber.tag(TAG).e(errorMessage);
            SolleDorUtils.showSimpleDialog(getActivity(), null, null, errorMessage, getString(R.string.text_ok), null, null, -10000);
        } else {
            clearUserData();
            // The launcher intent for this package with NEW_TASK and CLEAR_TASK restarts the app
            // on a fresh task, so no screen from the old session stays on the back stack.
            Intent i = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            getActivity().finish();
        }
    }

    /**
     * After the base reset, sets the title back to the "more" section and clears the host's
     * loading indicator.
     */
    @Override
    protected void resetMainUi() {
        super.resetMainUi();
        navigateTo(getString(R.string.title_more));
        mainActivity.setLoading(false);
    }

    /**
     * Local data is cleared before the attachment check, so a delayed restart that fires after the
     * fragment detached still wipes the session; it just skips the relaunch.
     */
    private void restartApp() {
        clearUserData();
        if (getActivity() == null) {
            return;
        }
        Intent i = getActivity().getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * The task is posted only on the first call; a started or quit thread is never started again.
     * start must come before prepare and post.
     */
    private void deleteAllRoutes() {
        if (deleteRoutesThread.getState() == Thread.State.NEW) {
            deleteRoutesThread.start();
            deleteRoutesThread.prepare();
            deleteRoutesThread.post(deleteRoutesTask);
        }
    }

    private void openAboutPage(View view) {
        ActivityNavigator.openNotifications(mainActivity);
    }

    /**
     * Every sign-up entry point on this screen, both the gated rows and the sign-in prompt, goes
     * through here with the startFrom extra set to 8.
     */
    @Override
    public void launchSignUp() {
        Intent intent = new Intent(getContext(), SignUpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("startFrom", 8);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The restart is not tied to any presenter answer: a Handler on the calling thread's looper
     * runs restartApp 500 ms after request 111 is handed over.
     */
    private void logout() {
        presenter.deliver(111, null);
        Amplitude.getInstance().logEvent("Logout");
        final AccountFragment that = this;
        new Handler().postDelayed(() -> {
            that.restartApp();
        }, 500);
    }

    /**
     * Empties each stored user field and the matching session fields, resets player speed to 1.0,
     * and sets credits to 0 with an empty restricted list; Facebook logout runs only when a
     * Facebook token is present.
     */
    private void clearUserData() {
        AppPrefs.setUserName("");
        AppPrefs.setUserFirstName("");
        AppPrefs.setUserLastName("");
        AppPrefs.setToken("");
        AppPrefs.setUserId("");
        AppPrefs.setUserLanguageName("");
        AppPrefs.setUserLanguageCode("");
        AppPrefs.setUserAvatar("");
        AppPrefs.setUserAvatar("");
        AppPrefs.setRefreshToken("");
        AppPrefs.setPlayerSpeed(1.0f);
        getSession().setCurrentUsername("");
        getSession().setCurrentUserFirstName("");
        getSession().setCurrentUserLastName("");
        getSession().setCurrentToken("");
        getSession().setCurrentUserId("");
        getSession().setSwfCode("");
        getSession().setSwfCredits(0);
        getSession().setRestrictCredits(new ArrayList<>());
        getSession().setCurrentUserAvatar("");

        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        // Purchase history is removed in this call, while route files are removed later on
        // deleteRoutesThread; if an earlier call already started that thread, no second cleanup is
        // posted.
        TourRepository.deleteAllPurchaseHistory();
        deleteAllRoutes();
    }

    /**
     * Precondition: the host must be a MainActivity, otherwise the cast throws ClassCastException;
     * the presenter is rebuilt on every attach with the current session.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
        presenter = new AccountHandler(this, getSession());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // A thread made here starts in the NEW state, which is the only state in which
        // deleteAllRoutes will start it and post work.
        deleteRoutesThread = new BackgroundHandlerThread("deleting_all_routes_thread", 5);
        usernameText = view.findViewById(R.id.username);
        FrameLayout supportFrame = view.findViewById(R.id.supportFrame);
        FrameLayout helpFrame = view.findViewById(R.id.helpFrame);
        locationFrame = view.findViewById(R.id.locationFrame);
        FrameLayout displayFrame = view.findViewById(R.id.displayFrame);
        View userFrame = view.findViewById(R.id.userFrame);
        avatarImage = view.findViewById(R.id.avatar_image);
        View profileFrame = view.findViewById(R.id.profileFrame);
        FrameLayout recurringFrame = view.findViewById(R.id.recurringFrame);
        FrameLayout tourCreditsFrame = view.findViewById(R.id.tourCreditsFrame);
        aboutFrame = view.findViewById(R.id.aboutFrame);
        deleteAccountFrame = view.findViewById(R.id.deleteAccountFrame);
        loggedInViews = view.findViewById(R.id.loggedInViews);
        loggedInViews2 = view.findViewById(R.id.loggedInViews2);
        signInPrompt = view.findViewById(R.id.signInPrompt);
        loggedInFrame = view.findViewById(R.id.loggedInFrame);
        // The guard covers a tap that arrives after detach, when there is no activity to open the
        // custom tab from.
        supportFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null) {
                    return;
                }
                Amplitude.getInstance().logEvent("Select About SolleDor", null);
                SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), "https://audiotours.example/about");
            }
        });
        helpFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Select Help", null);

                HelpTabsFragment helpTabsFragment = new HelpTabsFragment();
                showMainFragment(helpTabsFragment);
            }
        });
        displayFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users get a sign-up prompt whose cancel action does nothing; the same
                // gate guards the playback and tour-credit rows, while the location row below
                // sends them straight to sign-up without asking.
                if (!getSession().isLoggedIn()) {
                    SolleDorUtils.showAlertDialogWithCallbacks(requireContext(), "",
                            getString(R.string.not_logged_in_description),
                            getString(R.string.signup_button), getString(R.string.cancel_uppercase), "",
                            () -> {
                                launchSignUp();
                            },
                            () -> {
                            });
                } else {
                    System.out.println("-------------Select Display Settings");
                    Amplitude.getInstance().logEvent("Select Display Settings", null);
                    SettingsFragment settingsFragment = new SettingsFragment();
                    showMainFragment(settingsFragment);
                }
            }
        });
        locationFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getSession().isLoggedIn()) {
                    launchSignUp();
                } else {
                    showLocationDisclosure();
                }
            }
        });

        // Both the user header and the profile row open ProfileActivity without any sign-in check.
        userFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                startActivity(intent);
            }
        });
        profileFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                startActivity(intent);
            }
        });
        recurringFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getSession().isLoggedIn()) {
                    SolleDorUtils.showAlertDialogWithCallbacks(requireContext(), "",
                            getString(R.string.not_logged_in_description),
                            getString(R.string.signup_button), getString(R.string.cancel_uppercase), "",
                            () -> {
                                launchSignUp();
                            },
                            () -> {
                            });
                    return;
                }
                Amplitude.getInstance().logEvent("Select Playback Options", null);
                Intent intent = PlaybackOptionsActivity.createIntent(context, "Settings");
                startActivity(intent);
            }
        });
        signInPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSignUp();
            }
        });
        // Deletion takes two steps: this tap only opens the typed confirmation dialog, and
        // deleteAccount runs from that dialog's delete button.
        deleteAccountFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Select Delete Account", null);
                showDeleteConfirmation();
            }
        });
        tourCreditsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getSession().isLoggedIn()) {
                    SolleDorUtils.showAlertDialogWithCallbacks(requireContext(), "",
                            getString(R.string.not_logged_in_description),
                            getString(R.string.signup_button), getString(R.string.cancel_uppercase), "",
                            () -> {
                                launchSignUp();
                            },
                            () -> {
                            });
                    return;
                }
                Amplitude.getInstance().logEvent("Select Tour Credits", null);
                Intent intent = new Intent(getContext(), TourCreditsActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onNegativeButtonClicked(int i) {

    }

    @Override
    public void onNeutralButtonClicked(int i) {

    }

    /**
     * Request code 10019 is the only one handled; negative and neutral clicks are ignored for
     * every code.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 10019) {
            logout();
        }
    }

    /**
     * Visibility is recomputed on each resume, so coming back from the sign-up or profile screens
     * shows the right rows without rebuilding the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getSession().isLoggedIn()) {
            loggedInFrame.setVisibility(View.VISIBLE);
            signInPrompt.setVisibility(View.GONE);
            loggedInViews.setVisibility(View.VISIBLE);
            loggedInViews2.setVisibility(View.VISIBLE);
        } else {
            loggedInFrame.setVisibility(View.GONE);
            signInPrompt.setVisibility(View.VISIBLE);
            loggedInViews.setVisibility(View.GONE);
            loggedInViews2.setVisibility(View.GONE);
        }
        refreshHeader();
    }

    /**
     * The about row listener is attached here rather than in onCreateView; openAboutPage ignores
     * the clicked view and calls ActivityNavigator.openNotifications with the host activity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aboutFrame.setOnClickListener(clickedView -> {
            openAboutPage(clickedView);
        });
    }

    private void showDeleteConfirmation() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_delete_account, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).setView(dialogView).create();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        AppCompatEditText confirmInput = dialogView.findViewById(R.id.confirmInput);
        final AppCompatTextView deleteButton = dialogView.findViewById(R.id.deleteButton);
        AppCompatTextView noButton = dialogView.findViewById(R.id.noButton);
        // the delete button is only enabled once the user has typed DELETE
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // equals is exact and case-sensitive, so "delete" or "DELETE " with a trailing
                // space keep the button disabled, and removing one letter from "DELETE" disables
                // it again.
                deleteButton.setEnabled(editable.toString().equals("DELETE"));
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteAccount only sends the request, so the dialog closes at once and the
                // outcome arrives later through bindData.
                deleteAccount();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reached only by signed-in users from the location row; returns quietly when onAttach has not
     * yet set mainActivity.
     */
    private void showLocationDisclosure() {
        if (mainActivity == null) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_location_disclosure, null);
        dialogBuilder.setView(dialogView);
        AppCompatTextView yesButton = dialogView.findViewById(R.id.yesButton);
        AppCompatTextView noButton = dialogView.findViewById(R.id.noButton);
        AppCompatTextView textView = dialogView.findViewById(R.id.description);

        // Builds the description as the disclaimer string in the border gray, a space, then
        // "here." in the primary color. The spans only color the text, so the whole text view
        // takes the click, not just that word.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String str1 = getString(R.string.disclaimer);
        SpannableString ss = new SpannableString(str1);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_border)), 0, str1.length(), 0);
        ssb.append(ss);
        ssb.append(" ");
        String str2 = "here.";
        ss = new SpannableString(str2);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 0, str2.length(), 0);
        ssb.append(ss);
        textView.setText(ssb, TextView.BufferType.SPANNABLE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), "https://support.audiotours.example/how-does-the-app-use-my-location");
            }
        });
        // Not cancelable, so back presses and outside taps do nothing; the dialog closes only
        // through the yes or no buttons.
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Listeners are attached after show; this works because clicks are delivered on this same
        // thread only after this method returns.
        alertDialog.show();
        // Yes dismisses the dialog and then runs logout, which sends request 111 and schedules the
        // restart.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                logout();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending route deletion still runs before the looper stops.
        deleteRoutesThread.quitSafely();
    }

    /**
     * The name comes from the session while the avatar URL comes from AppPrefs; Glide shows the
     * default avatar while loading and when the load fails.
     */
    private void refreshHeader() {
        usernameText.setText(getSession().getCurrentUsername());
        Glide.with(this)
                .load(AppPrefs.getUserAvatar())
                .centerCrop()
                .placeholder(R.drawable.ic_avatar_default)
                .error(R.drawable.ic_avatar_default)
                .into(avatarImage);
    }
}
