/*
 * Runs the indoor tour player screen. It starts the playback services at the launch index and
 * saved position, then steers them by resending one shared Intent with a new action for play,
 * pause, seek, speed, next and previous. Progress, play state, acquisition and location changes
 * come back as Intents posted on the app event bus. They are folded into currentIndex,
 * playbackPosition, mediaDuration and a play-state tag on the main play button, which
 * togglePlayback reads to pick its next command. Local moves by chapter, section and duration
 * entries go through skipToLocation, with navStack recording steps for the undo button, and unpaid
 * or undownloaded tours are routed to purchase dialogs. onCreate must set tour, build the views
 * and create serviceIntent before the controls that reuse it are touched.
 */
package me.solledor.android.activity;

import app.model.ScriptTagType;

import app.adapter.ChapterListAdapter;
import app.adapter.ImagePagerAdapter;
import app.adapter.RouteListAdapter;
import app.adapter.RouteNameAdapter;
import app.adapter.ThumbnailListAdapter;
import app.handler.Message2;
import app.handler.MessageDispatcher;
import app.broadcast.ApiClient;
import app.util.AppPrefs;
import app.util.FileUtils2;
import app.util.MirrorScrollListener;
import app.util.TaggedItem;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.asksira.loopingviewpager.indicator.CustomShapePagerIndicator;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.arcore.AugmentedFacesActivity;
import me.solledor.android.activity.arcore.LocationActivity;
import me.solledor.android.activity.arcore.PlacesObjectActivity;
import me.solledor.android.activity.arcore.VRVideoPlayingActivity;
import me.solledor.android.activity.settings.PlaybackOptionsActivity;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.RouteSortType;
import me.solledor.android.model.Section2;
import me.solledor.android.model.SectionLabel;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourImage;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.event.RouteBookmark;
import me.solledor.android.service.AppOverlayMusicBackgoundPlayerSerive;
import me.solledor.android.service.AppService;
import me.solledor.android.service.IndoorOverlayMusicPlayerService;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The screen is its own listener for simple dialogs (request codes handled in the three button
 * callbacks), for most button clicks (one switch on view id in onClick), for the title
 * TextSwitcher's view factory and for the main seek bar.
 */
