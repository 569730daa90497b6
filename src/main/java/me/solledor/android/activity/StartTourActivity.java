/*
 * Runs the tour start screen: a sliding panel over a Street View area, showing the first stop's
 * picture and address, a two-page pager, and buttons for directions, route details and ending the
 * tour. The start picture is tried in a chain: the stored or remote stop image (loadImage), then a
 * static Street View image or local file (fallbackToStaticImage), then the live panorama
 * (resetImageState). expandPanel and collapsePanel switch between the picture view and an
 * interactive panorama, and the collapsed flag drives every click and touch handler. Shared route
 * state lives in dataManager, and its current route may be replaced by the full stored route
 * during image loading. Rating and Spotify authorization results arrive through onActivityResult,
 * and panel height updates arrive through EventBus.
 */
package me.solledor.android.activity;

import app.handler.StartTourMessageHandler;
import app.handler.BaseMessageHandler;

import app.route.StartTourFragment;
import app.route.RouteStartFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.amplitude.api.Amplitude;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.util.ArrayList;
import java.util.List;

import app.broadcast.ApiClient;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.TourImage;
import me.solledor.android.model.Tour;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.event.HeaderHeightEvent;

import app.util.SolleDorUtils;
import app.util.TourRepository;
import app.util.FileUtils2;
import app.util.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import timber.log.Timber;

public class StartTourActivity extends AppBaseActivity implements OnStreetViewPanoramaReadyCallback {

    /**
     * Duration of the camera animation run when the user taps a point on the panorama.
     */
    private final static Integer ANIMATE_DURATION_MS = 1000;


    ImageView backButton;
    ImageView startIcon;
    ImageView endIcon;
    View directionsButton;
    View endTourButton;
    View routeDetailButton;
    TextView titleText;
    TextView subtitleText;
    FragmentContainerView streetViewContainer;
    View collapseArea;
    View overlay;
    AppCompatTextView addressText;
    View bottomBar;
    SlidingUpPanelLayout slidingPanel;
    ImageView streetImage;

    /**
     * Display options built in onCreate and shared by both image loads, so placeholder, failure
     * image and caching are the same for each attempt.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Stays null until onStreetViewPanoramaReady runs, so expandPanel and collapsePanel wrap their
     * panorama calls in try blocks.
     */
    private StreetViewPanorama panorama;
    /**
     * Taken from the layout in onCreate if present, otherwise created lazily by
     * ensureStreetViewFragment; lifecycle calls are forwarded to it by hand.
     */
    private SupportStreetViewPanoramaFragment streetViewFragment;

    /**
     * Created in onCreate, registered in onResume, and told 501 then unregistered in onDestroy;
     * onActivityResult sends rating data through it.
     */
    protected BaseMessageHandler presenter;
    /**
     * App-wide session state; its current route is read here and may be replaced with the full
     * stored route while the start image is resolved.
     */
    protected SessionState dataManager = SolleDorApp.getInstance().getAppState();

    /**
     * True while the panel is at its small height and the live panorama is shown; back,
     * collapse-area and touch handlers expand the panel instead of acting while this is set.
     */
    boolean collapsed = false;
    /**
     * Set only when one of the image loads completes with a non-empty URI; expandPanel shows the
     * picture again only when this is true.
     */
    boolean imageLoaded = false;
    /**
     * Kept from the pager's first page so onActivityResult can pass Spotify authorization results
     * to it; stays null until that page has been created.
     */
    StartTourFragment spotifyFragment = null;
    private FragmentStateAdapter pagerAdapter;
    private ViewPager2 viewPager;


