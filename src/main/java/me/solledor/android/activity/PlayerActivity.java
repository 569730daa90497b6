/*
 * Commands go to AppOverlayMusicPlayerService as actions on one reused serviceIntent. The
 * service's state comes back as Intents posted on the event bus, which onReceiveEvent reads
 * between onStart and onStop. The fields playing, finished, playingIndex and upNextIndex mirror
 * those broadcasts and decide what the play button and the up-next label do. While the screen is
 * in front, onResume and onPause mark it as current in the app and the session.
 */
package me.solledor.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import app.broadcast.ApiClient;
import app.camera.ActiveMapFragment;
import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import me.solledor.android.service.AppOverlayMusicPlayerService;

import org.greenrobot.eventbus.Subscribe;

/**
 * Outdoor player: the route map with the user's position and the stops, and the narration
 * controls of AppOverlayMusicPlayerService. Opened with the stop to play (extras index and
 * reloadPlayer); a stop picked on the map becomes the one up next.
 */
public class PlayerActivity extends AppBaseActivity {

    /**
     * Every command and broadcast action is this prefix plus a suffix; the concatenations are
     * compile-time constants, which lets onReceiveEvent switch on them.
     */
    private static final String ACTION = "me.solledor.android.service.task.action.";

    private SessionState session;
    private Tour tour;
    /**
     * Extras put on this intent stay on it: after a seek, mediaPosition rides along with later
     * commands, and after selectStop, reloadPlayer and index do too.
     */
    private Intent serviceIntent;
    private TextView titleText;
    private TextView upNextText;
    private TextView elapsedText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private boolean playing = false;
    private boolean finished = false;
    private int playingIndex = -1;
    private int upNextIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SolleDorApp.getInstance().getAppState();
        tour = session.getCurrentRoute();
        if (tour == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_player);
        titleText = findViewById(R.id.player_title);
        upNextText = findViewById(R.id.player_up_next);
        elapsedText = findViewById(R.id.player_elapsed);
        seekBar = findViewById(R.id.player_seek);
        playButton = findViewById(R.id.player_play);
        ((TextView) findViewById(R.id.player_tour_title)).setText(tour.getTitle());

        playButton.setOnClickListener(v -> togglePlayback());
        findViewById(R.id.player_next).setOnClickListener(v -> sendToService(ACTION + "REQUEST_TO_MEDIA_NEXT"));
        findViewById(R.id.player_previous).setOnClickListener(v -> sendToService(ACTION + "REQUEST_TO_MEDIA_PREVIOUS"));
        findViewById(R.id.player_end_tour).setOnClickListener(v -> endTour());
        upNextText.setOnClickListener(v -> {
            if (upNextIndex >= 0) {
                selectStop(upNextIndex);
            }
        });
        // Only the end of a drag sends a seek, not every intermediate progress change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The bar's max is set from the service's mediaDuration, so the progress is in the
                // same units the service reports.
                serviceIntent.putExtra("mediaPosition", bar.getProgress());
                sendToService(ACTION + "REQUEST_TO_MEDIA_SEEK");
            }
        });

        // On recreation the fragment manager restores the map fragment, so it is added only on a
        // first launch.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.player_map_container, ActiveMapFragment.newInstance(new Bundle()))
                    .commit();
        }

        serviceIntent = new Intent(this, AppOverlayMusicPlayerService.class);
        int index = getIntent().getIntExtra("index", 0);
        // Without reloadPlayer the service keeps whatever it is already playing, and the index
        // extra goes unused.
        if (getIntent().getBooleanExtra("reloadPlayer", false)) {
            selectStop(index);
        }
        sendToService(ACTION + "REQUEST_TO_UPDATE_LOCATION");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this);
        }
    }

    @Override
    protected void onStop() {
        if (ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SolleDorApp.getInstance().setCurrentActivity(this);
        session.setPlayerScreenActive(true);
    }

    @Override
    protected void onPause() {
        SolleDorApp.getInstance().setCurrentActivity(null);
        session.setPlayerScreenActive(false);
        super.onPause();
    }

    private void selectStop(int index) {
        serviceIntent.putExtra("reloadPlayer", true);
        serviceIntent.putExtra("index", index);
        serviceIntent.setAction(ACTION + "REQUEST_TO_MEDIA_SELECT");
        // On Android 8 and above the select command goes through startForegroundService, which
        // obliges the service to call startForeground soon after; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // The title is set at once from the chosen index; the ACQUIRING broadcast later sets it
        // again from the index the service reports.
        showStop(titleText, index);
    }

    /** A finished stop plays again; otherwise play and pause alternate. */
    private void togglePlayback() {
        // finished is set by play state 2, so a stop that ran to its end is replayed rather than
        // resumed.
        if (finished) {
            sendToService(ACTION + "REQUEST_TO_MEDIA_REPLAY");
        } else {
            sendToService(ACTION + (playing ? "REQUEST_TO_MEDIA_PAUSE" : "REQUEST_TO_MEDIA_PLAY"));
        }
    }

    private void endTour() {
        // The narration service is stopped before the end-of-tour screen opens and this one
        // finishes.
        stopService(new Intent(this, AppOverlayMusicPlayerService.class));
        startActivity(EndOfTourActivity.Companion.newIntent(this, false, "Player"));
        finish();
    }

    private void sendToService(String action) {
        serviceIntent.setAction(action);
        startService(serviceIntent);
    }

    private void showStop(TextView view, int index) {
        List<TourLocation> locations = tour.getLocations();
        // An index of -1 or out of range leaves the label unchanged; stops come from getLocations,
        // not from the indoor list.
        if (locations != null && index >= 0 && index < locations.size()) {
            view.setText(locations.get(index).getTitle());
        }
    }

    @Subscribe
    public void onReceiveEvent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION + "BROADCAST_MEDIA_PLAY_STATE": {
                // State 0 means playing and 2 means finished; any other value is paused. A missing
                // extra reads as 0, and so as playing.
                int state = intent.getIntExtra("mediaPlayState", 0);
                playing = state == 0;
                finished = state == 2;
                playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                break;
            }
            case ACTION + "BROADCAST_MEDIA_ACQUIRING":
                // Only acquisition state 2 carries a stop to show; other states are ignored.
                if (intent.getIntExtra("mediaAcquisitionState", 0) == 2) {
                    playingIndex = intent.getIntExtra("index", -1);
                    // The bar's range becomes the new stop's duration, and the bar restarts at 0.
                    seekBar.setMax(intent.getIntExtra("mediaDuration", 0));
                    seekBar.setProgress(0);
                    showStop(titleText, playingIndex);
                }
                break;
            case ACTION + "BROADCAST_MEDIA_PROGRESS": {
                int progress = intent.getIntExtra("mediaProgress", 0);
                seekBar.setProgress(progress);
                elapsedText.setText(SolleDorUtils.formatDurationMs(progress, false));
                break;
            }
            case ACTION + "BROADCAST_SELECT_LOCATION":
                // The service's pick for the next stop; tapping the up-next label selects it.
                upNextIndex = intent.getIntExtra("index", -1);
                showStop(upNextText, upNextIndex);
                break;
            default:
                break;
        }
    }
}