public class IndoorPlayerActivity extends FragmentActivity implements
        ISimpleDialogListener,
        View.OnClickListener,
        ViewSwitcher.ViewFactory,
        SeekBar.OnSeekBarChangeListener
{
    private static final String TAG = "TourApp." + IndoorPlayerActivity.class.getSimpleName();

    private View loadingContainer;
    private LoopingViewPager imagePager;
    /**
     * Length of the current clip in milliseconds, taken from the acquisition broadcast with status
     * 2. While it is still 0, onProgressChanged returns at once, and the remaining-time and buffer
     * values are computed against 0.
     */
    private int mediaDuration;
    private AppCompatTextView imageCounterText;
    private ImagePagerAdapter imagePagerAdapter;
    private View dismissPanel;
    private View exitHintButton;
    private View hintCloseView;
    private View hintPanel;
    private AppCompatTextView purchaseHintText;
    private AppCompatTextView tourTitleText;
    private AppCompatTextView durationText;
    private AppCompatTextView sectionsCountText;
    private AppCompatImageView closeHintButton;
    private AppCompatImageView tourImageView;
    private AppCompatImageView sectionMenuCloseButton;
    private View directionsHintPanel;
    private View speedAnchor;
    private View sectionHeaderPanel;
    private View nextChapterButton;
    private View advanceButton;
    private View sectionMenuPanel;
    private AppCompatTextView sectionNameText;
    private ImageView expandButton;
    private AppCompatTextView sectionDescriptionText;
    private View imageContainer;
    private AppCompatTextView sectionDirectionsText;
    private ImageView locationImage;
    private AppCompatTextView sectionLocationsCountText;
    private RecyclerView thumbnailRecycler;
    private RecyclerView sectionRecycler;
    private ThumbnailListAdapter thumbnailAdapter;
    private RouteListAdapter sectionAdapter;
    private GoogleApiClient googleApiClient;
    private ImageView arButton;
    private ConstraintLayout previewOverlay;
    private View arBadge;
    private TextView previewText;
    private HorizontalScrollView scriptScroll;
    private RecyclerView chapterRecycler;
    private CardView labelCard;
    private RecyclerView routeNameRecycler;
    private AppCompatTextView labelText;
    /**
     * Colours read from labelText in initViews before anything recolours it, so updateSectionLabel
     * can put them back when a section has no colour code.
     */
    private ColorStateList labelDefaultColors;
    private ChapterListAdapter chapterAdapter;
    private AppCompatImageView undoButton;
    private RouteNameAdapter routeNameAdapter;
    private View directionsPanel;
    private View controlsPanel;
    private View skipButton;
    private SolleDorApp solleDorApp;
    private View nextPreviewButton;
    private Tour tour;
    private TextView directionsLabel;
    /**
     * App-wide session state, read from the application in onCreate; the gates, the purchase path
     * and the service replies all read and write the routes and indices kept in it.
     */
    protected SessionState session;
    private TextView trackLabel;
    /**
     * One Intent for IndoorOverlayMusicPlayerService, built in startPlaybackServices and reused by
     * every command. Each caller overwrites the action, while extras such as index, reloadPlayer
     * or mediaPosition stay on it from earlier calls. It stays null if onCreate returned before
     * startPlaybackServices ran.
     */
    private Intent serviceIntent;
    private SeekBar locationProgressBar;
    private Intent musicServiceIntent;
    private View scriptPanel;
    /**
     * Launch arguments: reloadPlayer, index and duration, the last being a resume position in
     * milliseconds handed to seekTo. They come from the launching Intent or, after recreation,
     * from the bundle stored under PARAMS_KEY, and onSaveInstanceState writes them back under the
     * same key.
     */
    private Bundle params;
    private View directionsView;
    private AppCompatImageView scriptToggleButton;
    /**
     * Built and started once, on the first updateLocationInfo call; later calls find it non-null
     * and skip the setup.
     */
    CircularProgressDrawable loadingSpinner;
    private TextSwitcher titleSwitcher;
    private AppCompatTextView scriptTitleText;
    private TextView elapsedText;
    private AppCompatTextView scriptDirectionsText;
    private TextView remainingText;
    private AppCompatTextView scriptDescriptionText;
    private SeekBar seekBar;
    private View scriptHeaderView;
    private ImageButton primaryPlayButton;
    private CustomShapePagerIndicator pageIndicator;
    private View loadingOverlay;
    private CardView imageCard;
    /**
     * Set by the first stopServices call, so every later call returns at once and the stop
     * requests are sent once.
     */
    private boolean servicesStopped = false;
    private RelativeLayout mainLayout = null;
    /**
     * Position in milliseconds shown by the seek bar and the time labels. Service progress
     * broadcasts, seeks, drags and the 15-second jumps write it; onPause stores it with
     * pendingIndex as the resume point.
     */
    private int playbackPosition = 0;
    /**
     * Index into tour.getIndoorLocations(), the same list object indoorLocations holds after
     * loadIndoorLocations. Several callers move it by two or three steps to pass over duration and
     * chapter entries, and the advance button bumps it for a single call and then restores it.
     */
    private int currentIndex = 0;
    /**
     * Only slot 0 is written: it is cleared in initViews and set to the title of the location the
     * service reports as acquired, when that index is inside indoorLocations.
     */
    private final String[] titleCache = new String[2];
    /**
     * Score from the rating screen's result. It is kept so the 201 reply can fold it into the
     * route's average after the server accepts it.
     */
    private int lastRating = 0;
    /**
     * Direction for skipTrack: true asks for the next location, false for the previous one.
     * skipTrackFromUi sets it just before the call.
     */
    private boolean skipForward = false;
    private final Handler uiHandler = new Handler();
    private ConstraintLayout pocketModeLayout = null;
    private LinearLayoutCompat controlsLayout = null;
    private ImageButton unlockButton = null;
    private ImageButton secondaryPlayButton = null;
    private ImageButton rewindButton = null;
    private ImageButton forwardButton = null;
    private ImageButton scriptButton = null;
    private ImageButton previousButton = null;
    private ImageButton nextButton = null;
    private ImageButton endTourButton = null;
    private View speedButton = null;
    private AppCompatTextView speedText = null;
    private Button countdownButton = null;
    /**
     * Unlock counter used by onUnlockTap; at 0 the next unlock tap leaves pocket mode.
     */
    private int countdownValue = 0;
    private final int defaultMode = 0;
    /**
     * 2000 ms is the wait before the screen closes after the last clip of a sequential tour ends;
     * finishDelayMs, 500 ms, is the wait in exitPlayer for non-sequential tours.
     */
    private final long completeDelayMs = 2000L;
    private final long finishDelayMs = 500L;
    /**
     * Set by startPreview and not cleared anywhere in this class. It sends exit through
     * handleExitPreview, suppresses the activity log and keeps the end-of-tour rating flag from
     * being set.
     */
    private boolean previewMode = false;
    /**
     * Indoor entries as a list shared with the tour; chapter, duration and clip entries are told
     * apart by getIndoorLocationType.
     */
    private List<SectionLabel> indoorLocations = new ArrayList<>();
    /**
     * Locations of the section shown in the section header, rebuilt by showSectionDetails from the
     * full location list and handed to thumbnailAdapter.
     */
    private List<TourLocation> sectionLocations = new ArrayList<>();
    /**
     * Kind of extra experience for the current entry, chosen in updateControlsForLocation and read
     * by openArExperience: 0 none, 1 360 video, 2 placed object, 3 texture, 4 face.
     */
    private int augmentedKind = 0;
    /**
     * Undo history for the section header's undo button. NORMAL entries hold an index as text,
     * SKIP_FROM_ANOTHER entries hold the section id that was left, and SECTION_MENU entries hold
     * the id of the section picked from the menu.
     */
    private Stack<TaggedItem> navStack = new Stack<>();
    /**
     * Set by goToPreviousChapter so the next tap on controlsPanel replays currentIndex instead of
     * moving on; that tap clears it again.
     */
    private boolean replayPending = false;
    /**
     * Resume index stored by onPause. Service reports, jumpToLocation, reloadLocations and
     * startPlaybackAtIndex update it; the temporary index moves in the button handlers leave it
     * alone.
     */
    private int pendingIndex = 0;
    private PowerMenu speedMenu = null;
    /**
     * Speeds and labels are parallel arrays: one menu index selects from both. All four values are
     * exact binary fractions, so the == comparisons with the stored speed match whenever that
     * value came from this array.
     */
    private float[] speedValues = new float[]{1.0F, 1.25F, 1.5F, 2.0F};
    private String[] speedLabels = new String[]{"1x", "1.25x", "1.5x", "2x"};
    /**
     * Index last passed to skipToLocation; confirming dialog 10012 plays it. It starts at -1
     * before any skip.
     */
    private int lastSkipIndex = -1;
    /**
     * Main-thread handler for two message codes: 1000 is the pocket-mode idle timer, 1001 plays
     * the completion sound.
     */
    private final Handler idleHandler = new Handler()
    {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Timer tick. Pocket mode is entered only for a non-continuous playing type with
                // auto-lock on and a tour whose isIndoor is false. Either way the message is
                // queued again, so the check repeats every 120000 ms (two minutes) until input
                // restarts the countdown.
                case 1000:
                    // show pocket mode layout if pocket mode is enabled
                    if (!session.getPlayingType().equalsIgnoreCase("Continuous") && AppPrefs.isAutolock()
                            && !tour.isIndoor()) {
                        pocketModeLayout.setVisibility(View.VISIBLE);

                        // broadcast intent to sync with other activity
                        AppPrefs.setDownloadPocketMode(true);
                        // The pocket state goes out on the event bus for other subscribers; this
                        // screen's own onReceiveEvent only logs it.
                        Intent broadcast = new Intent("me.solledor.android.service.task.action.BROADCAST_POCKET_MODE_STATE");
                        broadcast.putExtra("pocket_mode", true);

                        ApiClient.eventBus.post(broadcast);
                    }

                    // Removing queued 1000 messages before queuing again keeps at most one timer
                    // pending, here and at every other restart in this class.
                    IndoorPlayerActivity.this.idleHandler.removeMessages(1000);
                    IndoorPlayerActivity.this.idleHandler.sendEmptyMessageDelayed(1000, 120000L);
                    break;

                // Plays the completion sound, preparing a player first if releasePlayers dropped
                // it. The completion listener set in prepareCompletionSound posts 1001 again with
                // no delay, so the sound restarts after each play until releasePlayers releases
                // the player and removes queued 1001 messages. Asset or prepare errors are logged
                // and dropped.
                case 1001:
                    try {
                        if (completionPlayer == null) {
                            prepareCompletionSound();
                        }
                        completionPlayer.start();
                    }
                    catch (Exception e) {
                        Timber.tag(TAG).e(e, e.getMessage());
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private MediaPlayer trackPlayer = null;
    private MediaPlayer completionPlayer = null;
    int unusedCounter = 0;
    private int lastVisualIndex = -1;
    /**
     * Tapping a chapter item releases the local players and hands the index to skipToLocation,
     * which plays it, opens section details or shows a purchase dialog. The item's button opens
     * the exit confirmation unless pocket mode is on.
     */
    ChapterListAdapter.OnChapterClickListener chapterClickListener = new ChapterListAdapter.OnChapterClickListener()
    {
        @Override
        public void onItemClick(View view, int position)
        {
            releasePlayers();
            skipToLocation(position);
        }

        @Override
        public void onItemButtonClick(View view, int position)
        {
            if (AppPrefs.isPocketMode()) {
                return;
            }

            showExitConfirmation();
        }
    };

    /**
     * In preview mode exit goes to handleExitPreview, which may show the purchase dialog or close
     * the screen. Otherwise a custom dialog asks first, and only its confirm button records the
     * confirmation and calls exitPlayer.
     */
    private void showExitConfirmation()
    {
        if (previewMode) {
            handleExitPreview();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View alertDialogView = getLayoutInflater().inflate(2131558510, null);
        alertDialogBuilder.setView(alertDialogView);

        AppCompatTextView cancelButton = alertDialogView.findViewById(2131363285);
        AppCompatTextView confirmButton = alertDialogView.findViewById(2131363315);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
                AppPrefs.setExitConfirmed(true);
                exitPlayer();
            }
        });
    }

    /**
     * synchronized plus the flag make the stop requests run once, whichever of exitPlayer, the
     * purchase dialog's close button or a dialog callback arrives first.
     */
    private synchronized void stopServices()
    {
        if (servicesStopped) {
            return;
        }

        servicesStopped = true;
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }

        if (musicServiceIntent != null) {
            stopService(musicServiceIntent);
        }
    }

    /**
     * Leaves the player for the download manager with downloadType 2 once a refetch shows the
     * route as purchased; skipDownloadMap is set on the session before leaving.
     */
    private void openDownloadManager()
    {
        session.setSkipDownloadMap(true);
        Bundle bundle = new Bundle();
        bundle.putInt("downloadType", 2);
        Intent intent = new Intent(this, DownloadManagerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Frees the local MediaPlayers; either may be null. Removing queued 1001 messages keeps the
     * handler from recreating and restarting the completion sound right after the release.
     */
    private void releasePlayers()
    {
        if (trackPlayer != null) {
            trackPlayer.release();
            trackPlayer = null;
        }

        if (completionPlayer != null) {
            completionPlayer.release();
            completionPlayer = null;
            idleHandler.removeMessages(1001);
        }
    }

    /**
     * Scans the full getLocations() list, not the indoor list, and keeps tour order. A null or
     * empty id, or an id no location carries, gives an empty list.
     */
    private List<TourLocation> filterLocationsBySection(String sectionId)
    {
        List<TourLocation> filtered = new ArrayList<>();

        if (TextUtils.isEmpty(sectionId)) {
            return filtered;
        }

        for (int i = 0; i < tour.getLocations().size(); i++) {
            TourLocation location = (TourLocation) tour.getLocations().get(i);
            if (sectionId.equals(location.getSectionId())) {
                filtered.add(location);
            }
        }

        return filtered;
    }

    /**
     * Turns the service's mediaAcquisitionState into the play-state tag: 1 and 4 give 2, 2 stores
     * the clip length and gives 1, 3 resets the time display and gives 3, and any other value
     * keeps the tag. Example: duration 90000 with playbackPosition 30000 sets the seek bar maximum
     * to 90000 and passes 60000 to the remaining label.
     */
    private void updateAcquisitionStatus(Intent intent)
    {
        // initViews sets this tag to 2 before broadcasts can arrive; unboxing an absent tag would
        // throw.
        int playState = (Integer) primaryPlayButton.getTag(2131363192);
        int mediaStatus = intent.getIntExtra("mediaAcquisitionState", 0);

        Timber.tag(TAG).d("[updateAcquisitionStatus] status = " + mediaStatus);
        switch (mediaStatus)
        {
            case 1:
                playState = 2;
                break;

            case 2:
                mediaDuration = intent.getIntExtra("mediaDuration", 0);
                SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231579);
                SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231579);
                Timber.tag(TAG).d("mDuration = " + mediaDuration);
                remainingText.setText(SolleDorUtils.formatDurationMs(mediaDuration - playbackPosition, true));
                seekBar.setMax(mediaDuration);
                playState = 1;
                break;

            case 3:
                // The reset is posted to mainLayout, so it runs after this method returns and
                // after the tag has been written.
                mainLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231580);
                        SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231580);

                        playbackPosition = 0;
                        elapsedText.setText(SolleDorUtils.formatDurationMs(playbackPosition, false));
                        seekBar.setProgress(playbackPosition);
                        remainingText.setText(SolleDorUtils.formatDurationMs(mediaDuration - playbackPosition, true));

                        Timber.tag(TAG).d("mElapsedTimeText = " + elapsedText.getText());
                    }
                });

                playState = 3;
                break;

            case 4:
                playState = 2;
                break;

            default:
                break;
        }

        // Only a ready clip, status 2, moves the indices. currentIndex takes the reported index
        // even when it is past the end; the bounds check guards only the title cache.
        if (mediaStatus == 2) {
            int locationIndex = intent.getIntExtra("index", 0);
            currentIndex = locationIndex;
            pendingIndex = locationIndex;
            if (indoorLocations != null && locationIndex < indoorLocations.size()) {
                titleCache[0] = String.format("%s", indoorLocations.get(currentIndex).getTitle());
            }
        }

        primaryPlayButton.setTag(2131363192, playState);
    }

    /**
     * Orders the list returned by getImages by position, ascending, and returns that same list
     * object; a null or empty list comes back unchanged. Example: positions 3, 1, 2 come back as
     * 1, 2, 3.
     */
    private List<TourImage> getSortedImages(TourLocation location)
    {
        List<TourImage> images = location.getImages();
        if (images == null || images.isEmpty()) {
            return images;
        }

        Collections.sort(images, new Comparator<TourImage>()
        {
            @Override
            public int compare(TourImage o1, TourImage o2)
            {
                return Integer.compare(o1.getPosition(), o2.getPosition());
            }
        });

        return images;
    }

    /**
     * Copies the service's flag, which says whether GPS started the clip, into the app state.
     */
    private void updateGpsStatus(Intent intent)
    {
        boolean triggeredByGps = intent.getBooleanExtra("mediaGps", false);
        Timber.tag(TAG).d("Overlay View Manager", "update gps status : " + triggeredByGps);

        SessionState session = solleDorApp.getAppState();
        session.setGPSAutoTriggered(triggeredByGps);
    }

    /**
     * Linear search over the tour's sections. It returns the first section with an equal id, or
     * null for an empty id, no sections or no match.
     */
    private Section2 findSectionById(String sectionId)
    {
        if (TextUtils.isEmpty(sectionId)) {
            return null;
        }

        if (tour != null && tour.getSections() != null && tour.getSections().length != 0) {
            for (int i = 0; i < tour.getSections().length; i++) {
                if (sectionId.equals(tour.getSections()[i].getId())) {
                    return tour.getSections()[i];
                }
            }
        }

        return null;
    }

    /**
     * Shows the image area only in the Continuous playing type; the intent's contents are not
     * read.
     */
    private void updateImageExpandState(Intent intent)
    {
        boolean isContinuousMode = session.getPlayingType().equalsIgnoreCase("Continuous");
        setExpandPhotoVisible(isContinuousMode);
    }

    /**
     * Hides the controls first, then asks the gate for the chosen direction. A gate may move
     * locally over duration or chapter entries, or show a dialog, and then returns false, so no
     * service command is sent. Only a true result releases local players and sends NEXT or
     * PREVIOUS.
     */
    private void skipTrack()
    {
        hidePlaybackControls();
        if (skipForward) {
            if (!canPlayLocation()) {
                return;
            }
            serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_NEXT");
        }
        else {
            if (!canGoPrevious()) {
                return;
            }
            serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PREVIOUS");
        }

        releasePlayers();
        startService(serviceIntent);
    }

    /**
     * Handles the service's mediaPlayState. 0 sets tag 1 and hides the controls. 1 sets tag 2. 2
     * means the clip finished and sets tag 4, so the next tap on play sends REPLAY. Other values
     * keep the tag.
     */
    private void updatePlayButtonState(Intent intent)
    {
        Timber.tag(TAG).d("[updatePlayButtonState]");
        int mediaStatus = intent.getIntExtra("mediaPlayState", 0);
        int playState = (Integer) primaryPlayButton.getTag(2131363192);
        Timber.tag(TAG).d("[updatePlayButtonState] mediaStatus = " + mediaStatus + "playState = " + playState);

        switch (mediaStatus)
        {
            case 0:
                SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231579);
                SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231579);
                releasePlayers();
                hidePlaybackControls();
                playState = 1;
                break;

            case 1:
                SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231580);
                SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231580);
                playState = 2;
                break;

            // Finished clip: the time display is reset and the controls for moving on are shown,
            // then the preview limit, the tour end and a following duration entry are checked in
            // that order.
            case 2:
                SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231581);
                SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231581);
                showLocationControls();
                playbackPosition = 0;
                elapsedText.setText(SolleDorUtils.formatDurationMs(0, false));
                seekBar.setProgress(playbackPosition);
                remainingText.setText(SolleDorUtils.formatDurationMs(mediaDuration - playbackPosition, true));
                releasePlayers();
                Timber.tag(TAG).d("mElapsedTimeText = " + elapsedText.getText());

                // An undownloaded tour ends its preview when the clip at session index 2, the
                // third entry, finishes.
                if (!tour.isDownloaded() && session.getCurrentPlayingIndex() == 2) {
                    completePreview();
                }

                // The last indoor entry finished. Completion is logged, and sequential tours close
                // after completeDelayMs (2000 ms), stop background music and set the rating flag
                // unless in preview.
                if (session.getCurrentPlayingIndex() == session.getCurrentRoute().getIndoorLocations().size() - 1) {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("Name", tour.getTitle());
                    }
                    catch (JSONException e) {
                    }
                    Amplitude.getInstance().logEvent("Complete tour", props);

                    if (!tour.isNonSequentialTriggering()) {
                        idleHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finish();
                                if (musicServiceIntent != null) {
                                    stopService(musicServiceIntent);
                                }

                                if (!previewMode) {
                                    AppPrefs.setNeedShowRatingDialogEndTour(true);
                                }
                            }
                        }, completeDelayMs);
                    }
                }

                // a duration entry is followed by the next playable location
                if (currentIndex + 1 < tour.getIndoorLocations().size()
                        && tour.getIndoorLocations().get(currentIndex + 1).getIndoorLocationType() == RouteSortType.DURATION) {
                    // Example: clip 4 ends and entry 5 is a duration entry, so currentIndex
                    // becomes 6, a NORMAL entry with label 6 is pushed for undo, and entry 6 is
                    // opened through skipToLocation.
                    hidePlaybackControls();
                    currentIndex += 2;
                    navStack.add(new TaggedItem(ScriptTagType.NORMAL, String.valueOf(currentIndex)));
                    skipToLocation(currentIndex);
                }
                playState = 4;
                break;

            default:
                break;
        }

        primaryPlayButton.setTag(2131363192, playState);
    }

    private void openSectionDetails(String sectionId)
    {
        showSectionDetails(sectionId);
    }

    /**
     * Ignored while the user drags the thumb; onStartTrackingTouch sets that tag, so incoming
     * progress cannot pull the thumb away from the finger.
     */
    private void updateSeekBarPrimaryProgress(Intent intent)
    {
        Timber.tag(TAG).d("[updateSeekBarPrimaryProgress]");
        boolean userTouchingSeek = (Boolean) seekBar.getTag(2131363188);
        if (userTouchingSeek) {
            return;
        }

        playbackPosition = intent.getIntExtra("mediaProgress", 0);
        elapsedText.setText(SolleDorUtils.formatDurationMs(playbackPosition, false));
        seekBar.setProgress(playbackPosition);
        remainingText.setText(SolleDorUtils.formatDurationMs(mediaDuration - playbackPosition, true));
    }

    /**
     * Purchase steps in order. No network shows a toast. Logged-out users go to sign-up with
     * startFrom 1. Users who cannot pay with credits go to the download manager. Everyone else
     * sees dialog 10006, whose negative and neutral buttons open the download manager without or
     * with credit use. Each exit except the toast closes the player.
     */
    private void startPurchaseFlow()
    {
        SessionState appState = session;
        if (!SolleDorUtils.isNetworkConnected(this)) {
            SolleDorUtils.showNoInternetToast(this);
            return;
        }

        if (!appState.isLoggedIn()) {
            Intent intent = new Intent(this, SignUpActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("startFrom", 1);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        boolean canUseCredits = canUseSwfCredits();
        if (!canUseCredits) {
            Bundle bundle = new Bundle();
            bundle.putInt("downloadType", 2);
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        // Without a localized price the tier price is shown in dollar format, and $0.00 if the
        // tier lookup throws. Example: price 4.99 with no localized text shows $4.99.
        String localizedPrice = null;
        float price = 0.00F;
        try {
            localizedPrice = appState.getPriceLocalized(tour.getPriceTier().getProductId());
            price = tour.getPriceTier().getPrice();
        }
        catch (Exception e) {
            Timber.tag(TAG).e(e.getMessage(), e);
            localizedPrice = null;
            price = 0.00F;
        }

        if (localizedPrice == null || localizedPrice.isEmpty()) {
            localizedPrice = String.format("$%.2f", price);
        }

        String swfPurchaseText = String.format(getString(2131951752), localizedPrice);

        SolleDorUtils.showSimpleDialog(this, null,
                getString(2131952719),
                String.format(getString(2131952305), appState.getSwfCredits(), localizedPrice),
                getString(2131951733),
                swfPurchaseText,
                getString(2131951756),
                10006);
    }

    /**
     * Turns the buffered percentage into a position on the seek bar's millisecond scale. Example:
     * 40 percent of 90000 gives 36000. Multiplying before dividing keeps integer precision; the
     * product stays within int range while mediaDuration is under about 21.4 million ms.
     */
    private void updateBufferProgress(Intent intent)
    {
        boolean userTouchingSeek = (Boolean) seekBar.getTag(2131363188);
        if (userTouchingSeek) {
            return;
        }

        int bufferPercent = intent.getIntExtra("mediaBufferedPercent", 0);
        int bufferPosition = (bufferPercent * mediaDuration) / 100;
        seekBar.setSecondaryProgress(bufferPosition);
    }

    private void hideSectionPanels()
    {
        sectionHeaderPanel.setVisibility(View.GONE);
        labelCard.setVisibility(View.GONE);
        undoButton.setVisibility(View.GONE);
    }

    /**
     * The progress bar counts entries from 1: index 0 of 10 indoor entries shows 1 of 10, and the
     * last index fills the bar.
     */
    private void updateLocationProgress()
    {
        if (tour == null || tour.getLocations() == null || tour.getLocations().isEmpty()) {
            return;
        }

        int locationIndex = currentIndex + 1;
        int tourSize = tour.getIndoorLocations().size();
        locationProgressBar.setMax(tourSize);
        locationProgressBar.setProgress(locationIndex);
    }

    /**
     * Starts the services for the launch index. Background music starts only when the tour has
     * music tracks, and on Android 8 and later both services go through startForegroundService.
     * The session gets the index, and a chapter entry at that index also opens its section header.
     */
    private void startPlaybackServices()
    {
        boolean reloadPlayer = params.getBoolean("reloadPlayer", false);
        int mIndex = params.getInt("index");
        int mDuration = params.getInt("duration");

        Tour curTour = tour;
        if (curTour != null && curTour.getMusics() != null && tour.getMusics().size() > 0) {
            musicServiceIntent = new Intent(this, AppOverlayMusicBackgoundPlayerSerive.class);
            musicServiceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_INIT_MUSIC");
            musicServiceIntent.putExtra("reloadPlayer", reloadPlayer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(musicServiceIntent);
            }
            else {
                startService(musicServiceIntent);
            }
        }

        // init the index from params
        serviceIntent = new Intent(this, IndoorOverlayMusicPlayerService.class);
        serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SELECT");
        serviceIntent.putExtra("reloadPlayer", reloadPlayer);
        serviceIntent.putExtra("index", mIndex);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // start foreground service
            startForegroundService(serviceIntent);
        }
        else {
            startService(serviceIntent);
        }

        session.setCurrentPlayingIndex(mIndex);
        if (mIndex < tour.getIndoorLocations().size()) {
            SectionLabel location = tour.getIndoorLocations().get(mIndex);
            if (RouteSortType.CHAPTER == location.getIndoorLocationType()) {
                // auto-load section details for the active location
                showSectionDetails(location.getSectionId());
            }
        }

        // seek to previous position
        Handler handler = new Handler();
        // The saved position is applied 100 ms later on the main thread, after the SELECT request
        // has been sent; seekTo reuses serviceIntent, which exists by then.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                seekTo(mDuration);
            }
        }, 100);
    }

    /**
     * The switcher shows the position within its section and the title, so position 3 with title
     * Hall gives "3. Hall". An empty list or an index past the end leaves the title as it was.
     */
    private void updateLocationLabel()
    {
        if (tour == null || tour.getIndoorLocations().isEmpty()) {
            return;
        }

        if (currentIndex >= tour.getIndoorLocations().size()) {
            return;
        }

        SectionLabel location = tour.getIndoorLocations().get(currentIndex);

        String formatted = String.format("%s. %s", location.getPositionOnSection(), location.getTitle());
        titleSwitcher.setText(formatted);
    }

    /**
     * Factory the title TextSwitcher calls for each child view it swaps between. The text is
     * single line with an endless marquee, and a marquee scrolls only while its view is selected,
     * hence setSelected(true).
     */
    @Override
    public View makeView()
    {
        TextView trackTitle = new TextView(this);
        trackTitle.setGravity(Gravity.CENTER);
        trackTitle.setSingleLine(true);
        trackTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        trackTitle.setMarqueeRepeatLimit(-1);
        trackTitle.setSelected(true);
        trackTitle.setTextColor(getResources().getColor(2131100505));
        trackTitle.setTextSize(13);
        return trackTitle;
    }

    /**
     * Binds views and listeners. It reads tour for the image, title, sections and duration, so
     * onCreate must set tour first. Near the end it sets the initial tags that broadcast handlers
     * unbox, then builds the script and hint views.
     */
    private void initViews()
    {
        Timber.tag(TAG).d("[initViews]");

        loadingOverlay = findViewById(2131362900);
        loadingContainer = findViewById(2131362888);

        pocketModeLayout = findViewById(2131362889);
        controlsLayout = findViewById(2131362336);
        unlockButton = findViewById(2131362692);
        secondaryPlayButton = findViewById(2131362879);
        countdownButton = findViewById(2131362694);
        mainLayout = findViewById(2131362589);

        titleSwitcher = findViewById(2131362897);
        titleSwitcher.setFactory(this);
        elapsedText = findViewById(2131362882);
        remainingText = findViewById(2131362881);
        seekBar = findViewById(2131362896);
        primaryPlayButton = findViewById(2131362890);
        rewindButton = findViewById(2131362892);
        forwardButton = findViewById(2131362893);
        scriptButton = findViewById(2131362894);
        previousButton = findViewById(2131362880);
        nextButton = findViewById(2131362883);
        endTourButton = findViewById(2131362062);
        speedButton = findViewById(2131363529);
        speedText = findViewById(2131363405);
        speedAnchor = findViewById(2131362994);

        sectionHeaderPanel = findViewById(2131362659);
        nextChapterButton = findViewById(2131363521);
        advanceButton = findViewById(2131363520);
        sectionNameText = findViewById(2131363391);
        sectionDescriptionText = findViewById(2131363383);
        sectionDirectionsText = findViewById(2131363384);
        sectionLocationsCountText = findViewById(2131363387);
        thumbnailRecycler = findViewById(2131362944);
        sectionRecycler = findViewById(2131362945);
        sectionMenuPanel = findViewById(2131362895);
        tourImageView = findViewById(2131362522);
        sectionMenuCloseButton = findViewById(2131362523);
        tourTitleText = findViewById(2131363390);
        sectionsCountText = findViewById(2131363388);
        durationText = findViewById(2131363389);
        labelCard = findViewById(2131362139);
        labelText = findViewById(2131363386);
        // Captured before any label is recoloured; updateSectionLabel restores these colours.
        labelDefaultColors = labelText.getTextColors();
        undoButton = findViewById(2131362480);
        // Undo pops the newest history entry and returns by its type: NORMAL steps back through
        // goToPreviousChapter, SKIP_FROM_ANOTHER reopens the stored section, SECTION_MENU reopens
        // the section menu. The panels are hidden first, even when the stack is empty.
        undoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideSectionPanels();

                if (navStack.isEmpty()) {
                    return;
                }

                TaggedItem item = navStack.pop();
                if (item.getItem() == ScriptTagType.NORMAL) {
                    goToPreviousChapter();
                }
                else if (item.getItem() == ScriptTagType.SKIP_FROM_ANOTHER) {
                    openSectionDetails(item.getLabel());
                }
                else if (item.getItem() == ScriptTagType.SECTION_MENU) {
                    showSectionMenu();
                }
            }
        });

        Glide.with(tourImageView)
                .load(tour.getImageUrl())
                .into(tourImageView);

        tourTitleText.setText(tour.getTitle());
        if (tour.getSections() != null) {
            sectionsCountText.setText(String.format(getString(2131952584), tour.getSections().length));
        }

        // The tour duration is divided by 60, so 2700 gives 45.0, and passed through
        // roundToNearest5 before being formatted into the duration text.
        int approximateDuration = (int) SolleDorUtils.roundToNearest5(tour.getDuration() / 60.0);
        String duration = String.format(getString(2131951974), approximateDuration);
        durationText.setText(String.format(getString(2131952571), duration));

        // Advance pauses the clip and resets the display through onSectionClick, then renders the
        // next entry's images by bumping currentIndex for one call. Restoring it keeps later
        // navigation on the current entry.
        advanceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hideSectionPanels();
                onSectionClick();
                // show the next location's image, then restore the index
                currentIndex = currentIndex + 1;
                showCurrentImage();
                currentIndex = currentIndex - 1;
            }
        });

        sectionMenuCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sectionMenuPanel.setVisibility(View.GONE);
            }
        });

        // Jumps to the first chapter entry at or after currentIndex that belongs to another
        // section, pushing the section being left so undo can reopen it. Nothing happens when no
        // such entry exists or the index is out of range.
        nextChapterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (indoorLocations == null ||
                        indoorLocations.isEmpty() ||
                        currentIndex >= indoorLocations.size()) {
                    return;
                }

                String locationSectionId = indoorLocations.get(currentIndex).getSectionId();
                for (int i = currentIndex; i < indoorLocations.size(); i++) {
                    SectionLabel location = indoorLocations.get(i);
                    if (RouteSortType.CHAPTER == location.getIndoorLocationType() &&
                            !location.getSectionId().equals(locationSectionId)) {
                        hideSectionPanels();
                        navStack.add(new TaggedItem(ScriptTagType.SKIP_FROM_ANOTHER, locationSectionId));

                        skipToLocation(i);
                        return;
                    }
                }
            }
        });

        // Thumbnails start with the current sectionLocations list; showSectionDetails later gives
        // the adapter a new list through setItems.
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        thumbnailRecycler.setLayoutManager(horizontalLayoutManager);
        thumbnailAdapter = new ThumbnailListAdapter(this, sectionLocations, tour.getId());
        thumbnailRecycler.setAdapter(thumbnailAdapter);

        speedButton.setOnClickListener(view -> onSpeedClick(view));

        LinearLayoutManager linearLayoutManagerHorizontal = new LinearLayoutManager(this);
        linearLayoutManagerHorizontal.setOrientation(RecyclerView.HORIZONTAL);
        sectionRecycler.setLayoutManager(linearLayoutManagerHorizontal);

        // A tour without sections hands the adapter null.
        List<Section2> sections = tour.getSections() != null
                ? Arrays.asList(tour.getSections()) : null;

        sectionAdapter = new RouteListAdapter(this, sections,
                item -> onSectionSelected(item)
        );

        sectionRecycler.setAdapter(sectionAdapter);

        // START:: images pager view and adapter
        findViewById(2131362885);
        imageContainer = findViewById(2131362290);

        pageIndicator = findViewById(2131362378);
        imagePager = findViewById(2131363558);
        imageCard = findViewById(2131362134);
        locationImage = findViewById(2131362400);

        // The pager starts empty with no indicator dots; showCurrentImage and showImageAtPosition
        // fill it later.
        List<String> imagesList = new ArrayList<>();
        imagePagerAdapter = new ImagePagerAdapter(imagesList, false);
        imagePager.setAdapter(imagePagerAdapter);
        pageIndicator.updateIndicatorCounts(0);
        pageIndicator.requestLayout();
        imageCard.requestLayout();
        imageCounterText = findViewById(2131363335);

        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            @Override
            public void onPageSelected(int i)
            {
                // The counter is one-based: page index 1 of 5 shows 2/5.
                imageCounterText.setText(String.format("%d/%d", (i + 1), imagePagerAdapter.getCount()));
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        // Indicator dots are plain 16 by 16 pixel views; the unselected ones use another
        // background at 40 percent alpha.
        pageIndicator.setHighlighterViewDelegate(new Function1<FrameLayout, View>()
        {
            @Override
            public View invoke(FrameLayout frameLayout)
            {
                View view = new View(IndoorPlayerActivity.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(16, 16);
                view.setLayoutParams(params);
                view.setBackgroundResource(2131230899);
                return view;
            }
        });

        pageIndicator.setUnselectedViewDelegate(new Function1<LinearLayout, View>()
        {
            @Override
            public View invoke(LinearLayout linearLayout)
            {
                View view = new View(IndoorPlayerActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(16, 16);
                view.setLayoutParams(params);
                view.setBackgroundResource(2131230895);
                view.setAlpha((float) 0.4);
                return view;
            }
        });

        // The looping pager reports scroll progress here and it is passed to the indicator;
        // returning null satisfies the Unit return type.
        imagePager.setOnIndicatorProgress(new Function2<Integer, Float, Unit>()
        {
            @Override
            public Unit invoke(Integer integer, Float i)
            {
                pageIndicator.onPageScrolled(integer, i);
                return null;
            }
        });

        expandButton = findViewById(2131362398);
        expandButton.setOnClickListener(this);

        // START: preview mode appearance
        previewOverlay = findViewById(2131362594);
        previewOverlay.setVisibility(View.GONE);
        previewText = findViewById(2131362891);

        ImageView btnPreviewFullDetails = findViewById(2131362918);
        btnPreviewFullDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                previewOverlay.setVisibility(View.GONE);
            }
        });
        // END: preview mode appearance

        primaryPlayButton.setOnClickListener(this);
        pocketModeLayout.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        secondaryPlayButton.setOnClickListener(this);
        countdownButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        endTourButton.setOnClickListener(this);
        scriptButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Initial play state 2, so the first tap on play sends PLAY; the drag tag starts false.
        // Later handlers unbox both tags, so they must exist before any broadcast arrives.
        primaryPlayButton.setTag(2131363192, 2);
        seekBar.setTag(2131363188, false);

        titleCache[0] = "";

        // Script views are bound here because toggleScript and updateLocationTexts use them as
        // soon as the first image refresh runs.
        initScriptViews();

        purchaseHintText = findViewById(2131363360);
        closeHintButton = findViewById(2131362512);
        exitHintButton = findViewById(2131363506);
        hintCloseView = findViewById(2131363505);
        hintPanel = findViewById(2131363504);
        // The hint text is built only after purchaseHintText has been found.
        setupPurchaseHint();

        // Attach Hint listeners
        purchaseHintText.setOnClickListener(this);
        closeHintButton.setOnClickListener(this);
        exitHintButton.setOnClickListener(this);
        hintCloseView.setOnClickListener(this);

        arBadge = findViewById(2131362291);
        arButton = findViewById(2131362404);
        arButton.setOnClickListener(this);
    }

    /**
     * The clicked view is not used; the menu is centred on speedAnchor.
     */
    private void onSpeedClick(View anchor)
    {
        showSpeedMenu();
    }

    /**
     * A section picked from the menu opens that section's first chapter entry and records a
     * SECTION_MENU step for undo. Null entries are skipped; with no matching chapter the menu
     * stays open.
     */
    private void onSectionSelected(Section2 section)
    {
        if (indoorLocations == null || indoorLocations.isEmpty()) {
            return;
        }

        for (int i = 0; i < indoorLocations.size(); i++) {
            SectionLabel location = indoorLocations.get(i);
            if (location == null) {
                continue;
            }

            if (RouteSortType.CHAPTER == location.getIndoorLocationType() &&
                    location.getSectionId().equals(section.getId())) {
                navStack.add(new TaggedItem(ScriptTagType.SECTION_MENU, section.getId()));
                skipToLocation(i);
                sectionMenuPanel.setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * The chosen speed is stored before it is sent, so showSpeedMenu and onCreate can mark it
     * later. Example: index 2 shows 1.5x and sends 1.5.
     */
    private void onSpeedSelected(int index, PowerMenuItem item)
    {
        speedText.setText(String.format("%s", speedLabels[index]));
        AppPrefs.setPlayerSpeed(speedValues[index]);
        setPlaybackSpeed(speedValues[index]);
        speedMenu.dismiss();
    }

    /**
     * The map picked the next location. Both indices are logged, and the session stores the next
     * index and the manual-selection flag.
     */
    private void onSelectUpNext(Intent intent)
    {
        int nextIndex = intent.getIntExtra("index", 0);

        JSONObject props = new JSONObject();
        try {
            props.put("Current Location Index", currentIndex);
            props.put("Next Location Index", nextIndex);
        }
        catch (JSONException e) {
            Timber.tag(TAG).e(e, e.getMessage());
        }
        Amplitude.getInstance().logEvent("Select Up Next from Map", props);

        selectNextIndex(nextIndex);
    }

    /**
     * The service started a new track: its index becomes current and the resume point, then the
     * images and title are refreshed.
     */
    private void onPlayNewTrack(Intent intent)
    {
        int locationIndex = intent.getIntExtra("index", 0);
        currentIndex = locationIndex;
        pendingIndex = currentIndex;
        showCurrentImage();
        updateLocationLabel();
    }

    /**
     * The command depends on the play-state tag: 1 sends PAUSE and becomes 2; 2 or 3 send PLAY and
     * become 1; 4 logs a replay, sends REPLAY and becomes 1. The icons change here at once, and
     * the service's later state broadcast may overwrite the tag again.
     */
    private void togglePlayback()
    {
        int playState = (Integer) primaryPlayButton.getTag(2131363192);
        switch (playState)
        {
            case 1:
                playState = 2;
                SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231580);
                SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231580);
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE");
                break;

            case 2:
            case 3:
                playState = 1;
                SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231579);
                SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231579);
                releasePlayers();
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY");
                break;

            case 4:
                Amplitude.getInstance().logEvent("Replay Location");
                playState = 1;
                SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231579);
                SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231579);
                releasePlayers();
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_REPLAY");
                break;

            default:
                break;
        }

        primaryPlayButton.setTag(2131363192, playState);
        startService(serviceIntent);
        // A copy of the same command, action and extras included, also goes to
        // BatteryAlertService.
        startService(new Intent(serviceIntent).setClass(this, me.solledor.android.service.BatteryAlertService.class));
    }

    /**
     * INVISIBLE keeps the directions and skip buttons' space in the layout; GONE removes the
     * controls panel from it.
     */
    private void hidePlaybackControls()
    {
        directionsPanel.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.INVISIBLE);
        nextPreviewButton.setVisibility(View.INVISIBLE);
        controlsPanel.setVisibility(View.GONE);
    }

    /**
     * Taken together, the two conditions start preview whenever the current route is not
     * downloaded, whatever its purchase or free state.
     */
    private void checkPreviewState()
    {
        Tour currentRoute = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute();

        if (!currentRoute.isDownloaded() && !currentRoute.isPurchased() && !currentRoute.isFree()) {
            startPreview();
        }
        else if ((currentRoute.isFree() || currentRoute.isPurchased()) && !currentRoute.isDownloaded()) {
            startPreview();
        }
    }

    /**
     * Pauses playback and sets tag 2, so the next tap plays. It resets the time display and then
     * shows the controls, the directions of entry currentIndex - 2 when the index is above 2, and
     * the image of entry currentIndex + 1.
     */
    private void onSectionClick()
    {
        Timber.tag("test").d("onSectionClick");
        skipButton.setVisibility(View.VISIBLE);
        nextPreviewButton.setVisibility(View.VISIBLE);

        SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231580);
        SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231580);
        primaryPlayButton.setTag(2131363192, 2);
        serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE");
        startService(serviceIntent);

        elapsedText.setText(SolleDorUtils.formatDurationMs(0, false));
        seekBar.setProgress(0);

        Timber.tag("test").d("onSectionClick mCurTrackIdx=" + currentIndex);
        if (currentIndex > 2) {
            SolleDorApp myApp = (SolleDorApp) getApplicationContext();
            SessionState appState = myApp.getAppState();
            Tour monitoredRoute = appState.getMonitoredRoute();
            int nextPosition = currentIndex;
            // An index past the monitored route's list ends here, before the controls are shown
            // again.
            if (nextPosition >= monitoredRoute.getIndoorLocations().size()) {
                return;
            }

            directionsHintPanel.setVisibility(View.GONE);

            // validate directions
            if (currentIndex > 2) {
                if (!TextUtils.isEmpty(tour.getIndoorLocations().get(currentIndex - 2).getDirections())) {
                    showDirections((TourLocation) tour.getIndoorLocations().get(currentIndex - 2));
                    directionsPanel.setVisibility(View.VISIBLE);
                }
            }
        }
        // At index 0 there is nothing before, so the directions hint is hidden.
        if (currentIndex == 0) {
            directionsHintPanel.setVisibility(View.GONE);
        }
        showIndoorImageAtPosition(currentIndex + 1);
        skipButton.setVisibility(View.VISIBLE);
        nextPreviewButton.setVisibility(View.VISIBLE);
        controlsPanel.setVisibility(View.VISIBLE);
        directionsPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the directions panels and scrolls the chapter list to the next entry, not the current
     * one. Outside continuous mode the controls panel is shown, and the skip buttons only when the
     * current entry asks for an action button.
     */
    private void showLocationControls()
    {
        final SolleDorApp myApp = (SolleDorApp) getApplicationContext();
        final SessionState appState = myApp.getAppState();
        chapterRecycler.scrollToPosition(currentIndex + 1);
        directionsPanel.setVisibility(View.VISIBLE);
        directionsHintPanel.setVisibility(View.VISIBLE);
        if (!appState.isContinuousMode()) {
            if (tour != null && !tour.getIndoorLocations().isEmpty()) {
                if (currentIndex < tour.getIndoorLocations().size() &&
                        tour.getIndoorLocations().get(currentIndex).isShowActionButton()) {
                    skipButton.setVisibility(View.VISIBLE);
                    nextPreviewButton.setVisibility(View.VISIBLE);
                }
            }

            controlsPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called near the end of a clip with the next index, which becomes the selected chapter item.
     * The directions come from entry index - 1, so index 5 reads entry 4. Index 0 or empty
     * directions make the panel INVISIBLE, and the skip buttons are hidden.
     */
    private void updateUpNext(int index)
    {
        SolleDorApp myApp = (SolleDorApp) getApplicationContext();
        SessionState appState = myApp.getAppState();
        Tour monitoredRoute = appState.getMonitoredRoute();
        int nextPosition = index;
        if (nextPosition >= monitoredRoute.getIndoorLocations().size()) {
            return;
        }

        chapterAdapter.setSelectedPosition(index);
        directionsHintPanel.setVisibility(View.GONE);
        if (index > 0) {
            List<SectionLabel> locations = tour.getIndoorLocations();
            if (!TextUtils.isEmpty(locations.get(index - 1).getDirections())) {
                showDirections(tour.getIndoorLocations().get(index - 1));
                directionsPanel.setVisibility(View.VISIBLE);
            }
            else {
                directionsPanel.setVisibility(View.INVISIBLE);
            }
        }
        else {
            directionsPanel.setVisibility(View.INVISIBLE);
        }
        skipButton.setVisibility(View.INVISIBLE);
        nextPreviewButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the display to index without sending any service command; goToPreviousChapter uses it.
     */
    private void jumpToLocation(int index)
    {
        currentIndex = index;
        pendingIndex = index;
        showCurrentImage();
        showLocationControls();
    }

    /**
     * Binds the script panel views; the toggle button opens and closes the panel through
     * toggleScript.
     */
    private void initScriptViews()
    {
        scriptPanel = findViewById(2131362599);
        scriptToggleButton = findViewById(2131362420);
        scriptTitleText = findViewById(2131362423);
        scriptDirectionsText = findViewById(2131362421);
        directionsView = findViewById(2131363540);
        scriptDescriptionText = findViewById(2131362422);
        scriptToggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleScript();
            }
        });
    }

    /**
     * Loads the completion sound from an asset named by a string resource and prepares it
     * synchronously on the calling thread. The descriptor is closed right after setDataSource,
     * before prepare. Any failure propagates to the 1001 handler, which logs it.
     */
    private void prepareCompletionSound() throws Exception
    {
        completionPlayer = new MediaPlayer();

        AssetFileDescriptor descriptor = getAssets().openFd(getString(2131952460));
        completionPlayer.setDataSource(
                descriptor.getFileDescriptor(),
                descriptor.getStartOffset(),
                descriptor.getLength()
        );

        descriptor.close();

        completionPlayer.prepare();

        completionPlayer.setLooping(false);
        completionPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Posting 1001 on completion makes the handler start the sound again, despite
                // setLooping(false).
                idleHandler.sendEmptyMessageDelayed(1001, 0);
            }
        });
    }

    /**
     * indoorLocations becomes the tour's own list, so the chapter adapter and currentIndex refer
     * to the same entries.
     */
    private void loadIndoorLocations()
    {
        if (tour == null) {
            return;
        }

        indoorLocations = tour.getIndoorLocations();
    }

    /**
     * Updates the display first, then sends SEEK with mediaPosition on the shared intent.
     */
    private void seekTo(int position)
    {
        playbackPosition = position;

        elapsedText.setText(SolleDorUtils.formatDurationMs(position, false));
        remainingText.setText(SolleDorUtils.formatDurationMs((mediaDuration - playbackPosition), true));

        seekBar.setProgress(playbackPosition);

        serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SEEK");
        serviceIntent.putExtra("mediaPosition", playbackPosition);
        startService(serviceIntent);
    }

    /**
     * Reports the current route and sound bite to the server without waiting, and ignores both the
     * response and any failure. Nothing is sent in preview mode or when currentIndex is outside
     * the indoor list.
     */
    private void sendActivityLog()
    {
        if (previewMode) {
            return;
        }

        if (tour == null || tour.getIndoorLocations() == null || tour.getIndoorLocations().isEmpty() ||
                currentIndex < 0 || tour.getIndoorLocations().size() <= currentIndex) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("route_id", tour.getId());
        map.put("sound_bite_id", tour.getIndoorLocations().get(currentIndex).getId());

        Call<BaseResponse> call = ApiClient.api.updateActivityLogs(map);
        call.enqueue(
                new Callback<BaseResponse>()
                {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response)
                    {

                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable throwable)
                    {

                    }
                }
        );
    }

    /**
     * Builds the hint text: a prompt, an inline icon, then link text that is both underlined and
     * coloured. The icon is an ImageSpan laid over placeholder characters taken from the
     * drawable's string form.
     */
    private void setupPurchaseHint()
    {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        Drawable mDrawable = ContextCompat.getDrawable(this, 2131231350);
        mDrawable.setBounds(0, 0, (int) SolleDorUtils.dpToPx(15, this), (int) SolleDorUtils.dpToPx(16, this));
        UnderlineSpan underlineSpan = new UnderlineSpan();

        String firstSpan = getString(2131952596) + " ";
        stringBuilder.append(firstSpan);

        String icon = mDrawable + " ";
        stringBuilder.append(icon);
        // The span leaves the trailing space uncovered: a builder of length 30 with a 10-character
        // placeholder, space included, gives a span from 20 to 29.
        stringBuilder.setSpan(
                new ImageSpan(mDrawable),
                stringBuilder.length() - icon.length(),
                stringBuilder.length() - 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        );

        int spanStart = stringBuilder.length();
        String secondSpan = getString(2131951679);
        stringBuilder.append(secondSpan);
        stringBuilder.setSpan(underlineSpan, spanStart, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, 2131100542)),
                spanStart,
                stringBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        purchaseHintText.setText(stringBuilder);
    }

    /**
     * Logs which share target was chosen.
     */
    private void logShareEvent(String type)
    {
        JSONObject shareOptions = new JSONObject();
        try {
            shareOptions.put("Type", type);
        }
        catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent("Share Tour", shareOptions);
    }

    /**
     * Every file path is the download dir plus the file name. The name comes from the URL under
     * the old download method, and from the tour id plus URL under the new one, as the download
     * names 3D objects and 360 videos. The URL is the current entry's of the indoor list.
     */
    private void openArExperience()
    {
        // augmentedKind comes from updateControlsForLocation for the current entry. Kind 1 needs
        // isDeviceSupported; kinds 2 to 4 need checkArCoreSupport. Kind 0, or a device that fails
        // its check, does nothing. Kinds 2 to 4 pass the same object file path under mType and
        // differ only in the activity they open.
        switch (augmentedKind)
        {
            case 1:
                if (SolleDorUtils.isDeviceSupported(this)) {
                    Intent intent = new Intent(this, VRVideoPlayingActivity.class);
                    String rootDir = FileUtils2.getDownloadDir(this, session.getCurrentRoute().getId());
                    String fName = FileUtils2.buildFileName(tour.getId(),
                            ((TourLocation) tour.getIndoorLocations().get(currentIndex)).getVideo360()
                    );

                    String localVideo = rootDir + (!tour.getNewDownloadMethod() ?
                            FileUtils2.getFileNameFromUrl(((TourLocation) tour.getIndoorLocations().get(currentIndex)).getVideo360()) :
                            fName
                    );
                    intent.putExtra("link", localVideo);
                    startActivity(intent);
                }
                break;

            case 2:
                if (SolleDorUtils.checkArCoreSupport(this)) {
                    Intent intent = new Intent(this, PlacesObjectActivity.class);
                    String rootDir = FileUtils2.getDownloadDir(this, session.getCurrentRoute().getId());
                    String fName = FileUtils2.buildFileName(tour.getId(),
                            ((TourLocation) tour.getIndoorLocations().get(currentIndex)).getAnimationObjectSfb());
                    String objectName = rootDir + (!tour.getNewDownloadMethod() ?
                            FileUtils2.getFileNameFromUrl(((TourLocation) tour.getIndoorLocations().get(currentIndex)).getAnimationObjectSfb()) :
                            fName
                    );
                    intent.putExtra("mType", objectName);
                    startActivity(intent);
                }
                break;

            case 3:
                if (SolleDorUtils.checkArCoreSupport(this)) {
                    Intent intent = new Intent(this, LocationActivity.class);
                    String rootDir = FileUtils2.getDownloadDir(this, session.getCurrentRoute().getId());
                    String fName = FileUtils2.buildFileName(tour.getId(),
                            ((TourLocation) tour.getIndoorLocations().get(currentIndex)).getAnimationObjectSfb());

                    String localObject = rootDir + (!tour.getNewDownloadMethod() ?
                            FileUtils2.getFileNameFromUrl(((TourLocation) tour.getIndoorLocations().get(currentIndex)).getAnimationObjectSfb()) :
                            fName
                    );

                    intent.putExtra("mType", localObject);
                    startActivity(intent);
                }
                break;

            case 4:
                if (SolleDorUtils.checkArCoreSupport(this)) {
                    Intent intent = new Intent(this, AugmentedFacesActivity.class);
                    String rootDir = FileUtils2.getDownloadDir(this, session.getCurrentRoute().getId());
                    String fName = FileUtils2.buildFileName(tour.getId(),
                            ((TourLocation) tour.getIndoorLocations().get(currentIndex)).getAnimationObjectSfb());

                    String localObject = rootDir + (!tour.getNewDownloadMethod() ?
                            FileUtils2.getFileNameFromUrl(((TourLocation) tour.getIndoorLocations().get(currentIndex)).getAnimationObjectSfb()) :
                            fName
                    );

                    intent.putExtra("mType", localObject);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a fresh menu on each call and marks the item whose value equals the stored speed; a
     * click goes to onSpeedSelected, which dismisses the menu.
     */
    private void showSpeedMenu()
    {
        float current = AppPrefs.getPlayerSpeed();
        List<PowerMenuItem> items = new ArrayList<PowerMenuItem>();
        for (int i = 0; i < speedValues.length; i++) {
            boolean selected = (current == speedValues[i]);
            items.add(new PowerMenuItem(speedLabels[i], selected));
        }

        speedMenu = new PowerMenu.Builder(this)
                .addItemList(items)
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(ContextCompat.getColor(this, 2131100543))
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(ContextCompat.getColor(this, 2131099747))
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(this, 2131099686))
                .setOnMenuItemClickListener((i, item) -> onSpeedSelected(i, item))
                .build();
        speedMenu.showAtCenter(speedAnchor);
    }

    /**
     * Empty directions hide the hint panel; otherwise the text is shown in it.
     */
    private void showDirections(TourLocation location)
    {
        String directions = location.getDirections();
        if (TextUtils.isEmpty(directions)) {
            directionsHintPanel.setVisibility(View.GONE);
        }
        else {
            directionsLabel.setText(directions);
            directionsHintPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the entry at currentIndex without a bounds check, so callers must keep currentIndex
     * inside the list. An entry with gallery images follows visible directly; an entry without
     * them also needs a non-empty image URL. Each showing logs an expand event.
     */
    private void setExpandPhotoVisible(boolean visible)
    {
        if (tour == null || tour.getIndoorLocations().isEmpty()) {
            return;
        }

        List<TourImage> images = tour.getIndoorLocations().get(currentIndex).getImages();
        if (images != null && !images.isEmpty()) {
            if (visible) {
                imageContainer.setVisibility(View.VISIBLE);
                Amplitude.getInstance().logEvent("Expand Photo");
            }
            else {
                imageContainer.setVisibility(View.GONE);
            }
        }
        else {
            String imageUrl = tour.getIndoorLocations().get(currentIndex).getImageUrl();
            boolean hasImageUrl = !(imageUrl == null || TextUtils.isEmpty(imageUrl));
            if (visible && hasImageUrl) {
                imageContainer.setVisibility(View.VISIBLE);
                Amplitude.getInstance().logEvent("Expand Photo");
            }
            else {
                imageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The script panel and the header plus chapter list replace each other on screen; only opening
     * the panel is logged.
     */
    private void toggleScript()
    {
        if (scriptPanel.getVisibility() == View.VISIBLE) {
            scriptPanel.setVisibility(View.GONE);
            scriptHeaderView.setVisibility(View.VISIBLE);
            chapterRecycler.setVisibility(View.VISIBLE);
        }
        else {
            Amplitude.getInstance().logEvent("Open Script");
            scriptPanel.setVisibility(View.VISIBLE);
            scriptHeaderView.setVisibility(View.GONE);
            chapterRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes everything tied to currentIndex: chapter highlight, script texts, label, AR
     * button, then images. With a gallery, the first image's file must exist on disk or the method
     * stops and the pager keeps its old content; only files that exist go into the pager. Without
     * a gallery, a single downloaded image is loaded into locationImage.
     */
    private void showCurrentImage()
    {
        // trying to show the current photo
        Timber.tag("test").d("showImage");
        if (tour == null || tour.getIndoorLocations().isEmpty()) {
            return;
        }

        chapterAdapter.setHighlightPosition(currentIndex);
        updateLocationTexts(currentIndex);
        updateLocationInfo(currentIndex);
        updateControlsForLocation();

        SectionLabel location = tour.getIndoorLocations().get(currentIndex);
        List<TourImage> images = getSortedImages(location);
        if (images != null && !images.isEmpty()) {
            imageContainer.setVisibility(View.VISIBLE);
            String fileNameString = FileUtils2.buildFileName(images.get(0).getId(), images.get(0).getUrl());

            // The file name on disk depends on the tour's download method: either the file name
            // from the URL or a name built from the image id and URL.
            String fName = (!tour.getNewDownloadMethod() ?
                    FileUtils2.getFileNameFromUrl(images.get(0).getUrl()) : fileNameString);
            String rootDir = FileUtils2.getDownloadDir(IndoorPlayerActivity.this, tour.getId());

            File pathFile = new File(rootDir, fName);
            if (!pathFile.exists()) {
                return;
            }

            List<String> imagePaths = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                TourImage image = location.getImages().get(i);
                String fileNameString2 = FileUtils2.buildFileName(image.getId(), image.getUrl());
                String fileName = fileNameString2;
                if (!tour.getNewDownloadMethod()) {
                    fileName = FileUtils2.getFileNameFromUrl(image.getUrl());
                }
                File currentImagePath = new File(rootDir, fileName);
                if (currentImagePath.exists()) {
                    imagePaths.add(currentImagePath.getPath());
                }
            }

            imagePagerAdapter.setItems(imagePaths);
            imageCounterText.setText(String.format("%d/%d", 1, imagePagerAdapter.getCount()));
            // The pager goes back to the first page, matching the 1/n counter just set.
            imagePager.setCurrentItem(0);

            pageIndicator.updateIndicatorCounts(imagePaths.size());
            imageCard.requestLayout();
            imageCard.setVisibility(View.VISIBLE);
            pageIndicator.requestLayout();
            imageCounterText.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
            imagePager.setVisibility(View.VISIBLE);
            // With one image found, or none, the card and counter are hidden while the pager stays
            // visible.
            if (imagePaths.size() <= 1) {
                imageCard.setVisibility(View.GONE);
                imageCounterText.setVisibility(View.GONE);
            }
        }
        else {
            imageCounterText.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
            imagePager.setVisibility(View.GONE);
            // Without a gallery the pager, counter and dots are hidden. The image area shows only
            // when an image URL exists, and the file is loaded only if it was downloaded.
            String imageUrl = tour.getIndoorLocations().get(currentIndex).getImageUrl();
            if (imageUrl != null) {
                imageContainer.setVisibility(View.VISIBLE);
            }
            else {
                imageContainer.setVisibility(View.GONE);
            }

            if (imageUrl == null) {
                return;
            }

            String fileNameString = FileUtils2.buildFileName(tour.getIndoorLocations().get(currentIndex).getId(), imageUrl);
            String fName = (!tour.getNewDownloadMethod() ?
                    FileUtils2.getFileNameFromUrl(imageUrl) : fileNameString);
            String rootDir = FileUtils2.getDownloadDir(IndoorPlayerActivity.this, tour.getId());

            File pathFile = new File(rootDir, fName);
            if (pathFile.exists()) {
                Uri myUri = Uri.fromFile(pathFile);
                Glide.with(this)
                        .load(myUri)
                        .placeholder(2131231268)
                        .error(2131231268)
                        .into(locationImage);
            }
        }
    }

    /**
     * Same image logic as showCurrentImage for any position, without touching texts, highlight or
     * AR state, and without hiding the pager on this path. Used to preview an upcoming entry.
     */
    private void showImageAtPosition(int position)
    {
        Timber.tag("test").d("showImageAtPosition");
        if (tour == null || tour.getIndoorLocations().isEmpty()) {
            return;
        }

        List<TourImage> images = getSortedImages(tour.getIndoorLocations().get(position));
        if (images != null && !images.isEmpty()) {
            imageContainer.setVisibility(View.VISIBLE);
            String fileNameString = FileUtils2.buildFileName(images.get(0).getId(), images.get(0).getUrl());

            String fName = (!tour.getNewDownloadMethod() ?
                    FileUtils2.getFileNameFromUrl(images.get(0).getUrl()) : fileNameString);
            String rootDir = FileUtils2.getDownloadDir(IndoorPlayerActivity.this, tour.getId());

            File pathFile = new File(rootDir, fName);
            Timber.tag("test").d("pathFile=" + pathFile);
            if (!pathFile.exists()) {
                return;
            }

            List<String> imagePaths = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                String fileNameString2 = FileUtils2.buildFileName(images.get(i).getId(), images.get(i).getUrl());
                String fileName = fileNameString2;
                if (!tour.getNewDownloadMethod()) {
                    fileName = FileUtils2.getFileNameFromUrl(images.get(i).getUrl());
                }
                File currentImagePath = new File(rootDir, fileName);
                if (currentImagePath.exists()) {
                    imagePaths.add(currentImagePath.getPath());
                }
            }

            imagePagerAdapter.setItems(imagePaths);
            imageCounterText.setText(String.format("%d/%d", 1, imagePagerAdapter.getCount()));
            imagePager.setCurrentItem(0);

            pageIndicator.updateIndicatorCounts(imagePaths.size());
            imageCard.requestLayout();
            pageIndicator.requestLayout();
            imageCounterText.setVisibility(View.VISIBLE);
            imageCard.setVisibility(View.VISIBLE);
            if (imagePaths.size() <= 1) {
                imageCard.setVisibility(View.GONE);
                imageCounterText.setVisibility(View.GONE);
            }
        }
        else {
            String imageUrl = tour.getIndoorLocations().get(position).getImageUrl();
            if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
                return;
            }

            imageContainer.setVisibility(View.VISIBLE);
            String fileNameString = FileUtils2.buildFileName(tour.getIndoorLocations().get(position).getId(), imageUrl);
            String fName = (!tour.getNewDownloadMethod() ?
                    FileUtils2.getFileNameFromUrl(imageUrl) : fileNameString);
            String rootDir = FileUtils2.getDownloadDir(IndoorPlayerActivity.this, tour.getId());

            File pathFile = new File(rootDir, fName);
            if (!pathFile.exists()) {
                return;
            }

            Uri myUri = Uri.fromFile(pathFile);
            Glide.with(this)
                    .load(myUri)
                    .placeholder(2131231268)
                    .error(2131231268)
                    .into(locationImage);
        }
    }

    /**
     * Undo step for NORMAL entries; it needs currentIndex of at least 1. A duration entry just
     * before means going back two; a chapter entry just before means going back three and
     * recording that. Example: currentIndex 7 with entry 6 a chapter moves to 4 and pushes NORMAL
     * 4.
     */
    private void goToPreviousChapter()
    {
        replayPending = true;
        int pos = currentIndex;
        if (tour == null) {
            return;
        }

        SectionLabel location1 = tour.getIndoorLocations().get(pos - 1);
        if (location1.getIndoorLocationType() == RouteSortType.DURATION) {
            int durationPos = pos - 2;
            // The target must be above 0, so index 0 is never reached this way.
            if (durationPos > 0) {
                jumpToLocation(durationPos);
            }
        }

        if (location1.getIndoorLocationType() == RouteSortType.CHAPTER) {
            pos -= 3;
            if (pos > 0) {
                navStack.add(new TaggedItem(ScriptTagType.NORMAL, String.valueOf(pos)));
                jumpToLocation(pos);
            }
        }
    }

    /**
     * Positions before the highlighted chapter item, and the last entry and beyond, are skipped;
     * other positions go to showImageAtPosition.
     */
    private void showIndoorImageAtPosition(int position)
    {
        Timber.tag("test").d("showIndoorImageAtPosition");
        if (chapterAdapter == null || position < chapterAdapter.getHighlightPosition()) {
            return;
        }

        if (position >= (tour.getIndoorLocations().size() - 1)) {
            return;
        }

        showImageAtPosition(position);
    }

    /**
     * Gate for NEXT. It returns true only when the entry after currentIndex is a clip with a valid
     * URL that the tour may play. Otherwise it may show a purchase dialog, an end-of-tour toast or
     * an error dialog, or move locally over duration and chapter entries, and all those paths
     * return false.
     */
    private boolean canPlayLocation()
    {
        final SolleDorApp myApp = (SolleDorApp) getApplicationContext();
        final SessionState appState = myApp.getAppState();
        Tour monitoredRoute = appState.getMonitoredRoute();

        TourLocation currentLocation = appState.getCurrentLocation();
        if (currentLocation == null) {
            return false;
        }

        int position = currentIndex;
        String trackCount = String.format(getString(2131952317), monitoredRoute.getIndoorLocations().size());
        String localizedPrice = null;
        float price = 0.00F;
        try {
            localizedPrice = appState.getPriceLocalized(monitoredRoute.getPriceTier().getProductId());
            price = monitoredRoute.getPriceTier().getPrice();
        }
        catch (Exception e) {
            Timber.tag(TAG).e(e.getMessage(), e);
            localizedPrice = null;
            price = 0.00F;
        }

        if (localizedPrice == null || localizedPrice.isEmpty()) {
            localizedPrice = String.format("$%.2f", price);
        }

        String title = getString(2131951766);
        String requestBody = String.format(getString(2131951767), localizedPrice);

        // Together with the next check, any position past 1 on an undownloaded route opens the
        // purchase dialog.
        if (position > 1 && !monitoredRoute.isDownloaded() && !monitoredRoute.isPurchased() && !monitoredRoute.isFree()) {
            JSONObject props = new JSONObject();
            try {
                props.put("position", position);
                props.put("isDownloaded", monitoredRoute.isDownloaded());
                props.put("isPurchased", monitoredRoute.isPurchased());
                props.put("isFree", monitoredRoute.isFree());
            }
            catch (JSONException e) {
                Timber.tag(TAG).e(e, e.getMessage());
            }

            showPurchaseDialog();
            return false;
        }

        if (position > 1 && (monitoredRoute.isFree() || monitoredRoute.isPurchased()) && !monitoredRoute.isDownloaded()) {
            showPurchaseDialog();
            return false;
        }

        // No entry follows this one: with 10 entries, position 9 ends here.
        if (position >= (monitoredRoute.getIndoorLocations().size() - 1)) {
            Toast.makeText(
                    myApp.getCurrentActivity(),
                    getString(2131952306),
                    Toast.LENGTH_SHORT
            ).show();
            return false;
        }

        FragmentActivity activity = myApp.getCurrentActivity();
        SectionLabel label = tour.getIndoorLocations().get(position + 1);
        // A duration entry next is passed over: position 3 with entry 4 a duration entry opens
        // entry 5.
        if (label.getIndoorLocationType() == RouteSortType.DURATION) {
            position += 2;

            skipToLocation(position);
            return false;
        }

        // A chapter entry next opens its section header and records a NORMAL step for undo.
        if (label.getIndoorLocationType() == RouteSortType.CHAPTER) {
            navStack.add(new TaggedItem(ScriptTagType.NORMAL, String.valueOf((position + 1))));
            skipToLocation(position + 1);
            return false;
        }

        // Clip checks run in order: null, blank, the literal text marking a locked clip (dialog
        // 10011 with purchase text), then URL syntax. Dialogs with code -10000 match no case in
        // the dialog callbacks.
        String clipUrl = label.getClipUrl();
        if (clipUrl == null) {
            SolleDorUtils.showSimpleDialog(
                    activity,
                    null,
                    null,
                    getString(2131952308),
                    getString(2131951751),
                    null,
                    null,
                    -10000
            );

            return false;
        }

        if (clipUrl.trim().length() == 0) {
            SolleDorUtils.showSimpleDialog(
                    activity, null, null,
                    getString(2131952286),
                    getString(2131951751),
                    null,
                    null,
                    -10000
            );
            return false;
        }

        if (clipUrl.trim().equalsIgnoreCase("purchase route to access")) {
            SolleDorUtils.showSimpleDialog(
                    myApp.getCurrentActivity(),
                    null,
                    getString(2131952716),
                    trackCount,
                    title,
                    requestBody,
                    null,
                    10011
            );

            JSONObject props = new JSONObject();
            try {
                props.put("value", clipUrl);
                props.put("screen", getClass().getSimpleName());
                props.put("method", "CanPlay");
            }
            catch (JSONException e) {
                Timber.tag(TAG).e(e, e.getMessage());
            }

            Amplitude.getInstance().logEvent("Invalid clipUrl", props);
            return false;
        }

        if (!URLUtil.isValidUrl(clipUrl)) {
            SolleDorUtils.showSimpleDialog(
                    activity,
                    null,
                    null,
                    getString(2131952295),
                    getString(2131951751),
                    null,
                    null,
                    -10000
            );

            return false;
        }

        return true;
    }

    private void openPlaybackOptions()
    {
        Intent intent = PlaybackOptionsActivity.createIntent(this, "Player");
        startActivity(intent);
    }

    /**
     * Gate for PREVIOUS, mirroring canPlayLocation. Index 0 returns false. A duration entry just
     * before means a local move back two; a chapter entry means back three with a NORMAL undo
     * step. Both return false, and targets of 0 or less are not opened. Example: index 5 with
     * entry 4 a duration entry opens entry 3.
     */
    private boolean canGoPrevious()
    {
        int pos = currentIndex;
        if (pos <= 0) {
            return false;
        }

        SectionLabel location = tour.getIndoorLocations().get(pos - 1);
        if (location.getIndoorLocationType() == RouteSortType.DURATION) {
            pos -= 2;
            if (pos > 0) {
                skipToLocation(pos);
            }
            return false;
        }
        else {
            if (location.getIndoorLocationType() == RouteSortType.CHAPTER) {
                pos -= 3;
                if (pos > 0) {
                    navStack.add(new TaggedItem(ScriptTagType.NORMAL, String.valueOf(pos)));
                    skipToLocation(pos);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Turns on preview mode for the rest of this screen's life and shows the preview banner.
     */
    private void startPreview()
    {
        previewMode = true;
        String message = getString(2131952498);
        previewOverlay.setVisibility(View.VISIBLE);
        previewText.setText(message);

        JSONObject props = new JSONObject();
        try {
            props.put("Name", tour.getTitle());
        }
        catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent("Preview Started", props);
    }

    /**
     * Sets the track label from the entry's label value or a fallback string, and scrolls the
     * chapter list to the entry. Out-of-range indices return early, such as the next index that
     * the near-end callbacks pass while on the last entry.
     */
    private void updateLocationInfo(int index)
    {
        if (chapterAdapter == null || index >= tour.getIndoorLocations().size()) {
            return;
        }

        TourLocation location = tour.getIndoorLocations().get(index);
        chapterRecycler.scrollToPosition(index);

        if (!TextUtils.isEmpty(location.getIndoorTourLabelValue())) {
            trackLabel.setText(location.getIndoorTourLabelValue());
        }
        else {
            trackLabel.setText(getString(2131952117));
        }

        if (loadingSpinner == null) {
            loadingSpinner = new CircularProgressDrawable(this);
            loadingSpinner.setStrokeWidth(5F);
            loadingSpinner.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            loadingSpinner.setCenterRadius(30F);
            loadingSpinner.start();
        }
    }

    /**
     * Purchase dialog for this tour with price, image, wishlist state and description. It returns
     * when the activity is finishing, because network callbacks can call it late. Its main button
     * runs startPurchaseFlow whatever the label says; closing stops the services and finishes.
     */
    private void showPurchaseDialog()
    {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View alertDialogView = getLayoutInflater().inflate(2131558515, null);
        alertDialogBuilder.setView(alertDialogView);

        AppCompatTextView bottomText = alertDialogView.findViewById(2131361994);
        AppCompatTextView closeButton = alertDialogView.findViewById(2131361985);
        AppCompatTextView textView = alertDialogView.findViewById(2131363295);
        AppCompatTextView packageNameTextView = alertDialogView.findViewById(2131363376);
        AppCompatTextView priceTextView = alertDialogView.findViewById(2131363365);
        View shareView = alertDialogView.findViewById(2131363527);
        View wishListView = alertDialogView.findViewById(2131363538);
        AppCompatImageView sectionImageView = alertDialogView.findViewById(2131362519);
        AppCompatImageView bookmarkImageView = alertDialogView.findViewById(2131362541);
        AppCompatTextView bookmarkTextView = alertDialogView.findViewById(2131363433);
        packageNameTextView.setText(tour.getTitle());

        // Same price text rule as startPurchaseFlow: localized text, else the dollar-formatted
        // tier price, else $0.00.
        String localizedPrice = null;
        float price = 0.00F;
        try {
            localizedPrice = solleDorApp.getAppState().getPriceLocalized(tour.getPriceTier().getProductId());
            price = tour.getPriceTier().getPrice();
        }
        catch (Exception e) {
            Timber.tag(TAG).e(e.getMessage(), e);
            price = 0.00F;
            localizedPrice = null;
        }

        if (localizedPrice == null || localizedPrice.isEmpty()) {
            localizedPrice = String.format("$%.2f", price);
        }

        priceTextView.setText(localizedPrice);
        Glide.with(sectionImageView.getContext())
                .load(tour.getImageUrl())
                .apply(new RequestOptions().placeholder(2131231268)
                        .error(2131231268))
                .into(sectionImageView);

        if (tour.isWishListed()) {
            bookmarkTextView.setText(getString(2131952802));
            bookmarkImageView.setImageDrawable(ContextCompat.getDrawable(this, 2131231115));
        }
        else {
            bookmarkTextView.setText(getString(2131951682));
            bookmarkImageView.setImageDrawable(ContextCompat.getDrawable(this, 2131231116));
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String tourBy = getString(2131952512);
        SpannableString spannable = new SpannableString(tourBy);
        spannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, 2131100543)),
                0,
                tourBy.length(),
                0
        );
        // The title part is bold; the description, with the location count and the summary,
        // follows after a space.
        stringBuilder.append(tourBy, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append(" ");
        String description = String.format(getString(2131952513), tour.getIndoorLocations().size(), tour.getSummary());

        SpannableString spannable1 = new SpannableString(description);
        spannable1.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, 2131100543)),
                0,
                description.length(),
                0
        );
        stringBuilder.append(spannable1);
        textView.setText(stringBuilder, TextView.BufferType.SPANNABLE);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        if (tour.isPurchased()) {
            bottomText.setText(getString(2131952715));
        }
        else {
            bottomText.setText(getString(2131951770));
        }

        bottomText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
                startPurchaseFlow();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showShareDialog();
            }
        });

        // The wishlist toggle updates the tour and icons at once, posts RouteBookmark for other
        // subscribers and sends message 155 so the change reaches the server.
        wishListView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (tour.isWishListed()) {
                    tour.setWishListed(false);
                    bookmarkImageView.setImageDrawable(ContextCompat.getDrawable(IndoorPlayerActivity.this, 2131231116));
                    bookmarkTextView.setText(getString(2131951682));
                }
                else {
                    tour.setWishListed(IndoorPlayerActivity.this, true, tour);
                    bookmarkImageView.setImageDrawable(ContextCompat.getDrawable(IndoorPlayerActivity.this, 2131231115));
                    bookmarkTextView.setText(getString(2131952802));
                }

                ApiClient.eventBus.post(new RouteBookmark(tour.getId(), tour.isWishListed()));

                Bundle bundle = new Bundle();
                bundle.putString("route_id", tour.getId());
                dispatchMessage(155, bundle);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();
                stopServices();
                finish();
            }
        });
    }

    /**
     * Chooses augmentedKind and the AR icon for the current entry. A 360 video gives 1; a
     * recognised object type then overrides it: place_object 2, texture 3, augmented_face 4. A
     * non-empty type that is neither recognised nor no_detected keeps the earlier kind but still
     * switches the icon. The badge shows for any kind above 0.
     */
    private void updateControlsForLocation()
    {
        if (tour == null ||
                tour.getIndoorLocations() == null ||
                tour.getIndoorLocations().size() <= currentIndex) {
            return;
        }

        boolean has360kind = tour.getIndoorLocations().get(currentIndex).isHas360Video();
        String objectType = tour.getIndoorLocations().get(currentIndex).getAnimationObjectType();
        augmentedKind = 0;
        if (has360kind) {
            arButton.setImageDrawable(getResources().getDrawable(2131230972));
            augmentedKind = 1;
        }
        if (!TextUtils.isEmpty(objectType) && !objectType.equalsIgnoreCase("no_detected")) {
            if (objectType.equalsIgnoreCase("place_object")) {
                augmentedKind = 2;
            }
            else if (objectType.equalsIgnoreCase("augmented_face")) {
                augmentedKind = 4;
            }
            else if (objectType.equalsIgnoreCase("texture")) {
                augmentedKind = 3;
            }

            arButton.setImageDrawable(getResources().getDrawable(2131230990));
        }

        if (augmentedKind > 0) {
            arBadge.setVisibility(View.VISIBLE);
        }
        else {
            arBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the preview clip ends; with no current location it just closes. An unpaid,
     * non-free route is fetched again: if the server now reports it purchased, the session's
     * download, current and monitored routes take the fresh copy; otherwise, or on failure, the
     * purchase dialog shows. Free or purchased but undownloaded routes get the dialog directly.
     */
    private void completePreview()
    {
        Amplitude.getInstance().logEvent("Complete Preview");
        SolleDorApp myApp = (SolleDorApp) getApplicationContext();
        SessionState appState = myApp.getAppState();
        final Tour monitoredRoute = appState.getMonitoredRoute();
        final Tour currentRoute = appState.getCurrentRoute();

        if (appState.getCurrentLocation() == null) {
            finish();
            return;
        }

        if (!currentRoute.isDownloaded() && !currentRoute.isPurchased() && !currentRoute.isFree()) {
            String token = AppPrefs.getToken();
            Call<Tour> call = ApiClient.api.getRouteDetail(monitoredRoute.getId(), token);
            call.enqueue(new Callback<Tour>()
            {
                @Override
                public void onResponse(Call<Tour> call, Response<Tour> response)
                {
                    if (response.body() != null) {
                        if (response.body().isPurchased()) {
                            session.setDownloadRoute(response.body());
                            session.setCurrentRoute(response.body());
                            session.setMonitoredRoute(response.body());
                        }
                        else {
                            try {
                                showPurchaseDialog();
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Tour> call, Throwable throwable)
                {
                    try {
                        showPurchaseDialog();
                    }
                    catch (Exception e) {
                    }
                }
            });

            // Track this behavior in amplitude
            Amplitude.getInstance().logEvent("Purchase Dialogue: Preview Complete");
        }
        else {
            if ((currentRoute.isFree() || currentRoute.isPurchased()) && !currentRoute.isDownloaded()) {
                showPurchaseDialog();
            }
        }
    }

    /**
     * Only stored in the session; nothing in this method starts playback.
     */
    private void selectNextIndex(int position)
    {
        session.setNextPlayIndex(position);
        session.setUserManualSelectLocation(true);
    }

    /**
     * Exit path in preview: with no current location the screen closes; an undownloaded route
     * shows the purchase dialog and the screen stays open.
     */
    private void handleExitPreview()
    {
        SolleDorApp myApp = (SolleDorApp) getApplicationContext();
        SessionState appState = myApp.getAppState();
        Tour currentRoute = appState.getCurrentRoute();

        if (appState.getCurrentLocation() == null) {
            finish();
            return;
        }

        if (!currentRoute.isDownloaded() && !currentRoute.isPurchased() && !currentRoute.isFree()) {
            showPurchaseDialog();

            // Track this behavior in amplitude
            Amplitude.getInstance().logEvent("Preview Closed: Purchase Dialogue");
        }
        else {
            if ((currentRoute.isFree() || currentRoute.isPurchased()) && !currentRoute.isDownloaded()) {
                showPurchaseDialog();
            }
        }
    }

    /**
     * Sends SPEED with mediaSpeed on the shared intent.
     */
    private void setPlaybackSpeed(float speed)
    {
        serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SPEED");
        serviceIntent.putExtra("mediaSpeed", speed);
        startService(serviceIntent);
    }

    /**
     * Fills the script panel for position; the directions row is hidden when the entry has none.
     */
    private void updateLocationTexts(int position)
    {
        if (position >= tour.getIndoorLocations().size()) {
            return;
        }

        TourLocation location = tour.getIndoorLocations().get(position);
        scriptTitleText.setText(location.getTitle());
        if (TextUtils.isEmpty(location.getDirections())) {
            directionsView.setVisibility(View.GONE);
        }
        else {
            scriptDirectionsText.setText(location.getDirections());
            directionsView.setVisibility(View.VISIBLE);
        }
        scriptDescriptionText.setText(location.getDescription());
    }

    /**
     * Fills the section header and thumbnails, then sets the undo and next-chapter buttons by
     * counting chapter entries of other sections before and after currentIndex. Example: chapters
     * at 0 (A), 5 (B) and 9 (C) with currentIndex 5 in B give one before and one after, so both
     * buttons show. An unknown id returns without changes.
     */
    private void showSectionDetails(String sectionId)
    {
        Section2 section = findSectionById(sectionId);
        if (section == null) {
            return;
        }

        sectionNameText.setText(section.getName());
        sectionDescriptionText.setText(section.getDescription());
        sectionDirectionsText.setText(section.getDirections());

        // The old list, which the adapter was given, is cleared before the field points at the new
        // one.
        sectionLocations.clear();
        sectionLocations = filterLocationsBySection(sectionId);
        sectionLocationsCountText.setText(String.format("%s (%d)",
                getString(2131952152),
                sectionLocations.size()
        ));

        thumbnailAdapter.setItems(sectionLocations);

        int countBefore = 0;
        int countAfter = 0;
        // count chapters of other sections before and after the current index
        for (int i = 0; i < indoorLocations.size(); i++) {
            SectionLabel location = indoorLocations.get(i);
            if (i >= currentIndex) {
                if (RouteSortType.CHAPTER == location.getIndoorLocationType() &&
                        !location.getSectionId().equals(section.getId())) {
                    countAfter++;
                }
            }
            else {
                if (RouteSortType.CHAPTER == location.getIndoorLocationType() &&
                        !location.getSectionId().equals(section.getId())) {
                    countBefore++;
                }
            }
        }

        // Undo shows when another section's chapter lies before or the history is not empty.
        if (countBefore == 0) {
            if (navStack.isEmpty()) {
                undoButton.setVisibility(View.GONE);
            }
            else {
                undoButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            undoButton.setVisibility(View.VISIBLE);
        }

        if (countAfter > 0) {
            nextChapterButton.setVisibility(View.VISIBLE);
        }
        else {
            nextChapterButton.setVisibility(View.GONE);
        }

        sectionHeaderPanel.setVisibility(View.VISIBLE);
        updateSectionLabel(section);
    }

    /**
     * Credits apply only to routes that are neither purchased nor free, and only with a positive
     * balance.
     */
    private boolean canUseSwfCredits()
    {
        SessionState app = session;
        Tour activeTour = app.getCurrentRoute();
        return !activeTour.isPurchased() && !activeTour.isFree() && app.getSwfCredits() > 0;
    }

    /**
     * The colour code is stored without '#', so "FF8800" becomes "#FF8800". A malformed code makes
     * parseColor throw. An empty code restores the layout's colour. INVISIBLE keeps the card's space
     * in the layout.
     */
    private void updateSectionLabel(Section2 section)
    {
        if (section == null) {
            return;
        }

        String labelValue = section.getLabelText();
        String color = section.getLabelColourCode();
        if (!TextUtils.isEmpty(labelValue)) {
            // The section duration, formatted by formatMinutesOrSeconds, is appended after a colon
            // and a space.
            String finalValue = labelValue + ": " + SolleDorUtils.formatMinutesOrSeconds(section.getDuration());
            labelText.setText(finalValue);
            labelCard.setVisibility(View.VISIBLE);
        }
        else {
            labelCard.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(color)) {
            int colorInt = Color.parseColor("#" + color);
            labelText.setTextColor(colorInt);
        } else {
            labelText.setTextColor(labelDefaultColors);
        }
    }

    /**
     * Stores the direction and runs skipTrack once a tour is loaded.
     */
    private void skipTrackFromUi(boolean forward)
    {
        skipForward = forward;
        if (tour == null) {
            return;
        }

        skipTrack();
    }

    private void showSectionMenu()
    {
        sectionMenuPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Leaving the player: an abandoned preview is logged while currentIndex is below 2, the
     * activity log is sent and the event bus stops delivering here. Non-sequential tours wait 500
     * ms, then stop the services (no-play-end tours) or pause and leave them running, close, stop
     * music and set the rating flag if unset. Other tours stop services and close at once.
     */
    private void exitPlayer()
    {
        if (previewMode && currentIndex < 2) {
            Amplitude.getInstance().logEvent("Abandon Preview");
        }

        // send log.
        sendActivityLog();

        // getInstance is called before eventBus is used, as in onCreate and onDestroy.
        ApiClient.getInstance(this);
        ApiClient.eventBus.unregister(this);

        if (tour.isNonSequentialTriggering()) {
            idleHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (tour.isNoPlayEndTour()) {
                        stopServices();
                    }
                    else {
                        SolleDorUtils.setImageResourceSafe(primaryPlayButton, 2131231291);
                        SolleDorUtils.setImageResourceSafe(secondaryPlayButton, 2131231291);
                        serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE");
                        primaryPlayButton.setTag(2131363192, 2);
                        startService(serviceIntent);
                    }
                    finish();
                    if (musicServiceIntent != null) {
                        stopService(musicServiceIntent);
                    }

                    if (!previewMode && !AppPrefs.isNeedShowRatingDialogEndTour()) {
                        AppPrefs.setNeedShowRatingDialogEndTour(true);
                    }
                }
            }, finishDelayMs);
        }
        else {
            stopServices();
            finish();
        }
    }

    /**
     * Plays index from the start: a fresh SELECT Intent with reloadPlayer true, plus the same
     * request to the background music service when the tour has music. Callers set currentIndex;
     * only pendingIndex is set here.
     */
    private void startPlaybackAtIndex(int index)
    {
        pendingIndex = index;
        // begin the play service for the new location
        Intent overlayServiceIntent = new Intent(this, IndoorOverlayMusicPlayerService.class);
        overlayServiceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SELECT");
        overlayServiceIntent.putExtra("reloadPlayer", true);
        overlayServiceIntent.putExtra("index", index);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // start foreground service
            startForegroundService(overlayServiceIntent);
        }
        else {
            startService(overlayServiceIntent);
        }

        if (tour != null && tour.getMusics() != null && tour.getMusics().size() > 0) {
            // This local Intent shadows the serviceIntent field, which is left unchanged.
            Intent serviceIntent = new Intent(this, AppOverlayMusicBackgoundPlayerSerive.class);
            serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SELECT");
            serviceIntent.putExtra("reloadPlayer", true);
            serviceIntent.putExtra("index", index);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // start foreground service
                startForegroundService(serviceIntent);
            }
            else {
                startService(serviceIntent);
            }
        }

        hideSectionPanels();
    }

    /**
     * Unlock tap. With countdownValue at 0, the pocket layout, controls and counter are hidden,
     * the pocket preference is cleared and broadcast, and the idle timer restarts; the value goes
     * to -1 and the final increment brings it back to 0. With any other value the counter shows
     * its negation, so -3 shows 3, before the increment.
     */
    private void onUnlockTap()
    {
        if (countdownValue == 0) {
            countdownValue = -1;
            // de-activate pocket mode
            pocketModeLayout.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.INVISIBLE);
            countdownButton.setVisibility(View.GONE);

            AppPrefs.setDownloadPocketMode(false);

            // post broadcast to sync with other screen
            Intent intent2 = new Intent("me.solledor.android.service.task.action.BROADCAST_POCKET_MODE_STATE");
            intent2.putExtra("pocket_mode", false);
            ApiClient.eventBus.post(intent2);

            idleHandler.removeMessages(1000);
            idleHandler.sendEmptyMessageDelayed(1000, 120000L);
        }
        else {
            countdownButton.setVisibility(View.VISIBLE);
            String counter = String.valueOf(0 - countdownValue);
            countdownButton.setText(counter);
        }

        countdownValue++;
    }

    /**
     * Local navigation to index. After logging the skip, indices above 2 go through the preview
     * rules; for an unpaid, non-free route an asynchronous refetch starts while this call carries
     * on. A chapter entry opens its section header without playing, a duration entry moves on to
     * the next index, and a clip entry plays once its URL passes the checks; failed checks show a
     * toast.
     */
    private void skipToLocation(int index)
    {
        // Remembered so dialog 10012 can play this index later.
        lastSkipIndex = index;
        JSONObject props = new JSONObject();
        try {
            props.put("Name", tour.getTitle());
            props.put("City", tour.getCity().getName());
            props.put("Type", "List");
            props.put("Current Location", session.getCurrentPlayingIndex() + 1);
        }
        catch (JSONException e) {
            Timber.tag(TAG).e(e, e.getMessage());
        }
        Amplitude.getInstance().logEvent("Skip Manually", props);

        final SolleDorApp myApp = (SolleDorApp) getApplicationContext();
        final SessionState appState = myApp.getAppState();
        // This local tour shadows the field and comes from the session's current route.
        final Tour tour = appState.getCurrentRoute();
        if (index >= tour.getIndoorLocations().size()) {
            return;
        }

        SectionLabel label = tour.getIndoorLocations().get(index);
        // Indices 0 to 2 skip this gate; beyond them, unpaid routes wait for the server check and
        // undownloaded free or purchased routes get the dialog.
        if (index > 2) {
            if (!tour.isDownloaded() && !tour.isPurchased() && !tour.isFree()) {
                String token = AppPrefs.getToken();
                Call<Tour> call = ApiClient.api.getRouteDetail(tour.getId(), token);
                call.enqueue(new Callback<Tour>()
                {
                    @Override
                    public void onResponse(Call<Tour> call, Response<Tour> response)
                    {
                        if (isFinishing()) {
                            return;
                        }

                        if (response.body() != null) {
                            if (response.body().isPurchased()) {
                                // A route now reported as purchased goes into all three session
                                // slots before the download manager opens.
                                session.setDownloadRoute(response.body());
                                session.setCurrentRoute(response.body());
                                session.setMonitoredRoute(response.body());
                                openDownloadManager();
                            }
                            else {
                                showPurchaseDialog();
                                Amplitude.getInstance().logEvent("Purchase Dialogue: Preview Skipped");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Tour> call, Throwable throwable)
                    {
                        if (isFinishing()) {
                            return;
                        }

                        showPurchaseDialog();

                        // Track this behavior in amplitude
                        Amplitude.getInstance().logEvent("Purchase Dialogue: Preview Skipped");
                    }
                });
            }
            else if ((tour.isFree() || tour.isPurchased()) && !tour.isDownloaded()) {
                showPurchaseDialog();
                return;
            }
        }

        if (RouteSortType.CHAPTER == label.getIndoorLocationType()) {
            // currentIndex is set before showSectionDetails, which counts chapters before and
            // after it.
            currentIndex = index;
            chapterAdapter.setHighlightPosition(index);
            session.setCurrentLocation(label);
            showSectionDetails(label.getSectionId());
            showCurrentImage();
        }
        else if (RouteSortType.DURATION == label.getIndoorLocationType()) {
            currentIndex = index;
            session.setCurrentLocation(label);
            // The recursion ends at the bounds check when a duration entry is the last one.
            skipToLocation(currentIndex + 1);
        }
        else {
            String clipUrl = label.getClipUrl();
            if (clipUrl == null) {
                Toast.makeText(this,
                        "Null clip url!!!",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (clipUrl.trim().length() == 0) {
                Toast.makeText(this,
                        getString(2131952286),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (clipUrl.trim().equalsIgnoreCase("purchase route to access")) {
                Toast.makeText(
                        this,
                        getString(2131952312),
                        Toast.LENGTH_SHORT
                ).show();
            }
            else {
                if (!URLUtil.isValidUrl(clipUrl)) {
                    Toast.makeText(
                            this,
                            getString(2131952295),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                else {
                    // currentIndex is set before playback starts, so the later service reports and
                    // pendingIndex agree with it.
                    currentIndex = index;
                    startPlaybackAtIndex(index);
                }
            }
        }
    }

    /**
     * Request Intent for AppService carrying this screen's hashCode as owner, so
     * isMessageForThisScreen can match the reply.
     */
    protected Intent buildRequestIntent(int requestMessage)
    {
        Intent intent = new Intent(this, AppService.class);
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", requestMessage);
        return intent;
    }

    /**
     * The message is handled at once in this screen; it does not go through the event bus.
     */
    public void dispatchMessage(int requestMessage, Object data)
    {
        Message2 message = new Message2();
        message.code = requestMessage;
        message.data = data;

        handleMessage(message);
    }

    /**
     * Share choices in order: Facebook link share, Twitter, email, copy link. The first is
     * preselected and the positive button reads the checked row. Offline, dialog 10005 shows
     * instead.
     */
    public void showShareDialog()
    {
        if (isFinishing()) {
            return;
        }

        if (SolleDorUtils.isNetworkConnected(this)) {
            new android.app.AlertDialog.Builder(this)
                    .setSingleChoiceItems(
                            new String[]{
                                    getString(2131952610),
                                    getString(2131952611),
                                    getString(2131952608),
                                    getString(2131952601)
                            },
                            0,
                            null
                    )
                    .setPositiveButton(getString(2131951751),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    int selectedPosition = ((android.app.AlertDialog) dialog).getListView().getCheckedItemPosition();
                                    Tour tour = session.getCurrentRoute();

                                    switch (selectedPosition)
                                    {
                                        case 0:
                                            ShareLinkContent content = new ShareLinkContent.Builder()
                                                    .setContentUrl(Uri.parse(SolleDorUtils.getRouteShareUrl(tour)))
                                                    .build();

                                            ShareDialog shareDialog = new ShareDialog(IndoorPlayerActivity.this);
                                            // The Facebook dialog opens only when the library
                                            // reports it can; the event is logged either way.
                                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                                shareDialog.show(content);
                                            }
                                            logShareEvent("Facebook");
                                            break;

                                        case 1:
                                            SolleDorUtils.shareRouteOnTwitter(IndoorPlayerActivity.this, tour);
                                            logShareEvent("Twitter");
                                            break;

                                        case 2:
                                            SolleDorUtils.shareRouteByEmail(IndoorPlayerActivity.this, tour);
                                            logShareEvent("Email");
                                            break;

                                        case 3:
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            String linkText = SolleDorUtils.getRouteShareUrl(tour);
                                            ClipData clip = ClipData.newPlainText(getString(2131951694), linkText);
                                            clipboard.setPrimaryClip(clip);
                                            logShareEvent("Copy link");
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                    )
                    .show();
        }
        else {
            SolleDorUtils.showSimpleDialog(
                    this,
                    null,
                    null,
                    getString(2131952309),
                    getString(2131951751),
                    null,
                    null,
                    10005
            );
        }
    }

    /**
     * Message codes: 116 sends a rating to AppService, 201 is a success reply, 301 an error reply,
     * 155 sends a bookmark update. Replies are applied only when this screen made the request, but
     * the loading overlay is hidden for any reply.
     */
    @Subscribe
    public void handleMessage(Message2 message)
    {
        Timber.tag(TAG).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));

        switch (message.code)
        {
            // Shows the loading overlay and sends the rating; message.data must be a Bundle
            // holding id, score and dimension.
            case 116:
                if (loadingOverlay.getVisibility() == View.GONE) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.VISIBLE);
                }

                Intent intent = buildRequestIntent(message.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_RATING");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras((Bundle) message.data);

                startService(intent);
                break;

            case 201:
                if (isMessageForThisScreen(message) && message.requestMessage == 116) {
                    BaseResponse response = (BaseResponse) message.data;
                    Timber.tag(TAG).i(response.getSuccessMessage());

                    String echoMessage = response.getResultMessage();
                    if (echoMessage == null || echoMessage.length() == 0) {
                        echoMessage = response.getSuccessMessage();
                    }

                    // Folds the new score into the average. Example: average 4.0 over 10 ratings
                    // plus a 5 gives 45 over 11, about 4.09; canRate is then set to 0.
                    float average = session.getCurrentRoute().getRatingAverage();
                    int count = session.getCurrentRoute().getTotalNumberOfRatings();
                    float mySum = average * count + lastRating;
                    count++;

                    session.getCurrentRoute().setRatingAverage(mySum / count);
                    session.getCurrentRoute().setTotalNumberOfRatings(count);
                    session.getCurrentRoute().setCanRate(0);

                    Intent intent2 = new Intent("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AFTER_RATING");
                    ApiClient.eventBus.post(intent2);

                    TourRepository.updateRouteRatings(tour);
                    SolleDorUtils.showSimpleDialogCancelable(
                            this,
                            null,
                            null,
                            echoMessage,
                            getString(2131951751),
                            null,
                            null,
                            10014,
                            false
                    );
                }

                if (loadingOverlay.getVisibility() == View.VISIBLE) {
                    loadingOverlay.setVisibility(View.GONE);
                    loadingContainer.setVisibility(View.GONE);
                }
                break;

            case 301:
                if (isMessageForThisScreen(message)) {
                    ErrorResponse errorResponse = (ErrorResponse) message.data;
                    String errorMessage = errorResponse.getErrorMessage();
                    Timber.tag(TAG).e(errorMessage);

                    SolleDorUtils.showSimpleDialogCancelable(
                            this,
                            null,
                            null,
                            errorMessage,
                            getString(2131951751),
                            null,
                            null,
                            10014,
                            false
                    );
                }

                if (loadingOverlay.getVisibility() == View.VISIBLE) {
                    loadingOverlay.setVisibility(View.GONE);
                    loadingContainer.setVisibility(View.GONE);
                }
                break;

            case 155:
                // message.data must be a Bundle carrying route_id.
                Bundle bookmarkData = (Bundle) message.data;
                Intent adIntent = buildRequestIntent(message.code);
                adIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS");
                adIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                adIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                adIntent.putExtras(bookmarkData);

                startService(adIntent);
                break;

            default:
                break;
        }
    }

    /**
     * Result of the rating screen, request 10002. Result 20002 carries a rating: 0 exits, an
     * offline rating is queued and applied locally before exit, and an online one goes to the
     * server through message 116, with the player staying open for the reply. Result 0 exits too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Timber.tag(TAG).d("[onActivityResult] CALLED: requestCode %d | resultCode %d", requestCode, resultCode);
        if (requestCode != 10002) {
            return;
        }

        if (resultCode == 20002) {
            lastRating = data.getIntExtra("rating", 0);
            if (lastRating == 0) {
                exitPlayer();
                return;
            }

            if (!SolleDorUtils.isInternetAvailable(this)) {
                // keep the rating locally until it can be sent
                String pendingRatings = AppPrefs.getRouteRating();
                // The queue holds id:score entries joined by semicolons, so an empty value becomes
                // t1:4 and the next rating makes it t1:4;t2:5.
                AppPrefs.setRouteRating("".equals(pendingRatings)
                        ? tour.getId() + ":" + lastRating
                        : pendingRatings + ";" + tour.getId() + ":" + lastRating);

                float average = tour.getRatingAverage();
                int count = tour.getTotalNumberOfRatings();
                float mySum = average * count + lastRating;
                count++;
                tour.setRatingAverage(mySum / count);
                tour.setTotalNumberOfRatings(count);

                Intent intent = new Intent("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AFTER_RATING");
                ApiClient.eventBus.post(intent);
                tour.setCanRate(0);
                TourRepository.updateRouteRatings(tour);
                exitPlayer();
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("id", session.getCurrentRoute().getId());
            bundle.putString("score", String.valueOf(lastRating));
            bundle.putString("dimension", "rating");
            dispatchMessage(116, bundle);

            JSONObject props = new JSONObject();
            try {
                props.put("Name", tour.getTitle());
                props.put("Rating value", lastRating);
            }
            catch (JSONException e) {
            }
            Amplitude.getInstance().logEvent("Give rating", props);
        }
        else if (resultCode == 0) {
            exitPlayer();
        }
    }

    /**
     * Back is ignored in pocket mode; otherwise it asks before leaving.
     */
    @Override
    public void onBackPressed()
    {
        if (AppPrefs.isPocketMode()) {
            return;
        }

        showExitConfirmation();
    }

    @Override
    public void onClick(View v)
    {
        // Views usable in pocket mode (pocketModeLayout, secondaryPlayButton, unlockButton,
        // countdownButton) pass this block. Any other click is dropped in pocket mode and
        // otherwise restarts the two-minute idle timer.
        if (v.getId() != 2131362889 &&
                v.getId() != 2131362879 &&
                v.getId() != 2131362692 &&
                v.getId() != 2131362694) {
            if (AppPrefs.isPocketMode()) {
                return;
            }

            idleHandler.removeMessages(1000);
            idleHandler.sendEmptyMessageDelayed(1000, 120000L);
        }

        switch (v.getId())
        {
            case 2131361924: {
                Amplitude.getInstance().logEvent("Use AR View");
                Intent intent = new Intent(this, AugmentedRealityActivity.class);
                startActivity(intent);
                break;
            }

            case 2131362027: {
                // Request code 13 matches onRequestPermissionsResult, which opens the camera once
                // permission is granted.
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 13);
                    return;
                }

                // Prefers the launch Intent of the app that handles image capture and falls back
                // to the capture Intent itself.
                PackageManager packageManager = getPackageManager();
                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                Intent launchIntent = packageManager.getLaunchIntentForPackage(
                        cameraIntent.resolveActivity(packageManager).getPackageName());
                if (launchIntent != null) {
                    startActivity(launchIntent);
                    break;
                }
                startActivity(cameraIntent);
                break;
            }

            case 2131362057:
                previewText.setVisibility(View.GONE);
                break;

            case 2131362062: {
                JSONObject props3 = new JSONObject();
                try {
                    props3.put("Current Location", currentIndex);
                    props3.put("Total Locations", tour.getIndoorLocations().size());
                    props3.put("Type", "PLayer Bar");
                }
                catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
                Amplitude.getInstance().logEvent("End Tour", props3);
                showExitConfirmation();
                break;
            }

            // The expand button refreshes the current images and then hides the image area.
            case 2131362398:
                showCurrentImage();
                setExpandPhotoVisible(false);
                break;

            case 2131362404:
                openArExperience();
                break;

            case 2131362512:
            case 2131363505:
                hintPanel.setVisibility(View.GONE);
                break;

            // Unlock and counter buttons show the controls, clear and broadcast pocket mode,
            // restart the timer and then run onUnlockTap.
            case 2131362692:
            case 2131362694: {
                if (controlsLayout.getVisibility() != View.VISIBLE) {
                    controlsLayout.setVisibility(View.VISIBLE);
                }

                AppPrefs.setDownloadPocketMode(false);
                Intent intent2 = new Intent("me.solledor.android.service.task.action.BROADCAST_POCKET_MODE_STATE");
                intent2.putExtra("pocket_mode", false);
                ApiClient.eventBus.post(intent2);

                idleHandler.removeMessages(1000);
                idleHandler.sendEmptyMessageDelayed(1000, 120000L);
                onUnlockTap();
                break;
            }

            case 2131362879:
            case 2131362890:
                togglePlayback();
                break;

            case 2131362880: {
                JSONObject props21 = new JSONObject();
                try {
                    props21.put("Name", tour.getTitle());
                    props21.put("City", tour.getCity().getName());
                    props21.put("Type", "Previous");
                    props21.put("Current Location", session.getCurrentPlayingIndex() + 1);
                }
                catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
                Amplitude.getInstance().logEvent("Skip Manually", props21);
                skipTrackFromUi(false);
                break;
            }

            case 2131362883: {
                JSONObject props22 = new JSONObject();
                try {
                    props22.put("Name", tour.getTitle());
                    props22.put("City", tour.getCity().getName());
                    props22.put("Type", "Next");
                    props22.put("Current Location", session.getCurrentPlayingIndex() + 1);
                }
                catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
                Amplitude.getInstance().logEvent("Skip Manually", props22);
                skipTrackFromUi(true);
                break;
            }

            // A tap on the pocket overlay only reveals the controls; pocket mode stays on.
            case 2131362889:
                if (controlsLayout.getVisibility() != View.VISIBLE) {
                    controlsLayout.setVisibility(View.VISIBLE);
                }
                break;

            // Jumps 15000 ms back, clamped at 0: 40000 gives 25000, 10000 gives 0.
            case 2131362892: {
                Amplitude.getInstance().logEvent("Shuffle 15s back");
                int rewindPosition = playbackPosition - 15000;
                if (rewindPosition <= 0) {
                    rewindPosition = 0;
                }
                playbackPosition = rewindPosition;
                elapsedText.setText(SolleDorUtils.formatDurationMs(rewindPosition, false));
                remainingText.setText(SolleDorUtils.formatDurationMs((mediaDuration - playbackPosition), true));

                seekBar.setProgress(playbackPosition);
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SEEK");
                serviceIntent.putExtra("mediaPosition", playbackPosition);
                startService(serviceIntent);
                break;
            }

            case 2131362893: {
                Amplitude.getInstance().logEvent("Shuffle 15s forward");
                // Jumps 15000 ms forward, clamped to the clip length: 80000 in a 90000 clip gives
                // 90000.
                int forwardPosition = playbackPosition + 15000;
                if (forwardPosition <= 0) {
                    forwardPosition = 0;
                }

                if (forwardPosition >= mediaDuration) {
                    forwardPosition = mediaDuration;
                }
                playbackPosition = forwardPosition;
                elapsedText.setText(SolleDorUtils.formatDurationMs(forwardPosition, false));
                remainingText.setText(SolleDorUtils.formatDurationMs((mediaDuration - playbackPosition), true));

                seekBar.setProgress(playbackPosition);
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SEEK");
                serviceIntent.putExtra("mediaPosition", playbackPosition);
                startService(serviceIntent);
                break;
            }

            case 2131362894:
                toggleScript();
                break;

            case 2131363360:
                openPlaybackOptions();
                hintPanel.setVisibility(View.GONE);
                break;

            case 2131363506:
                showExitConfirmation();
                hintPanel.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Order matters here: the title feature is requested before content is set, tour comes from
     * the session before initViews reads it, and startPlaybackServices creates serviceIntent
     * before it is reused below. Without params the screen closes; a location mode other than high
     * accuracy shows dialog 10013 and returns before any service starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        AppPrefs.setPlayerOpened(true);
        ApiClient.getInstance(this);
        ApiClient.eventBus.register(this);

        setContentView(2131558445);
        solleDorApp = (SolleDorApp) getApplicationContext();
        session = solleDorApp.getAppState();
        tour = session.getCurrentRoute();
        // The monitored route is set to the same tour; gates such as canPlayLocation and
        // updateUpNext read it.
        session.setMonitoredRoute(tour);
        tour.getSectionLocations();

        initViews();

        // Shows the label matching the stored speed; an unmatched value leaves the layout's text.
        for (int i = 0; i < speedValues.length; i++) {
            if (speedValues[i] == AppPrefs.getPlayerSpeed().floatValue()) {
                speedText.setText(String.format("%s", speedLabels[i]));
                break;
            }
        }

        // Each start leaves pocket mode and begins the idle countdown.
        AppPrefs.setDownloadPocketMode(false);
        idleHandler.removeMessages(1000);
        idleHandler.sendEmptyMessageDelayed(1000, 120000L);

        // A recreated player reads its params back from the saved state here, since
        // onRestoreInstanceState runs only after onStart.
        if (savedInstanceState == null) {
            params = getIntent().getExtras();
        } else {
            params = savedInstanceState.getBundle("PARAMS_KEY");
        }

        if (params == null) {
            finish();
            return;
        }

        scriptHeaderView = findViewById(2131362887);
        chapterRecycler = findViewById(2131362960);
        routeNameRecycler = findViewById(2131362961);
        scriptScroll = findViewById(2131362362);
        directionsPanel = findViewById(2131362428);
        ImageView directionCloseButton = findViewById(2131362412);
        nextPreviewButton = findViewById(2131361968);
        skipButton = findViewById(2131362347);
        trackLabel = findViewById(2131363334);
        View sectionSkip = findViewById(2131361967);
        dismissPanel = findViewById(2131362429);
        directionsLabel = findViewById(2131362172);
        ImageView closeButton = findViewById(2131362546);
        directionsHintPanel = findViewById(2131362646);
        controlsPanel = findViewById(2131362886);

        locationProgressBar = findViewById(2131363024);
        locationProgressBar.setVisibility(View.VISIBLE);

        // A tap on the controls panel replays the current index once after an undo step; otherwise
        // it opens the next entry.
        controlsPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                releasePlayers();

                if (replayPending) {
                    skipToLocation(currentIndex);
                    replayPending = false;
                }
                else {
                    skipToLocation(currentIndex + 1);
                }
            }
        });

        // Previews the next entry's image and highlight without playing; currentIndex advances, so
        // repeated taps walk further ahead.
        nextPreviewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                releasePlayers();

                if (currentIndex + 1 >= tour.getIndoorLocations().size()) {
                    return;
                }

                currentIndex++;
                showImageAtPosition(currentIndex);
                chapterAdapter.setSelectedPosition(currentIndex + 1);
                controlsPanel.setVisibility(View.VISIBLE);
                chapterRecycler.scrollToPosition(currentIndex + 1);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                releasePlayers();
                skipToLocation(currentIndex + 1);
            }
        });
        sectionSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showSectionMenu();
            }
        });
        directionCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismissPanel.setVisibility(View.GONE);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                directionsHintPanel.setVisibility(View.INVISIBLE);
            }
        });

        loadIndoorLocations();
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        chapterRecycler.setLayoutManager(horizontalLayoutManager);
        // The chapter adapter shares indoorLocations with the tour, so its positions match
        // currentIndex.
        chapterAdapter = new ChapterListAdapter(this, indoorLocations, tour.getId(), chapterClickListener);
        chapterRecycler.setAdapter(chapterAdapter);
        chapterRecycler.setNestedScrollingEnabled(true);
        chapterRecycler.setHasFixedSize(true);
        scriptHeaderView.setVisibility(View.VISIBLE);
        chapterRecycler.setVisibility(View.VISIBLE);
        expandButton.setVisibility(View.GONE);

        LinearLayoutManager horizontalLayoutManager2 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        routeNameRecycler.setLayoutManager(horizontalLayoutManager2);
        routeNameAdapter = new RouteNameAdapter(this, Arrays.asList(tour.getSections()));
        routeNameRecycler.setAdapter(routeNameAdapter);
        // link panning of the two recyclers
        chapterRecycler.addOnScrollListener(new MirrorScrollListener(routeNameRecycler));

        // Dialog 10013: its positive button opens location settings and closes the player, its
        // negative button just closes it.
        int locationMode = SolleDorUtils.getLocationMode(this);
        if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            String message = getString(2131952328);
            String okString = getString(2131951765);
            String cancelString = getString(2131951733);

            SolleDorUtils.showSimpleDialogCancelable(
                    this,
                    null,
                    null,
                    message,
                    okString,
                    cancelString,
                    null,
                    10013,
                    false
            );
            return;
        }

        startPlaybackServices();
        showCurrentImage();
        // Reuses serviceIntent right after the SELECT request; the index and reloadPlayer extras
        // stay on it.
        serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_UPDATE_LOCATION");
        startService(serviceIntent);

        // The client is built only on a full start, so onStart and onStop skip app indexing when
        // onCreate returned early.
        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Runs last, once previewOverlay exists, to enter preview for undownloaded routes.
        checkPreviewState();
    }

    /**
     * Cleanup: event delivery stops, the app's current activity is cleared, the idle timer is
     * cancelled, pocket mode is left, a played driving tour is recorded when the transport name
     * contains Drive, and the local players are released.
     */
    @Override
    protected void onDestroy()
    {
        ApiClient.getInstance(this);
        ApiClient.eventBus.unregister(this);

        solleDorApp.setCurrentActivity(null);
        idleHandler.removeMessages(1000);
        AppPrefs.setDownloadPocketMode(false);
        if (tour != null) {
            if (tour.getTransport() != null) {
                if (!TextUtils.isEmpty(tour.getTransport().getName())) {
                    if (tour.getTransport().getName().contains("Drive")) {
                        AppPrefs.setDrivingTourPlayed(true);
                    }
                }
            }
        }

        releasePlayers();
        AppPrefs.setNeedResumePlayer(false);

        super.onDestroy();
    }

    /**
     * Codes 10011, 10012 and 10023 run the same purchase steps as startPurchaseFlow inline; 10013
     * closes; 10006 opens the download manager without credit use.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode)
    {
        switch (requestCode)
        {
            case 10011:
            case 10012:
            case 10023: {
                if (!SolleDorUtils.isNetworkConnected(this)) {
                    SolleDorUtils.showNoInternetToast(this);
                    return;
                }

                if (!session.isLoggedIn()) {
                    Intent intent = new Intent(this, SignUpActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("startFrom", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    return;
                }

                boolean canUseCredits = canUseSwfCredits();
                if (!canUseCredits) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("downloadType", 2);

                    Intent intent = new Intent(this, DownloadManagerActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    return;
                }

                String localizedPrice = null;
                float price = 0.00F;
                try {
                    localizedPrice = session.getPriceLocalized(tour.getPriceTier().getProductId());
                    price = tour.getPriceTier().getPrice();
                }
                catch (Exception e) {
                    Timber.tag(TAG).e(e.getMessage(), e);
                    localizedPrice = null;
                    price = 0.00F;
                }

                if (localizedPrice == null || localizedPrice.isEmpty()) {
                    localizedPrice = String.format("$%.2f", price);
                }

                String swfPurchaseText = String.format(getString(2131951752), localizedPrice);

                SolleDorUtils.showSimpleDialog(this, null,
                        getString(2131952719),
                        String.format(getString(2131952305), session.getSwfCredits(), localizedPrice),
                        getString(2131951733),
                        swfPurchaseText,
                        getString(2131951756),
                        10006);
                break;
            }

            case 10013:
                finish();
                break;

            case 10006: {
                Bundle bundle = new Bundle();
                bundle.putInt("downloadType", 2);
                bundle.putBoolean("swfCreditUsage", false);

                Intent intent = new Intent(this, DownloadManagerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Neutral button of dialog 10006 opens the download manager with credit use.
     */
    @Override
    public void onNeutralButtonClicked(int requestCode)
    {
        if (requestCode == 10006) {
            Bundle bundle = new Bundle();
            bundle.putInt("downloadType", 2);
            bundle.putBoolean("swfCreditUsage", true);

            Intent intent = new Intent(this, DownloadManagerActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stores the resume point for this tour and marks the player screen inactive in the session.
     */
    @Override
    protected void onPause()
    {
        Timber.tag(TAG).d("[onStop]");
        super.onPause();
        session.setPlayerScreenActive(false);
        TourRepository.updateLastLocation(tour.getId(), pendingIndex, playbackPosition);
    }

    /**
     * 10021 retries skipTrack. 10011 sends NEXT unless an unpaid, non-free route is past index 1.
     * 10012 plays lastSkipIndex after the same clip checks as skipToLocation. 10013 opens location
     * settings. 10000, 10014 and 10023 fall through to stopping services and closing; other codes
     * do nothing.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode)
    {
        switch (requestCode)
        {
            case 10021:
                skipTrack();
                return;

            case 10011: {
                Tour monitoredRoute = session.getMonitoredRoute();
                TourLocation currentLocation = session.getCurrentLocation();
                if (currentLocation == null) {
                    return;
                }

                int index = currentLocation.getIndex();
                if (!monitoredRoute.isPurchased() && !monitoredRoute.isFree() && index > 1) {
                    return;
                }

                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_NEXT");
                startService(serviceIntent);
                return;
            }

            case 10012: {
                TourLocation location = tour.getIndoorLocations().get(lastSkipIndex);
                if (tour == null) {
                    return;
                }

                // Unpurchased, undownloaded routes cannot play past index 2 from here.
                if (!tour.isPurchased() && !tour.isDownloaded() && lastSkipIndex > 2) {
                    return;
                }

                String clipUrl = location.getClipUrl();
                if (clipUrl == null) {
                    Toast.makeText(this, getString(2131952308), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (clipUrl.trim().length() == 0) {
                    Toast.makeText(this, getString(2131952286), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (clipUrl.trim().equalsIgnoreCase("purchase route to access")) {
                    return;
                }

                if (!URLUtil.isValidUrl(clipUrl)) {
                    Toast.makeText(this, getString(2131952295), Toast.LENGTH_SHORT).show();
                    return;
                }

                currentIndex = lastSkipIndex;
                startPlaybackAtIndex(currentIndex);
                return;
            }

            case 10013:
                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                finish();
                return;

            case 10000:
            case 10014:
            case 10023:
                break;

            default:
                return;
        }

        stopServices();
        finish();
    }

    /**
     * Also runs for programmatic setProgress calls. secondsLeft uses playbackPosition, not
     * progress: with 90000 and 78000 it is 12, so the next entry is selected. At 5 seconds or less
     * the next label and image show as well, the image once per index because of lastVisualIndex.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        if (bar.getId() != 2131362896) {
            return;
        }

        if (mediaDuration <= 0) {
            return;
        }

        int secondsLeft = (mediaDuration - playbackPosition) / 1000;
        if (secondsLeft <= 15) {
            updateUpNext(currentIndex + 1);
        }

        if (secondsLeft <= 5) {
            updateLocationInfo(currentIndex + 1);
            if (lastVisualIndex != currentIndex + 1) {
                lastVisualIndex = currentIndex + 1;
                showIndoorImageAtPosition(currentIndex + 1);
            }

            if (!session.isContinuousMode()) {
                if (tour != null && !tour.getIndoorLocations().isEmpty() && currentIndex < tour.getIndoorLocations().size()
                        && tour.getIndoorLocations().get(currentIndex).isShowActionButton()) {
                    skipButton.setVisibility(View.VISIBLE);
                    nextPreviewButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Only drags change the position here; in pocket mode the thumb snaps back to
        // playbackPosition.
        if (!fromUser) {
            return;
        }

        if (!AppPrefs.isPocketMode()) {
            playbackPosition = progress;
            elapsedText.setText(SolleDorUtils.formatDurationMs(progress, false));
            remainingText.setText(SolleDorUtils.formatDurationMs(mediaDuration - playbackPosition, true));
            idleHandler.removeMessages(1000);
            idleHandler.sendEmptyMessageDelayed(1000, 120000L);
        }
        else {
            seekBar.setProgress(playbackPosition);
        }
    }

    /**
     * Every Intent posted on the bus reaches both this method and reloadLocations; this one
     * dispatches by action to the update methods, and pocket state changes are only logged.
     */
    @Subscribe
    public void onReceiveEvent(Intent intent)
    {
        Timber.tag(TAG).d("[onReceiveEvent]");
        String action = intent.getAction();
        if (action.equals("me.solledor.android.service.task.action.BROADCAST_MEDIA_ACQUIRING")) {
            updateAcquisitionStatus(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_POCKET_MODE_STATE")) {
            boolean pocketMode = intent.getBooleanExtra("pocket_mode", false);
            Timber.tag(TAG).d("pocket mode is " + pocketMode);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_MEDIA_PROGRESS")) {
            updateSeekBarPrimaryProgress(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_MEDIA_BUFFERING")) {
            updateBufferProgress(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_GPS_LOCATION")) {
            updateGpsStatus(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_MEDIA_PLAY_STATE")) {
            updatePlayButtonState(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_MEDIA_IMAGE_SHOW_NEW")) {
            updateImageExpandState(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_MEDIA_PLAY_NEW_TRACK")) {
            onPlayNewTrack(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.BROADCAST_SELECT_LOCATION")) {
            onSelectUpNext(intent);
        }
    }

    /**
     * Camera permission result: on grant, the same camera launch as in onClick; failures are
     * printed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != 13) {
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).i("permission MY_PERMISSION_CAMERA was granted");
            try {
                PackageManager packageManager = getPackageManager();
                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                Intent launchIntent = packageManager.getLaunchIntentForPackage(
                        cameraIntent.resolveActivity(packageManager).getPackageName());
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
                else {
                    startActivity(cameraIntent);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Timber.tag(TAG).i("permission MY_PERMISSION_CAMERA was denied");
        }
    }

    /**
     * Same key as onSaveInstanceState; onCreate has already read this bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        params = savedInstanceState.getBundle("PARAMS_KEY");
    }

    /**
     * Registers as the app's current activity and, when a resume was requested, clears the request
     * and toggles playback once.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        solleDorApp.setCurrentActivity(this);
        session.setPlayerScreenActive(true);
        if (AppPrefs.isNeedResumePlayer()) {
            AppPrefs.setNeedResumePlayer(false);
            togglePlayback();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBundle("PARAMS_KEY", params);
    }

    /**
     * The app indexing view starts here and ends in onStop; both are skipped when onCreate
     * returned before building the client.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (googleApiClient == null) {
            return;
        }

        googleApiClient.connect();
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Player Page",
                Uri.parse("https://tours.example"), Uri.parse("android-app://me.solledor.android/https/tours.example"));
        AppIndex.AppIndexApi.start(googleApiClient, viewAction);
    }

    /**
     * Marks the seek bar as dragged, so progress and buffer broadcasts leave it alone, and
     * restarts the idle timer; ignored in pocket mode.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar)
    {
        if (AppPrefs.isPocketMode()) {
            return;
        }

        idleHandler.removeMessages(1000);
        idleHandler.sendEmptyMessageDelayed(1000, 120000L);
        if (bar.getId() == 2131362896) {
            seekBar.setTag(2131363188, true);
        }
    }

    @Override
    protected void onStop()
    {
        Timber.tag(TAG).d("[onStop]");
        super.onStop();
        if (googleApiClient == null) {
            return;
        }

        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Player Page",
                Uri.parse("https://tours.example"), Uri.parse("android-app://me.solledor.android/https/tours.example"));
        AppIndex.AppIndexApi.end(googleApiClient, viewAction);
        googleApiClient.disconnect();
    }

    /**
     * Ends the drag and sends SEEK to the thumb position; playbackPosition already followed the
     * drag through onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar bar)
    {
        if (AppPrefs.isPocketMode()) {
            return;
        }

        if (bar.getId() == 2131362896) {
            seekBar.setTag(2131363188, false);
            serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SEEK");
            serviceIntent.putExtra("mediaPosition", bar.getProgress());
            startService(serviceIntent);
        }
    }

    /**
     * Location status broadcast: state 8 moves the display to the given index, and every status
     * refreshes the progress bar.
     */
    @Subscribe
    public void reloadLocations(Intent intent)
    {
        Timber.tag(TAG).i("[reloadLocations]:...");
        if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_LOCATION_STATUS")) {
            if (intent.getIntExtra("state", 0) == 8) {
                currentIndex = intent.getIntExtra("index", 0);
                pendingIndex = currentIndex;
                showCurrentImage();
            }

            updateLocationProgress();
        }
    }

    /**
     * Matches replies by the owner hashCode set in buildRequestIntent; mismatches are logged and
     * rejected.
     */
    protected boolean isMessageForThisScreen(Message2 message)
    {
        if (message.requestOwner == hashCode()) {
            return true;
        }

        Timber.tag(TAG).d("checkOwner false (%d:%d)", message.requestOwner, hashCode());
        return false;
    }
}