    /**
     * Only logs location changes; registered on the panorama once it is ready.
     */
    private StreetViewPanorama.OnStreetViewPanoramaChangeListener panoramaChangeListener = new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
        @Override
        public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
            Log.e(TAG, "Street View Panorama Change Listener");
        }
    };
    /**
     * Panning gestures are enabled only in the collapsed state, so in practice taps turn the
     * camera only while the panorama is interactive.
     */
    private StreetViewPanorama.OnStreetViewPanoramaClickListener panoramaClickListener = new StreetViewPanorama.OnStreetViewPanoramaClickListener() {
        @Override
        public void onStreetViewPanoramaClick(StreetViewPanoramaOrientation orientation) {
            // Converts the tapped orientation into a screen point; a null point leaves the camera
            // as it is.
            Point point = panorama.orientationToPoint(orientation);
            if (point == null)
                return;

            // Animates a standard StreetViewPanoramaCamera to the clicked point
            // at the same zoom level
            StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                    .orientation(orientation)
                    .zoom(panorama.getPanoramaCamera().zoom)
                    .build();
            // Keeps the current zoom and only changes where the camera faces, animating over
            // ANIMATE_DURATION_MS.
            panorama.animateTo(camera, ANIMATE_DURATION_MS);
        }
    };
    private Handler handler = new Handler();

    /**
     * Hides the panorama container so the loaded picture behind it is what the user sees.
     */
    private void hideStreetView() {
        streetViewContainer.setVisibility(View.GONE);
    }

    
    /**
     * Creates and attaches a panorama fragment only when none exists yet, so repeated calls from
     * collapsePanel or resetImageState do not stack fragments.
     */
    private void ensureStreetViewFragment() {
        try {
            if (streetViewFragment == null) {
                streetViewFragment = new SupportStreetViewPanoramaFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.street_view_container, streetViewFragment).commit();
                // The panorama is delivered later through onStreetViewPanoramaReady, which stores
                // it in the panorama field.
                streetViewFragment.getStreetViewPanoramaAsync(this);
            }
        } catch (Exception e) {
            
        }
    }

    
    /**
     * Picks the start picture and address from the current route's first location, choosing local
     * files when offline and remote or downloaded files when online. When no URL results it moves
     * to the static fallback; otherwise loadImage's callbacks decide whether the picture or the
     * panorama is shown. The address falls back to "lat,lng" of the first location when the stop
     * has none.
     */
    private void loadRouteStartImage() {
        Tour currentRoute = dataManager.getCurrentRoute();
        String address = "";
        String imageUrl = null;
        // The connection state is read once here; both branches below and the later checks use it,
        // even if it changes during loading.
        boolean flag = isNetworkConnected();
        if(!flag){
            try {
                // Offline, a downloaded route is rebuilt from local storage so the full location
                // and image lists are available; any failure below goes to the static fallback and
                // stops here.
                if (currentRoute.isDownloaded()) {
                    // Replaces the session's current route with the full stored copy, so later
                    // code reading dataManager sees the full data.
                    Tour jsonRoute = TourRepository.getFullRoute(currentRoute.getId());
                    dataManager.setCurrentRoute(jsonRoute);
                    Log.d("test", "jsonRoute.getLocations().size()=" + String.valueOf(jsonRoute.getLocations().size()));

                    // Only the first location is used as the tour's start point; an empty list
                    // throws and lands in the catch below.
                    TourLocation startLocation = jsonRoute.getLocations().get(0);
                    Log.d("test", "startLocation=" + startLocation.toString());
                    String downloadDir = FileUtils2.getDownloadDir(this, jsonRoute.getId());
                    String fileName = "";
                    imageUrl = startLocation.getImageUrl();
                    Log.d("test", "locationImageUrl=" + imageUrl);
                    // For indoor tours the first gallery image replaces the location's own image
                    // URL, and its name is built from the image id and URL.
                    if (jsonRoute.isIndoor() && startLocation.getImages().size() > 0) {
                        imageUrl = startLocation.getImages().get(0).getUrl();
                        String imgId = startLocation.getImages().get(0).getId();
                        String name = FileUtils2.buildFileName(imgId, imageUrl);
                        fileName = name;
                        Log.d("test", "Indoor tour fileName=" + fileName);
                    }
                    // The file name depends on how the route was downloaded: older downloads use
                    // the name taken from the URL, newer ones a name built from the first image's
                    // id and URL. Either way this overrides the indoor name chosen above.
                    if (!jsonRoute.getNewDownloadMethod()) {
                        fileName = FileUtils2.getFileNameFromUrl(imageUrl);
                        Log.d("test", "!jsonRoute.getNewDownloadMethod() fileName=" + fileName);
                    } else {
                        // With the newer method but no gallery images, the file name stays as set
                        // before, empty or the indoor name.
                        if (startLocation.getImages().size() > 0) {
                            String imgUrl = startLocation.getImages().get(0).getUrl();
                            String imgId = startLocation.getImages().get(0).getId();
                            String name = FileUtils2.buildFileName(imgId, imgUrl);
                            fileName = name;
                            Log.d("test", "jsonRoute.getNewDownloadMethod() fileName=" + fileName);
                        }
                        Log.d("test", "null fileName=" + fileName);
                    }
                    imageUrl = "file://" + downloadDir + fileName;
                    address = startLocation.getStreetAddress();
                } else {
                    Log.d("test", "currentRoute.toString()=" +currentRoute.toString());
                    // Offline with a route that is not marked downloaded, a local path is still
                    // built from the first location's id and image URL, using the same naming rule
                    // as above; the address stays empty here.
                    TourLocation startLocation = currentRoute.getLocations().get(0);
                    String downloadDir = FileUtils2.getDownloadDir(this, currentRoute.getId());
                    String fileName = FileUtils2.buildFileName(startLocation.getId(), startLocation.getImageUrl()); // build filename
                    imageUrl = "file://" + downloadDir + (currentRoute.getNewDownloadMethod() ? fileName : FileUtils2.getFileNameFromUrl(startLocation.getImageUrl()));
                }
            } catch (Exception ex) {
                // Any failure while resolving the offline file goes straight to the static
                // fallback and skips the image and address steps below.
                fallbackToStaticImage();
                return;
            }

        }else{
            try {
                // Online, a downloaded route also prefers its stored file, built from the first
                // gallery image; without gallery images the location's remote image URL is used as
                // is.
                if (currentRoute.isDownloaded()) {
                    // load full route data
                    Tour jsonRoute = TourRepository.getFullRoute(currentRoute.getId());
                    dataManager.setCurrentRoute(jsonRoute);
                    TourLocation startLocation = jsonRoute.getLocations().get(0);
                    imageUrl = startLocation.getImageUrl();
                    List<TourImage> tourImageList = startLocation.getImages();
                    if (tourImageList != null && !tourImageList.isEmpty()) {
                        String dir = FileUtils2.getDownloadDir(this, jsonRoute.getId());
                        TourImage tourImage = tourImageList.get(0);
                        imageUrl = tourImage.getUrl();
                        String fileName = FileUtils2.buildFileName(tourImage.getId(), tourImage.getUrl()); // build filename
                        // Chooses between the built name and the name from the URL by the route's
                        // download method, matching how the file was saved.
                        imageUrl = "file://" + dir
                                + (jsonRoute.getNewDownloadMethod() ? fileName : FileUtils2.getFileNameFromUrl(imageUrl));
                    }
                    address = startLocation.getStreetAddress();
                } else {
                    // Online and not downloaded, the remote location image is used, or the first
                    // gallery image URL when that is empty.
                    TourLocation startLocation = currentRoute.getLocations().get(0);
                    imageUrl = startLocation.getImageUrl();
                    if (TextUtils.isEmpty(imageUrl)) {
                        List<TourImage> tourImageList = startLocation.getImages();
                        if (!tourImageList.isEmpty()) {
                            TourImage tourImage = tourImageList.get(0);
                            imageUrl = tourImage.getUrl();
                        }
                    }
                    address = startLocation.getStreetAddress();
                }
            } catch (Exception ex) {
                // Unlike the offline branch this does not return, so execution continues with
                // whatever imageUrl holds.
                fallbackToStaticImage();
            }
        }


        // With no URL at all the static fallback is used and the address is left unchanged.
        if (TextUtils.isEmpty(imageUrl)) {
            fallbackToStaticImage();
            return;
        }
        // Display happens asynchronously; the listener in loadImage decides between the picture
        // and the fallback.
        loadImage(imageUrl);

        // A missing street address is replaced by the start coordinates, e.g. latitude 41.4 and
        // longitude 2.17 give "41.4,2.17".
        if (TextUtils.isEmpty(address)) {
            try {
                TourLocation startLocation = currentRoute.getLocations().get(0);
                address = startLocation.getLatitude() + "," + startLocation.getLongitude();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        addressText.setText(address);
    }

    /**
     * Loads the chosen picture into streetImage; on success the panorama is hidden and imageLoaded
     * set, while failure, cancellation or an empty URI moves on to fallbackToStaticImage.
     */
    private void loadImage(String imageUrl) {
        try {
            ImageLoader.getInstance().displayImage(imageUrl, streetImage, imageOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // First level of fallback: the next attempt uses a static Street View
                            // image or a local file instead.
                            fallbackToStaticImage();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // An empty URI counts as a failure even though loading reported
                            // completion.
                            if (TextUtils.isEmpty(imageUri)) {
                                fallbackToStaticImage();
                            } else {
                                StartTourActivity.this.imageLoaded = true;
                                hideStreetView();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            fallbackToStaticImage();
                        }
                    }
            );
        } catch (Exception ex){
        }
    }

    /**
     * Second level of fallback: online it builds a static Street View image URL from the first
     * location's coordinates, offline it rebuilds the local file path with the same naming rule as
     * the start image. If resolving throws, resetImageState switches to the live panorama and
     * imageUrl stays null for the display call.
     */
    private void fallbackToStaticImage() {
        // use static street view image
        Tour currentRoute = dataManager.getCurrentRoute();
        String imageUrl = null;
        try {
            // The downloaded branch also reloads the full stored route into dataManager before
            // reading the first location.
            if (isNetworkConnected()) {
                if (currentRoute.isDownloaded()) {
                    // load full route data
                    Tour jsonRoute = TourRepository.getFullRoute(currentRoute.getId());
                    dataManager.setCurrentRoute(jsonRoute);
                    TourLocation startLocation = jsonRoute.getLocations().get(0);
                    imageUrl = buildStreetViewUrl(startLocation.getLatitude(), startLocation.getLongitude());
                } else {
                    TourLocation startLocation = currentRoute.getLocations().get(0);
                    imageUrl = buildStreetViewUrl(startLocation.getLatitude(), startLocation.getLongitude());
                }
            } else {
                // Offline, the same local naming rule is applied: built name for the newer
                // download method, otherwise the file name taken from the image URL.
                TourLocation startLocation = currentRoute.getLocations().get(0);
                String downloadDir = FileUtils2.getDownloadDir(this, currentRoute.getId());
                String name = FileUtils2.buildFileName(startLocation.getId(), startLocation.getImageUrl()); // build filename
                imageUrl = "file://" + downloadDir + (currentRoute.getNewDownloadMethod() ? name : FileUtils2.getFileNameFromUrl(startLocation.getImageUrl()));
            }
        } catch (Exception ex) {
            resetImageState();
        }
        // Runs even after a failure, with a null URL in that case.
        displayStaticImage(imageUrl);
    }

    /**
     * Last image attempt; unlike loadImage its failure path goes to resetImageState, which ends
     * the chain at the live panorama rather than trying again.
     */
    private void displayStaticImage(String imageUrl) {
        try {
            ImageLoader.getInstance().displayImage(imageUrl, streetImage, imageOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Failure here ends the image chain: imageLoaded is cleared and the
                            // panorama is shown when online.
                            resetImageState();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Same empty-URI rule as loadImage, but leading to the panorama.
                            if (TextUtils.isEmpty(imageUri)) {
                                resetImageState();
                            } else {
                                StartTourActivity.this.imageLoaded = true;
                                hideStreetView();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            resetImageState();
                        }
                    }
            );
        } catch (Exception e) {}
    }

    /**
     * Dims the start and finish icons and the title texts when there is no connection; onResume
     * picks this or setOnlineStyle on each resume.
     */
    private void setOfflineStyle() {
        startIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_start_offline));
        endIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_finish_offline));
        titleText.setTextColor(getResources().getColor(R.color.white_50));
        subtitleText.setTextColor(getResources().getColor(R.color.white_50));
    }

    /**
     * Puts the panel at 350dp, shows the action buttons, and turns panorama gestures off. The
     * loaded picture is shown again only if an image load succeeded; otherwise the panorama stays
     * in view.
     */
    private void expandPanel() {
        // dpToPx turns the 350dp height into pixels for the current screen density.
        slidingPanel.setPanelHeight((int) SolleDorUtils.dpToPx(350f, this));
        collapsed = false;
        endTourButton.setVisibility(View.VISIBLE);
        directionsButton.setVisibility(View.VISIBLE);
        // Without a loaded picture the panorama container stays visible as the background.
        if (imageLoaded) {
            streetImage.setVisibility(View.VISIBLE);
            hideStreetView();
        }
        overlay.setVisibility(View.INVISIBLE);

        // Gestures stay off while expanded so touches on the upper area do not move the panorama.
        try {
            panorama.setUserNavigationEnabled(false);
            panorama.setPanningGesturesEnabled(false);
        } catch (Exception e) {}
    }

    /**
     * Marks the picture as missing and, only when online, shows the live panorama; offline the
     * image view is left with whatever the loader showed.
     */
    private void resetImageState() {
        imageLoaded = false;
        if (isNetworkConnected()) {
            showStreetViewContainer();
        }
    }

    /**
     * Brighter icons and text for the connected state; the counterpart of setOfflineStyle.
     */
    private void setOnlineStyle() {
        startIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_start_online));
        endIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_finish_online));
        titleText.setTextColor(getResources().getColor(R.color.white_80));
        subtitleText.setTextColor(getResources().getColor(R.color.white_80));
    }

    /**
     * Shrinks the panel to 65dp and hides the buttons and picture so the panorama fills the
     * screen. It also shows the overlay and enables panorama navigation and panning.
     */
    private void collapsePanel() {
        collapsed = true;
        slidingPanel.setPanelHeight((int) SolleDorUtils.dpToPx(65f, this));
        endTourButton.setVisibility(View.GONE);
        directionsButton.setVisibility(View.GONE);
        streetImage.setVisibility(View.GONE);
        // Creates the panorama fragment if needed before showing its container, so the panorama is
        // available even if the image chain never reached it.
        showStreetViewContainer();
        overlay.setVisibility(View.VISIBLE);
        // The panorama may still be null here; the exception is swallowed so the panel still
        // collapses.
        try {
            panorama.setUserNavigationEnabled(true);
            panorama.setPanningGesturesEnabled(true);
        } catch (Exception e) {}
    }

    /**
     * Opens the app's notification settings page; below Android 8.0 the action does not exist and
     * nothing happens.
     */
    private void openNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        }
    }

    /**
     * Shows a non-cancelable dialog from the notice layout: the OK text returns to MainActivity
     * with extra "loadTo" set to 5 and closes this screen, while the other text only dismisses it.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_notice, null);
        builder.setView(view);
        AppCompatTextView dialogMessageNo = (AppCompatTextView) view.findViewById(R.id.dialogMessageNo);
        AppCompatTextView dialogMessageOk = (AppCompatTextView) view.findViewById(R.id.dialogMessageOk);
        AlertDialog dialog = builder.create();
        // Not cancelable, so the dialog closes only through one of its two texts.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        dialogMessageOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // CLEAR_TOP brings an existing MainActivity forward and removes the
                        // screens above it, and finish() then closes this one as well.
                        Intent intent = new Intent(StartTourActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("loadTo", 5);
                        startActivity(intent);
                        finish();
                    }
                }
        );

        dialogMessageNo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Used when collapsing the panel and when every image attempt has failed.
     */
    private void showStreetViewContainer() {

        ensureStreetViewFragment();

        streetViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message of a handler response in a dialog.
     *
     * @param response result data
     */
    @Override
    public void onSuccess(final Object response) {
        // ErrorResponse is tested first, so an error response shows its error message even if it
        // would also match the second test; other response types show nothing.
        if (response instanceof ErrorResponse) {
            String errMsg = ((ErrorResponse) response).getErrorMessage();
            Timber.tag(TAG).e(errMsg);
            SolleDorUtils.showSimpleDialog(
                    this, null, null, errMsg, getString(R.string.close),
                    null, null, -10000);
        } else if (response instanceof BaseResponse) {
            // The result message is preferred; a null or empty one falls back to the success
            // message.
            String msg = ((BaseResponse) response).getResultMessage();
            if (msg == null || msg.length() == 0) {
                msg = ((BaseResponse) response).getSuccessMessage();
            }
            SolleDorUtils.showSimpleDialog(
                    this, null, null,
                    msg, getString(R.string.close),
                    null, null, -10000);
        }

    }

    @Override
    public void onError() {

    }

    /**
     * Counts the device as online when the active network is connected or still connecting; no
     * active network means offline.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // null when there is no active network
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        NetworkInfo.State mobile = netInfo.getState();
        // CONNECTING also counts, so a network that is still coming up is treated as online.
        return mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING;
    }

    public boolean isShowDirection() {
        Intent intent = getIntent();
        return intent.getBooleanExtra("isShowDirection", false);
    }

    /**
     * Builds a 400x600 Street View Static API image URL for the point, e.g. 41.4 and 2.17 give
     * "...size=400x600&location=41.4,2.17" followed by the key parameter.
     */
    public String buildStreetViewUrl(final double latitude, final double longitude) {
        String url = "https://maps.googleapis.com/maps/api/streetview?size=400x600" +
                "&location=" + latitude + "," + longitude;
        return url + "&key=YOUR_GOOGLE_MAPS_API_KEY";
    }

    /**
     * Starts GetDirectionActivity with no extras; callers check the connection first and show a
     * network dialog instead when offline.
     */
    public void openDirections() {
        Intent intent = new Intent(this, GetDirectionActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Timber.tag(TAG).d("[onActivityResult] CALLED: requestCode %d | resultCode %d", requestCode, resultCode);

        // Each request code is handled separately; codes not listed fall to the default and do
        // nothing.
        switch (requestCode) {
            case 16:
                // Spotify authorization result
                final AuthorizationResponse response =
                        AuthorizationClient.getResponse(resultCode, data);
                // The Spotify result is forwarded only if the pager's first page was created.
                if (spotifyFragment != null) {
                    spotifyFragment.onSpotifyAuthorized(response);
                }
                break;
            case 10003:
            case 10015:
            case 10016:
                dataManager.isLoggedIn();
                break;
            case 10002:
                // The rating flow runs only for result code 20002, and a rating of 0 ends it with
                // no changes.
                if (resultCode != 20002) {
                    return;
                }
                Bundle bd = new Bundle();
                int rating = data.getIntExtra("rating", 0);
                if(rating == 0)
                    return;
                Tour route = dataManager.getCurrentRoute();

                //Rating average and count calculation
                float avg = route.getRatingAverage();
                // The average is recomputed locally from the old average and count, e.g. average
                // 4.0 over 3 ratings plus a 5 gives count 4 and (4.0 * 3 + 5) / 4 = 4.25.
                int count = route.getTotalNumberOfRatings();
                count++;
                //calculate new average
                avg = (avg * (count - 1) + rating) / (count);
                route.setRatingAverage(avg);
                route.setTotalNumberOfRatings(count);

                // Posts the action intent on the ApiClient event bus before the local rating
                // update below.
                Intent notifyToServerWear = new Intent("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AFTER_RATING");
                ApiClient.eventBus.post(notifyToServerWear);

                // The route is marked as no longer rateable and its new ratings are stored
                // locally, whether or not the network is available.
                route.setCanRate(0);
                TourRepository.updateRouteRatings(route);
                bd.putString("dimension", "rating");

                //save rating if no network for later process
                if (!SolleDorUtils.isNetworkConnectedOrConnecting(this)) {
                    // Offline ratings are appended to one preference string as "id:rating" entries
                    // separated by ";", e.g. "" becomes "r1:4", then adding r2 with 5 gives
                    // "r1:4;r2:5"; the method then returns without sending.
                    String currentRoutes = AppPrefs.getRouteRating();
                    if(currentRoutes.equals("")) 
                        currentRoutes += route.getId() + ":" + String.valueOf(rating);
                    else{
                        currentRoutes += ";"+route.getId() + ":" + String.valueOf(rating);
                    }
                    AppPrefs.setRouteRating(currentRoutes);
                    return;
                }
                // Online, the route id and score go to the handler under 116 and an analytics
                // event is logged with the title and value.
                bd.putString("id", dataManager.getCurrentRoute().getId());
                bd.putString("score", String.valueOf(rating));


                presenter.deliver(116, bd);
                JSONObject evtGiveRating = new JSONObject();
                try {
                    evtGiveRating.put("Name", dataManager.getCurrentRoute().getTitle());
                    evtGiveRating.put("Rating value", rating);
                } catch (Exception e) {
                }
                // If filling the JSON fails, the event is still logged with whatever fields were
                // set.
                Amplitude.getInstance().logEvent("Give rating", evtGiveRating);
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering only once avoids the exception EventBus throws when a subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The handler gets this activity and the shared session state, so its results return
        // through onSuccess and onError.
        presenter = new StartTourMessageHandler(this, dataManager);
        // Clears the rating flag on creation, so a value set before this screen opened does not
        // open the rating screen on the first onResume.
        AppPrefs.setNeedShowRatingDialog(false);

        // Placeholder images for loading, empty URI and failure, with memory and disk caching and
        // EXIF rotation applied.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(2131231269)
                .showImageForEmptyUri(2131231268)
                .showImageOnFail(2131231268)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        setContentView(R.layout.activity_start_tour);

        streetViewContainer = (FragmentContainerView) findViewById(R.id.street_view_container);

        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_panel);

        viewPager = (ViewPager2) findViewById(R.id.main_viewpager);

        streetImage = (ImageView) findViewById(R.id.street_img);
        backButton = (ImageView) findViewById(R.id.back_button);

        routeDetailButton = findViewById(R.id.bottom_button);

        directionsButton = findViewById(R.id.directions_btn);
        startIcon = (ImageView) findViewById(R.id.top_left_icon);
        titleText = (TextView) findViewById(R.id.title_txt);
        endTourButton = findViewById(R.id.end_tour_button);
        endIcon = (ImageView) findViewById(R.id.end_tour_icon);
        subtitleText = (TextView) findViewById(R.id.sub_title_txt);
        collapseArea = findViewById(R.id.collapse_button);
        overlay = findViewById(R.id.collapsed_overlay);
        addressText = (AppCompatTextView) findViewById(R.id.address_txt);
        bottomBar = findViewById(R.id.bottom_bar);


        // Underlines the address so it reads as a link; tapping it opens directions when online or
        // a network dialog otherwise.
        addressText.setPaintFlags(addressText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        addressText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (isNetworkConnected()) {
                    openDirections();
                } else {
                    SolleDorUtils.showSimpleDialogCancelable(StartTourActivity.this, null,
                            getString(R.string.error_connection), getString(R.string.network_mandatory),
                            getString(R.string.close), null, null, 10023, false);

                }
            }
        });


        // The collapse area only expands; collapsing is triggered by the end tour button.
        collapseArea.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (collapsed) {
                    expandPanel();
                }
            }
        });

        // The overlay is visible only in the collapsed state, so tapping it returns to the
        // expanded layout.
        overlay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                expandPanel();
            }
        });

        // Back first expands a collapsed panel and only closes the screen when already expanded.
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (collapsed) {
                    expandPanel();
                } else {
                    finish();

                }
            }
        });

        System.out.println("----setHeight----------------------");

        directionsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (isNetworkConnected()) {
                    openDirections();
                } else {
                    SolleDorUtils.showSimpleDialogCancelable(StartTourActivity.this, null,
                            getString(R.string.error_connection), getString(R.string.network_mandatory),
                            getString(R.string.close), null, null, 10023, false);

                }
            }
        });

        //Route detail click
        routeDetailButton.setOnClickListener(new View.OnClickListener() {

            // Opens the route details, tagging the source as the start tour screen.
            public void onClick(View v) {
                Intent i = new Intent(StartTourActivity.this, RouteDetailActivity.class);
                i.putExtra("source", "Start Tour");
                startActivity(i);
            }
        });

        //End tour icon click
        endTourButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Online, the end tour confirmation is shown and the panel collapses to the
                // panorama at once; offline only the network dialog is shown.
                if (isNetworkConnected()) {

                    SolleDorUtils.showSimpleDialogCancelable(StartTourActivity.this
                            , null, getString(R.string.title_end_tour), getString(R.string.end_tour_confirm)
                            , getString(R.string.close), null
                            , null, 10023, false);
                    // Collapse panel
                    collapsePanel();
                } else {
                    SolleDorUtils.showSimpleDialogCancelable(StartTourActivity.this, null
                            , getString(R.string.error_connection)
                            , getString(R.string.network_mandatory)
                            , getString(R.string.close), null
                            , null, 10023, false);
                }


            }
        });


        // The number of titles sets the pager's page count, so two titles give the music page and
        // the start page.
        ArrayList<String> tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.music));
        tabTitles.add(getString(R.string.start));
        // Passing the activity's lifecycle ties page fragments to this screen's lifecycle.
        pagerAdapter = new TourTitlesPagerAdapter(getSupportFragmentManager(), tabTitles, getLifecycle());
        viewPager.setAdapter(pagerAdapter);


        // Uses a panorama fragment declared in the layout, if any, and asks for its panorama;
        // otherwise the fragment is created later by ensureStreetViewFragment.
        try {
            streetViewFragment = (SupportStreetViewPanoramaFragment)
                    getSupportFragmentManager().findFragmentById(R.id.street_view_fragment);
            if (streetViewFragment != null) {
                streetViewFragment.getStreetViewPanoramaAsync(this);
            }
        } catch (Exception e) {}

        // On recreation, the saved "StreetViewBundle" is passed to the fragment's onCreate.
        if (savedInstanceState != null) {
            if (streetViewFragment != null) {
                Bundle streetViewBundle = savedInstanceState.getBundle("StreetViewBundle");
                streetViewFragment.onCreate(streetViewBundle);
            }
        }


        // Dragging the panel to fully expanded while the collapsed flag is set runs expandPanel,
        // so flag and layout match again.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                //do nothing
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Other state changes are ignored, so dragging never collapses; only the end tour
                // button does.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED && collapsed) {
                    expandPanel();
                }
            }
        });
        // While collapsed, any touch on the panel expands it and consumes the event; when
        // expanded, touches pass through to the panel.
        slidingPanel.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (collapsed) {
                            expandPanel();
                            return true;
                        }
                        return false;
                    }
                }
        );

        // Image loading starts only after all views are bound, since its callbacks use
        // streetImage, addressText and the panorama container.
        loadRouteStartImage();
        // Requests the notification permission with the "Start Screen" label; a denial is handled
        // in onRequestPermissionsResult.
        requestNotificationPermission(false, "Start Screen");
    }


    @Override
    protected void onDestroy() {
        // The handler is sent 501 before it is unregistered, so it is still connected when that
        // message is handled.
        if (presenter != null) {
            presenter.deliver(501, null);
            presenter.onUnregister();
        }
        // Unregistered here to match the registration in onCreate, so no events arrive after
        // destruction.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

        // Forwards destruction to the panorama fragment and drops the listener and panorama
        // references; any exception is ignored.
        try {
            if (streetViewFragment != null) {
                streetViewFragment.onDestroy();
            }
            this.panoramaChangeListener = null;
            this.panoramaClickListener = null;
            this.panorama = null;
        } catch (Exception e) {
        }
    }

    /**
     * Receives header height updates on the EventBus; it sets the panel height and the bottom
     * bar's bottom margin to the same value, unless the screen is finishing.
     */
    @Subscribe
    public void onEvent(HeaderHeightEvent evt) {
        // The null checks cover events that arrive before the views are bound.
        if (!isFinishing()) {
            if (slidingPanel != null) {
                slidingPanel.setPanelHeight(evt.getHeight());
            }
            if (bottomBar != null) {
                // The layout params are changed and set again so the new margin is applied.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
                params.bottomMargin = evt.getHeight();
                bottomBar.setLayoutParams(params);
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 17 is handled; a grant is only logged.
        switch (requestCode) {
            case 17:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.tag("vm").d("isGrand");
                } else {
                    // When the system will no longer show the permission prompt, the user is sent
                    // to the app's notification settings instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        openNotificationSettings();
                    }
                }
        }
    }

    @Override
    protected void onResume() {
        // The handler is registered again on every resume, to pair with the unregistering in
        // onDestroy.
        super.onResume();
        if (presenter != null) {
            presenter.onRegister();
        }

        // The style is picked again on each resume, so the icons follow connection changes made
        // while the screen was in the background.
        if (isNetworkConnected()) {
            setOnlineStyle();
        } else {
            setOfflineStyle();
        }

        // The fragment's resume is forwarded by hand, like onStop and onDestroy.
        if (streetViewFragment != null) {
            streetViewFragment.onResume();
        }


        Timber.tag(TAG).i("Onresume" + "" + AppPrefs.isNeedShowRatingDialogEndTour());
        // The end-of-tour screen opens only for a known route not marked isNoPlayEndTour; the flag
        // is cleared only then, so otherwise it stays set for a later resume.
        if (AppPrefs.isNeedShowRatingDialogEndTour()) {

            Tour route = dataManager.getCurrentRoute();
            if (route != null && !route.isNoPlayEndTour()){
                AppPrefs.setNeedShowRatingDialogEndTour(false);

                Intent i = new Intent(this, EndOfTourActivity.class);
                i.putExtra("source", "End Tour Screen");
                startActivity(i);
            }

        }

        // This flag is cleared before the rating screen opens, so it opens once per set.
        if (AppPrefs.isNeedShowRatingDialog()) {
            AppPrefs.setNeedShowRatingDialog(false);
            startActivity(EndOfTourActivity.Companion.newIntent(this, true, "End Tour Screen"));
        }

        // The share notice dialog is shown once per flag, which is cleared before showing.
        if (AppPrefs.isNeedShowShareDialog()) {
            AppPrefs.setNeedShowShareDialog(false);
            showNoticeDialog();
        }
    }

    /**
     * Forwards the stop to the panorama fragment after the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (streetViewFragment != null) {
            streetViewFragment.onStop();
        }
    }


    /**
     * Stores the panorama, places it at the route's own coordinates, attaches the change and click
     * listeners and starts with gestures off, matching the expanded panel.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        Tour route = dataManager.getCurrentRoute();
        // The panorama is stored before the route check, so expand and collapse can toggle
        // gestures even when no route is set.
        this.panorama = streetViewPanorama;

        // With no current route the panorama keeps its default position and gets no listeners.
        if (route == null) {
            return;
        }
        // Position the panorama
        streetViewPanorama.setPosition(new LatLng(route.getLatitude(), route.getLongitude()));
        panorama.setOnStreetViewPanoramaChangeListener(panoramaChangeListener);
        panorama.setOnStreetViewPanoramaClickListener(panoramaClickListener);
        // Gestures start disabled because collapsed starts false; collapsePanel turns them on
        // later.
        panorama.setUserNavigationEnabled(false);
        panorama.setPanningGesturesEnabled(false);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    /**
     * The page count follows the titles list: the playlist page, then the start point page.
     */
    private class TourTitlesPagerAdapter extends FragmentStateAdapter {
        ArrayList<String> titles;

        /**
         * The titles list sets only the page count; createFragment picks pages by position.
         */
        public TourTitlesPagerAdapter(FragmentManager fragmentManager
                , ArrayList<String> titles, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            this.titles = titles;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 0 is the music page, kept in spotifyFragment for authorization results;
            // position 1 is the start point page.
            switch (position) {
                case 0: {
                    spotifyFragment = StartTourFragment.newInstance();
                    return spotifyFragment;
                }
                case 1:
                    return RouteStartFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Two titles from onCreate give two pages.
            return titles.size();
        }
    }

}
