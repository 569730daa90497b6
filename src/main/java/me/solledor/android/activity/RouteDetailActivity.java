/*
 * Hosts a single tour-detail fragment in an edge-to-edge window with its own navigation bar.
 * `onCreate` lets the window draw behind the system bars. It pads the content either from window
 * insets (API 29 and above) or from the status bar height, and wires the bar's icons.
 * `onPostCreate` copies the session's current `Tour` into a `Bundle` and shows
 * `TourDetailFragment` through `showFragment`. Push-notification intents arriving later go through
 * `handleIntent`, which may point the session at another tour and open a fresh detail screen.
 * Activity results are forwarded to the fragment in the content container.
 */
package me.solledor.android.activity;

import app.route.TourDetailFragment;
import app.util.Analytics;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

import timber.log.Timber;

public class RouteDetailActivity extends AppBaseActivity {

    protected ImageView actionIcon;
    protected ImageView iconView;
    protected ImageView startIcon;
    protected ImageView endIcon;
    protected ImageView closeButton;

    protected TextView titleView;

    /* Data model. */
    protected SessionState routeManager = SolleDorApp.getInstance().getAppState();
    /**
     * Lets `trackSource` send its analytics event at most once per activity instance.
     */
    protected boolean sourceTracked = false;
    protected View contentContainer;
    
    /**
     * Set by `showFragment` to the last fragment placed in the content container.
     */
    private BaseFragment routeFragment;

