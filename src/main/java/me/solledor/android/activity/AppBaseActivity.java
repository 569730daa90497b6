package me.solledor.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import app.sheet.PromptBottomSheet;
import app.util.Analytics;
import app.util.SolleDorUtils;
import me.solledor.android.model.event.PlaceholderEvent;

/**
 * Base of the app's screens. It owns the waiting overlay (one body behind every loading name the
 * screens and presenters use), the back button and toolbar switches, the notification-permission
 * prompt asked after a follow, a download or a tour start (one body behind its six names), and the
 * hooks the presenters call back on (onResultMessage, onSuccess, onError).
 */
public class AppBaseActivity extends AppCompatActivity {
    public static final String TAG = "AppBaseActivity";

    /** Request code of the notification permission asked by requestNotificationPermission. */
    public static final int REQUEST_NOTIFICATION_PERMISSION = 10040;

    private View waitingView;
    private String permissionScreenName;

    /** Hides the soft keyboard of whatever view has the focus. */
    public static void hideKeyboard(Activity activity) {
        SolleDorUtils.hideKeyboard(activity, null);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onSetupComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onScreenReady();
    }

    // ------------------------------------------------------------------ hooks

    /** After onPostCreate, once the screen's views exist. */
    public void onSetupComplete() {
    }

    /** Each time the screen comes to the front. */
    public void onScreenReady() {
    }

    /** A presenter's request failed. */
    public void onError() {
    }

    /** A presenter's result for this screen. */
    public void onSuccess(Object response) {
    }

    /** Presenters hand their results over here; they go on to onSuccess. */
    public void onResultMessage(Object data) {
        onSuccess(data);
    }

    public void onRouteChanged() {
    }

    public void openAuthorDetail() {
    }

    public void refreshFragments() {
    }

    public boolean isNetworkConnected() {
        return SolleDorUtils.isNetworkConnected(this);
    }

    // ------------------------------------------------------------------ fragments

    /** Replaces the screen's content with the fragment; a null fragment is ignored. */
    public void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /** Puts the fragment over the content and onto the back stack. */
    public void addFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    // ------------------------------------------------------------------ waiting overlay

    /**
     * Shows or hides the waiting overlay, a spinner over the whole screen that also blocks touches.
     * setLoading, setWaitingViewVisible, showLoading, showProgress, setRefreshing,
     * setRefreshingState, setOverlayMode and the loading dialog all come here.
     */
    public void setSpinnerVisible(boolean visible) {
        if (waitingView == null) {
            if (!visible) {
                return;
            }
            ViewGroup content = findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            FrameLayout overlay = new FrameLayout(this);
            overlay.setClickable(true);
            overlay.setBackgroundColor(0x33000000);
            ProgressBar spinner = new ProgressBar(this);
            overlay.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            waitingView = overlay;
        }
        waitingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            waitingView.bringToFront();
        }
    }

    public void setLoading(boolean visible) {
        setSpinnerVisible(visible);
    }

    public void setWaitingViewVisible(boolean visible) {
        setSpinnerVisible(visible);
    }

    public void showLoading(boolean visible) {
        setSpinnerVisible(visible);
    }

    public void showProgress(boolean visible) {
        setSpinnerVisible(visible);
    }

    public void setRefreshing(boolean visible) {
        setSpinnerVisible(visible);
    }

    public void setRefreshingState(boolean visible) {
        setSpinnerVisible(visible);
    }

    public void setOverlayMode(boolean visible) {
        setSpinnerVisible(visible);
    }

    // ------------------------------------------------------------------ toolbar and navigation

    /** The action bar, when the screen has one. */
    public void setActionBarVisible(boolean visible) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (visible) bar.show();
            else bar.hide();
        }
    }

    public void setToolbarVisible(boolean visible) {
        setActionBarVisible(visible);
    }

    /** The up arrow; showBackButton and setBackButtonVisible come here. */
    public void setHomeUpEnabled(boolean enabled) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void showBackButton(boolean visible) {
        setHomeUpEnabled(visible);
    }

    public void setBackButtonVisible(boolean visible) {
        setHomeUpEnabled(visible);
    }

    /** The screen's tab bar; screens without one ignore it. */
    protected void setTabBarVisible(boolean visible) {
    }

    public void setNavigationVisible(boolean visible) {
        setTabBarVisible(visible);
    }

    /** Every view outside a text field hides the keyboard when touched. */
    public void setupUI(View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard(AppBaseActivity.this);
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i));
            }
        }
    }

    /** The start button of a tour's detail page: the detail screen turns to the start tab. */
    public void x() {
        EventBus.getDefault().post(new PlaceholderEvent());
    }

    // ------------------------------------------------------------------ notification permission

    /**
     * Asks for the notification permission after an action worth notifying about (following,
     * downloading, starting a tour), when it is not granted yet; screenName says where. With
     * withPrompt a sheet explains the request first and the user may decline there; the answer is
     * tracked with the screen name. E, registerUserAction, trackEvent, showAuthPrompt and
     * checkInAppMessage come here.
     */
    public void requestNotificationPermission(boolean withPrompt, String screenName) {
        if (hasNotificationPermission(this) || isFinishing()) {
            return;
        }
        permissionScreenName = screenName;
        if (withPrompt) {
            PromptBottomSheet sheet = new PromptBottomSheet(screenName);
            sheet.setListener(this::askNotificationPermission);
            sheet.show(getSupportFragmentManager());
        } else {
            askNotificationPermission();
        }
    }

    private void askNotificationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_NOTIFICATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Analytics.INSTANCE.trackPushNotificationRequest(permissionScreenName == null ? "" : permissionScreenName, granted);
        }
    }

    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void E(boolean afterAction, String screenName) {
        requestNotificationPermission(afterAction, screenName);
    }

    public void registerUserAction(boolean afterAction, String screenName) {
        requestNotificationPermission(afterAction, screenName);
    }

    public void trackEvent(boolean afterAction, String screenName) {
        requestNotificationPermission(afterAction, screenName);
    }

    public void showAuthPrompt(boolean afterAction, String screenName) {
        requestNotificationPermission(afterAction, screenName);
    }

    public void checkInAppMessage(boolean afterAction, String screenName) {
        requestNotificationPermission(afterAction, screenName);
    }
}