    /**
     * A null or empty type does nothing. Any other type is tracked as a notification click, but
     * only the four listed types also replace the current route. In those cases the route becomes
     * a `Tour` holding just the pushed id, and a new detail activity is started, which reads that
     * route in its own `onPostCreate`.
     */
    private void handleIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        String routeId = intent.getStringExtra("route_id");
        String name = intent.getStringExtra("name");
        if (!TextUtils.isEmpty(type)) {
            Analytics.INSTANCE.trackPushNotificationClicked(type, name);
            switch (type) {
                case "TourPurchase":
                case "Comment":
                case "Destination":
                case "Publisher":
                    Tour tour = new Tour();
                    tour.setId(routeId);
                    routeManager.setCurrentRoute(tour);

                    Intent routeDetailActivityIntent = new Intent(this, RouteDetailActivity.class);
                    startActivity(routeDetailActivityIntent);
                    break;
            }
        }
    }

    /**
     * Registered only on the API 29+ path, where the platform insets are always filled in. The
     * system bar sizes become margins: the root view takes left, bottom and right; the content
     * container takes left, top and right.
     */
    private WindowInsetsCompat applyInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.leftMargin = insets.left;
        lp.bottomMargin = insets.bottom;
        lp.rightMargin = insets.right;
        view.setLayoutParams(lp);

        // The top inset goes only to the content container, so the fragment starts below the
        // status bar while the root still draws behind it.
        ViewGroup.MarginLayoutParams lpContent = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();
        lpContent.leftMargin = insets.left;
        lpContent.topMargin = insets.top;
        lpContent.rightMargin = insets.right;
        contentContainer.setLayoutParams(lpContent);

        // Consuming the insets keeps child views from applying the same system bar space a second
        // time.
        return WindowInsetsCompat.CONSUMED;
    }

    public ImageView getActionIcon() {
        return actionIcon;
    }

    public ImageView getEndIcon() {
        return endIcon;
    }

    public ImageView getStartIcon() {
        return startIcon;
    }

    public ImageView getIconView() {
        return iconView;
    }

    /**
     * All three of `source`, `destinationId` and `destinationName` must be non-null. The flag is
     * set before tracking, so later calls on the same instance send nothing.
     */
    public void trackSource(String destinationId, String destinationName) {
        String source = getIntent().getStringExtra("source");
        if (source != null && sourceTracked == false && destinationId != null && destinationName != null) {
            sourceTracked = true;
            Analytics.INSTANCE.trackViewTourDetail(destinationId, destinationName, source);
        }
    }

    @Override
    public void onError() {

    }

    public void setSubtitle(String subtitle) {
        //Leave empty
    }

    public void setTitle(final String text) {
        titleView.setText(text);
    }

    public void setSubtitleVisible(boolean isVisible) {
        //Leave empty
    }

    public void setMenuVisible(boolean isVisible) {
        //Leave empty
    }

    /**
     * The action icon and next icon are shown together, and always opposite to the end icon. Only
     * one side of the bar is visible at a time.
     */
    public void setActionsVisible(boolean isVisible) {
        if (isVisible) {
            actionIcon.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);

            endIcon.setVisibility(View.GONE);
        } else {
            actionIcon.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);

            endIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setIconVisible(boolean isVisible) {
        if (isVisible) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(AppBaseActivity.TAG).d("[onActivityResult] CALLED: requestCode %d | resultCode %d", requestCode, resultCode);
        // The fragment in `main_fragment_content` is cast to `BaseFragment` and given the same
        // result. This relies on `showFragment` having placed one there.
        super.onActivityResult(requestCode, resultCode, data);

        ((BaseFragment)getSupportFragmentManager().findFragmentById(R.id.main_fragment_content)).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // `finish` follows the default handling, so the activity closes even when a fragment
        // back-stack entry would otherwise have been popped.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent status bar combined with the layout flags lets content extend under it.
        // The margins set below then keep the fragment clear of it.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        //Enable drawing behind status bar
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_routedetail);

        View rootView = findViewById(R.id.route_detail_root_view);
        contentContainer = findViewById(R.id.main_fragment_full_container);

        // On API 29 and above, insets decide the margins. Older versions only get a top margin
        // equal to the system status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyInsets(v, insets));
        } else {
            int statusBarHeight = 0;
            // Looks up the platform dimension by name. If the id is not found the margin stays 0
            // and the content starts at the very top.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            ViewGroup.MarginLayoutParams lpFrameContent = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();
            lpFrameContent.topMargin = statusBarHeight;
            contentContainer.setLayoutParams(lpFrameContent);

        }
        

        // The back and next icons of the bar start hidden. Fragments switch them on through the
        // getters and visibility setters.
        iconView = (ImageView) findViewById(R.id.next_icon);
        startIcon = (ImageView) findViewById(R.id.nav_bar_back_button);
        endIcon = (ImageView) findViewById(R.id.nav_bar_next_icon);
        actionIcon = (ImageView) findViewById(R.id.nav_bar_action_icon);
        startIcon.setVisibility(View.GONE);
        endIcon.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.nav_bar_title_text);

        closeButton = (ImageView) findViewById(R.id.nav_bar_close_button);
        // The close button finishes directly, without the result or back handling of
        // `onBackPressed`.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Only intents delivered to an existing instance pass through `handleIntent`. The first
        // intent is read in `onPostCreate` instead.
        handleIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate, so the views exist. String.valueOf turns null fields into the
        // text "null", so the title goes as it is (a tour known by its id alone has none yet; the
        // header shows it once the tour is loaded). Price and city are added only when present.
        Bundle args = new Bundle();

        // A tapped push names its tour; a later push may have replaced the current route.
        String pushedRouteId = getIntent().getStringExtra("route_id");
        // Applied only on a fresh start. After recreation the session's current route is left as
        // it was rather than reset to the bare id.
        if (savedInstanceState == null && pushedRouteId != null) {
            Tour pushed = new Tour();
            pushed.setId(pushedRouteId);
            routeManager.setCurrentRoute(pushed);
        }

        /* put route data to fragment as an argument */
        Tour route = routeManager.getCurrentRoute();
        args.putString("id", String.valueOf(route.getId()));
        args.putString("image_url", String.valueOf(route.getImageUrl()));
        args.putString("title", route.getTitle());
        args.putString("total_download_size", String.valueOf(route.getTotalDownloadSize()));
        args.putString("distance", String.valueOf(route.getDistance()));
        args.putString("duration", String.valueOf(route.getDuration()));
        args.putString("created_at", String.valueOf(route.getCreatedDateStr()));
        args.putString("rating_average", String.valueOf(route.getRatingAverage()));
        args.putString("total_number_of_ratings", String.valueOf(route.getTotalNumberOfRatings()));

        // Price and city are nested objects. Their keys are left out of the bundle entirely when
        // absent rather than set to "null".
        if (route.getPriceTier() != null) {
            args.putString("price", String.valueOf(route.getPriceTier().getPrice()));
        }
        if (route.getCity() != null) {
            args.putString("city", String.valueOf(route.getCity().getName()));
        }

        // Runs on every `onPostCreate`, so a recreated activity replaces any restored fragment
        // with a new one built from the current route.
        showFragment(TourDetailFragment.newInstance(args));
    }

    @Override
    public void showFragment(Fragment fragment) {
        // A null fragment leaves the container and `routeFragment` unchanged.
        if (fragment == null)
            return;

        routeFragment = (BaseFragment)fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // `replace` removes whatever fragment the container held, so at most one fragment added
        // this way sits in `main_fragment_content`.
        transaction.replace(R.id.main_fragment_content, fragment);
        transaction.commit();
    }
}
