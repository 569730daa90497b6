/*
 * Runs a foreground Android service that plays a tour's music clips in the background, starting
 * each clip when the device enters its trigger radius and fading it out when the device leaves.
 * Fused location updates from GoogleApiClient only store the latest fix. A handler task runs
 * onLocationCalculated once a second; that method picks the track and calls prepareToPlay, which
 * chooses a local file or the clip URL and queues playTrack until onPrepared fires. MediaPlayer
 * calls go through wrapper methods that check the shared playerState field and throw
 * RuntimeException in states they do not accept, while pendingActions holds work deferred until
 * preparation or a seek finishes. Audio focus changes, EventBus volume events and Timer-driven
 * fades set the volume in steps on a 0 to 100 scale.
 */
package me.solledor.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.broadcast.AndroidCompat;
import app.broadcast.ApiClient;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.LightLocation;
import me.solledor.android.model.Tour;
import me.solledor.android.model.SessionState;

import app.util.SolleDorUtils;
import app.util.TourRepository;
import app.util.FileUtils2;
import app.util.AppPrefs;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * onCreate sets up the route state, the player, the location client and the one-second
 * displayTask. onDestroy tears them down and writes the track list back to the monitored route.
 * The protected methods nextTrack, prevTrack, selectTrack, initMusic, playTrack, pauseTrack and
 * seekTrack are the other ways to drive the player.
 */
public class AppMusicPlayOnBackgroundService extends Service  implements MediaPlayer.OnCompletionListener,
 	MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, 
	MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, 
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static final String TAG = "SolleDor." + AppMusicPlayOnBackgroundService.class.getSimpleName();

	/**
	 * Null after releaseMediaPlayer runs on audio focus loss or destroy. Methods that find it null
	 * log and return, or queue their work in pendingActions, and AUDIOFOCUS_GAIN creates a new
	 * player.
	 */
	private MediaPlayer mediaPlayer = null;

	private Location lastLocation = null;
	protected SessionState routeManager;
	private Tour monitoredRoute;

	protected GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;

	/**
	 * Set by initMusic or selectTrack. trackIndex points into this list and into monitoredRoute's
	 * musics, and -1 means no track is chosen, which makes prepareToPlay return without touching
	 * the player.
	 */
	private List<LightLocation> tracks;
	
	protected int trackIndex = -1;
	/**
	 * Fade level on a 0 to 100 scale, stepped by the fade timers and mapped to a player gain by
	 * updateVolume2.
	 */
	private int volume;

	/**
	 * Checked by the wrapper methods at the end of the class. The setSource methods move NONE to
	 * EXITED, prepareAsync2 moves STOPPED or EXITED to PREPARING, onPrepared sets PREPARED,
	 * startPlayback sets PLAYING and stopPlayback sets STOPPED.
	 */
	private static final int PLAYE_STATE_NONE = 0;
	private static final int PLAYE_STATE_PREPARING = 1;
	private static final int PLAYE_STATE_PREPARED = 4;
	private static final int PLAYE_STATE_PLAYING = 8;
	private static final int PLAYE_STATE_PAUSED = 9;
	private static final int PLAYE_STATE_COMPLETED = 10;
	private static final int PLAYE_STATE_STOPPED = 7;
	private static final int PLAYE_STATE_SEEKING = 11;
	private static final int PLAYE_STATE_ERROR = 12;
	private static final int PLAYE_STATE_EXITED = 13;
	private static final int PLAYE_STATE_RELEASED = 6;
	private static final int PLAYE_STATE_SEEK_COMPLETE = 5;
	private int playerState = PLAYE_STATE_NONE;

	/**
	 * Distance credit in meters, grown on each onLocationCalculated run and capped at 10;
	 * onLocationChanged resets it to 0 on every new fix.
	 */
	private double walkedDistance = 0;
	protected boolean calculationPending = false;

	private HashMap<String, Object> trackUrlsByTitle = null;

	protected boolean suspended = false;
	private List<Runnable> pendingActions = null;
	private String currentDownloadingFileName = null;
	private boolean downloadComplete = false;

	/**
	 * -1 means no seek is pending when preparation finishes; every assignment in this class sets
	 * it back to -1.
	 */
	private int seekPosition = -1;

	/**
	 * duckVolume is applied on a transient focus loss that allows ducking. maxVolume caps every
	 * gain that updateVolume2 sets and is replaced by the value carried in a sound-change event.
	 */
	private float duckVolume = 0.3f;
	private float minVolume = 0.2f;
	private float maxVolume = 1.0f;
	/**
	 * True whenever maxVolume is not exactly 1; it shortens fade-ins from 500 ms to 200 ms.
	 */
	private boolean ducked = false;
	private boolean prepared = false;
	
	/**
	 * sameTrack makes playTrack skip its own fade-in when the location logic restarts the track it
	 * already had. staysInRadius and isStopping record whether the device is still inside the
	 * current track's radius and whether a fade-out toward a stop is running.
	 */
	private boolean sameTrack = false;
	private boolean staysInRadius = true;
	private boolean isStopping = false;

	/**
	 * Built while the service is constructed, so it posts to the main thread's looper, and
	 * displayTask runs there.
	 */
	private final Handler handler = new Handler();
	private Timer fadeOutTimer = null;
	/**
	 * Reposts itself every 1000 ms. onCreate posts it and onDestroy removes it, so location is
	 * re-evaluated for the whole life of the service.
	 */
	private final Runnable displayTask = new Runnable() {
		
		@Override
		public void run() {
			displayData();
			handler.postDelayed(displayTask, 1000);
		}
	};
	private final Runnable fadeOutTask = new Runnable() {
		public void run() {
			fadeOut2(1000);
		}
	};
	/**
	 * Used by both onCreate and onStartCommand, which each create the channel and post the silent
	 * foreground notification with id 1.
	 */
	private String notificationChannelId = "vm_appplaybackonbackgroundservice_channel";
	/**
	 * Call back to whenever the audio focus change
	 */
	private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Timber.tag(TAG).d("onAudioFocusChange" + " focusChange: " + focusChange);
			// This listener only gets events after playTrack requests focus with it, and none
			// after pauseTrack abandons focus. AUDIOFOCUS_LOSS releases the player. A later
			// AUDIOFOCUS_GAIN with the state still PAUSED then rebuilds the player, queues
			// playTrack and prepares the current track again; a player that survived in PAUSED is
			// simply restarted.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mediaPlayer != null) {
					mediaPlayer.setVolume(duckVolume, duckVolume);
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				Timber.tag(TAG).d("onAudioFocusChange" + " AUDIOFOCUS_GAIN with state = " + playerState);
				final boolean recreated = mediaPlayer == null;
				if (recreated) {
					mediaPlayer = createMediaPlayer();
				}
				
				mediaPlayer.setVolume(1.0f, 1.0f);
				switch (playerState) {
				case PLAYE_STATE_PAUSED:
					if (recreated) {
						// Only the resumed playTrack should run once the rebuilt player is
						// prepared, so older queued work is dropped.
						pendingActions.clear();
						pendingActions.add(new Runnable() {
							public void run() {
								playTrack();
							}
						});
						seekPosition = -1;
						// Re-reads the current route so prepareToPlay builds the file name from
						// the route selected now.
						routeManager.setMonitoredRoute(routeManager.getCurrentRoute());
						monitoredRoute = routeManager.getMonitoredRoute();
						prepareToPlay(trackIndex);
					} else if (!isPlaying2()) {
						startPlayback();
					}
					break;
				default:
					break;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				releaseMediaPlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// pause now and resume when the focus is gained again
				if (mediaPlayer != null && isPlaying2()) {
					try {
						// pause2 only accepts PLAYING or PAUSED and throws otherwise; the
						// exception is logged and playback is left as it was.
						pause2();
					} catch (Exception e) {
						Timber.tag(TAG).d(e, e.getMessage());
					}
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				if (mediaPlayer != null) {
					mediaPlayer.setVolume(1.0f, 1.0f);
				}
				break;
			default:
				Timber.tag(TAG).d("Unknown focus change type: " + focusChange);
				break;
			}
		}
	};

	/**
	 * Every player made here reports preparation, completion, errors, seeks, info and buffering
	 * back to this instance. It holds a partial wake lock while playing, so the CPU keeps running
	 * with the screen off.
	 */
	private MediaPlayer createMediaPlayer() {
		final MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnSeekCompleteListener(this);
		mp.setOnInfoListener(this);
		mp.setOnBufferingUpdateListener(this);
		mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		return mp;
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Binding returns null; this service is driven by EventBus events and location updates
		// instead.
		return null;
	}
	
	@Override
	public void onCreate() {
		Timber.tag(TAG).d("onCreate");
		super.onCreate();

		// On Android O and later, startForeground sits in finally, so it is still attempted when
		// creating the channel throws. Exceptions from either step are only printed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				AndroidCompat.ensureChannelSupport();
				NotificationChannel channel = new NotificationChannel(notificationChannelId, "Channel for app service", NotificationManager.IMPORTANCE_NONE);
				channel.setSound(null, null);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					startForeground(1,
							new NotificationCompat.Builder(this, notificationChannelId)
									.setContentTitle("").setContentText("").setSilent(true).build());
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	
		// The application context must be SolleDorApp; its app state supplies routes, the last
		// known location and download progress.
		final SolleDorApp app = (SolleDorApp) getApplicationContext();
		routeManager = app.getAppState();
		
		if (lastLocation == null) {
			lastLocation = routeManager.getLastKnownLocation();
		}
		
		tracks = null;
		trackIndex = -1;
		mediaPlayer = createMediaPlayer();
		pendingActions = new ArrayList<Runnable>();

		// The client connects asynchronously; onConnected asks for updates only once a monitored
		// route with music exists.
		startLocationClient();
		handler.removeCallbacks(displayTask);
		// The first location check runs on the main thread soon after onCreate returns, so
		// routeManager and pendingActions must already be set.
		handler.post(displayTask);
		
		calculationPending = true;
		
		ApiClient.getInstance(this);
		// While registered, onReceiveEvent gets posted Intents; onDestroy unregisters the same
		// instance.
		ApiClient.eventBus.register(AppMusicPlayOnBackgroundService.this);
	}

	@Override
	public void onDestroy() {
		Timber.tag(TAG).d("onDestroy");

		// The repeating task stops first, so onLocationCalculated cannot start playback on a
		// player that is being released.
		handler.removeCallbacks(displayTask);

		releaseMediaPlayer();
		// No wrapper accepts RELEASED, so any late wrapper call throws before it touches the
		// player.
		playerState = PLAYE_STATE_RELEASED;
		
		pendingActions.clear();

		stopLocationUpdates();

		// Resets each track's play status to 0 and stores the list as the monitored route's
		// locations. tracks is only non-null after initMusic or selectTrack, which also set the
		// monitored route.
		if (tracks != null) {
			// save the play statuses
			int tracksSize = tracks.size();
			for (int i=0; i<tracksSize; i++) {
				tracks.get(i).setPlayStatus(0);
			}
	
			TourLocation[] data = new TourLocation[tracksSize];
			routeManager.getMonitoredRoute().setLocations(tracks.toArray(data));
		}
		
		ApiClient.getInstance(this);
		ApiClient.eventBus.unregister(AppMusicPlayOnBackgroundService.this);
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeats onCreate's channel and foreground setup, so every start command posts
		// notification 1 again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				AndroidCompat.ensureChannelSupport();
				NotificationChannel channel = new NotificationChannel(notificationChannelId, "Channel for app service", NotificationManager.IMPORTANCE_NONE);
				channel.setSound(null, null);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					startForeground(1,
							new NotificationCompat.Builder(this, notificationChannelId)
									.setContentTitle("").setContentText("").setSilent(true).build());
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Timber.tag(TAG).d("onPrepared");
		
		if (seekPosition != -1) {
			try {
				seekTo2(seekPosition);
				playerState = PLAYE_STATE_SEEK_COMPLETE;
			} catch (Exception e) {
				Timber.tag(TAG).e(e, e.getMessage());
			}
		} else {
			// With no seek pending, queued actions such as a deferred playTrack run now that the
			// player accepts start(). The queue is cleared afterwards, so each action runs once.
			playerState = PLAYE_STATE_PREPARED;
			for (Runnable action: pendingActions) {
				action.run();
			}
			pendingActions.clear();
			prepared = true;
		}
	}
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Updates are requested only for a route that has music points; initMusic and selectTrack
		// make the same request once they set a route.
		if (monitoredRoute != null && monitoredRoute.getMusics().size() > 0) {
			requestLocationUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Reconnects at once; updates are requested again only through onConnected.
		mGoogleApiClient.connect();
	}

	/**
	 * Returns false instead of throwing when the player is null, the state is ERROR, or isPlaying
	 * itself throws.
	 */
	public boolean isPlaying2() {
		Timber.tag(TAG).d("isPlaying()");
		try {
			return mediaPlayer != null && playerState != PLAYE_STATE_ERROR ? mediaPlayer.isPlaying() : false;
		} catch(Exception ex) {
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Timber.tag(TAG).d("onCompletion");
		
		handler.removeCallbacks(fadeOutTask);
		
		playerState = PLAYE_STATE_COMPLETED;
		
		// COMPLETED is one of the states seekTo2 accepts, so the track rewinds to 0 and any stale
		// queued actions are dropped.
		try {
			seekTo2(0);
			pendingActions.clear();
		} catch (Exception e) {
			Timber.tag(TAG).e(e, e.getMessage());
		}

		if (lastLocation == null) {
			lastLocation = routeManager.getLastKnownLocation();
		}

		// Re-evaluates position now instead of waiting for displayTask. If the trigger conditions
		// still hold, the state COMPLETED sends the same track through prepare and play again.
		onLocationCalculated(lastLocation);

		prepared = false;
	}

	protected void nextTrack() {
		Timber.tag(TAG).d("nextTrack");

		// Set before the guards, so the state stays SEEKING even when there is no next track.
		playerState = PLAYE_STATE_SEEKING;
		
		if (tracks == null)
			return;
		
		// On the last track the method returns and trackIndex stays unchanged.
		if (trackIndex == tracks.size() - 1)
			return;
		
		// increase next trackIndex or set it to 0 if it had reached at the end
		trackIndex = (++trackIndex) % tracks.size();
		seekPosition = -1;
		// When suspended, the index still advances but nothing is prepared or played.
		if (suspended)
			return;
		// prepareToPlay leaves the state PREPARING, so this playTrack only queues itself, and
		// playback starts in onPrepared.
		prepareToPlay(trackIndex);
		playTrack();
	}

	protected void prevTrack() {
		Timber.tag(TAG).d("prevTrack");

		try {
			if (mediaPlayer != null) {
				// At 3000 ms or more into the track, previous means restart. At 4500 ms the track
				// rewinds to 0; at 2000 ms the index moves back one.
				if (mediaPlayer.getCurrentPosition() >= 3000) {
					try {
						seekTo2(0);
						pendingActions.clear();
					} catch (Exception e) {
						Timber.tag(TAG).e(e, e.getMessage());
					}
					playTrack();
					return;
				}
			}

			if (trackIndex == 0)
				return;
			
			if (tracks == null)
				return;
	
			playerState = PLAYE_STATE_SEEKING;
			trackIndex--;
			// The guard above already returns for index 0, so this wrap only applies when
			// trackIndex was -1.
			if (trackIndex < 0)
				trackIndex = tracks.size() - 1;
			prepareToPlay(trackIndex);
		} finally {
			// Runs on every exit, including the early returns for the first track or a missing
			// list, so in those cases the current track starts or resumes.
			playTrack();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Timber.tag(TAG).e(String.format("onError what: %s, extra%s", what, extra));

		playerState = PLAYE_STATE_ERROR;
		
		// showMediaError returns false, so MediaPlayer goes on to call onCompletion, which
		// replaces ERROR with COMPLETED.
		return showMediaError(what, extra);
	}

	protected void initMusic(List<LightLocation> tracks) {
		Timber.tag(TAG).d("initMusic");
		
		// A failed stop aborts the whole switch and keeps the previous tracks and index.
		if (mediaPlayer != null && isPlaying2()) {
			try {
				stopPlayback();
			} catch (Exception e) {
				Timber.tag(TAG).e(e, e.getMessage());
				return;
			}
		}

		// Only the first track and the route are selected; nothing is prepared here. Playback
		// begins once the location check in displayData finds a point in range.
		this.trackIndex = 0;
		this.tracks = tracks;
		seekPosition = -1;
		
		routeManager.setMonitoredRoute(routeManager.getCurrentRoute());
		monitoredRoute = routeManager.getMonitoredRoute();
		
		if (monitoredRoute != null && monitoredRoute.getMusics().size() > 0) {
			requestLocationUpdates();
		}
		displayData();
	}

	protected void selectTrack(int newIndex, List<LightLocation> newLocations) {
		Timber.tag(TAG).d("selectTrack" + " newIndex: " + newIndex);
		
		// Both bounds are checked before anything stops; for example, index 3 with a three-element
		// list is rejected.
		if (newIndex < 0) {
			Timber.tag(TAG).d("Invalid parameters");
			return;
		}
		
		if (newIndex >= newLocations.size()) {
			Timber.tag(TAG).d("The new index is over.");
			return;
		}
		
		if (mediaPlayer != null && isPlaying2()) {
			try {
				stopPlayback();
			} catch (Exception e) {
				Timber.tag(TAG).e(e, e.getMessage());
				return;
			}
		}
		
		tracks = newLocations;
		trackIndex = newIndex;
		seekPosition = -1;
		
		routeManager.setMonitoredRoute(routeManager.getCurrentRoute());
		monitoredRoute = routeManager.getMonitoredRoute();
		if (monitoredRoute != null && monitoredRoute.getMusics().size() > 0) {
			requestLocationUpdates();
		}
		
		prepareToPlay(trackIndex);
		playTrack();
	}

	/**
	 * Shows a short toast naming one of three error codes plus the extra value; any other code
	 * shows nothing.
	 */
	public boolean showMediaError(int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Toast.makeText(this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra, Toast.LENGTH_SHORT).show();
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Toast.makeText(this, "MEDIA ERROR SERVER DIED " + extra, Toast.LENGTH_SHORT).show();
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Toast.makeText(this, "MEDIA ERROR UNKNOWN " + extra, Toast.LENGTH_SHORT).show();
			break;
		}
		return false; // true if the method handled the error, false if it didn't.
	}

	/**
	 * Hook for onInfo; returning false reports the info as not handled.
	 */
	protected boolean handleMediaInfo(int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Timber.tag(TAG).d("onSeekComplete");
		// Seeks made while preparing or playing leave the queue alone. Otherwise the queued
		// actions run and the state becomes PREPARED, which startPlayback and seekTo2 accept.
		if (playerState == PLAYE_STATE_PREPARING || playerState == PLAYE_STATE_PLAYING)
			return;
		
		for (Runnable action: pendingActions) {
			action.run();
		}
		pendingActions.clear();

		playerState = PLAYE_STATE_PREPARED;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return handleMediaInfo(what, extra);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only stores the fix and clears the walked-distance credit; the playback decision waits
		// for the next displayTask run.
		if (this.lastLocation != location) {
			this.lastLocation = location;
		}

		walkedDistance = 0;
		calculationPending = true;
	}

	/**
	 * Called each second from displayData and after every completion, holding the same monitor as
	 * prepareToPlay's synchronized block. Points are scanned from index 0, comparing the distance
	 * minus the walked credit with each trigger radius. The first point in range is started, and
	 * the current track is faded out once its radius is left.
	 */
	public synchronized void onLocationCalculated(Location location) {
		Timber.tag(TAG).d("onLocationChangedToCalculatation");
		// Returns when no location is known yet, for example before the first fix when the app
		// state has none either.
		if (lastLocation == null || routeManager == null)
			return;

		final boolean gpsAutoTriggered = routeManager.isGPSAutoTriggered();

		final Location lastKnownLocation = routeManager.getLastKnownLocation();
		if (lastKnownLocation != null) {
			// A jump of more than 100000 meters from the stored location replaces it with this
			// one.
			final float distance = location.distanceTo(lastKnownLocation);
			if (distance > 100000) {
				routeManager.setLastKnownLocation(location);
			}
		}

		// With GPS auto-triggering off or an indoor route, the client is disconnected after the
		// onStopLocation hook and no track is triggered.
		if (!gpsAutoTriggered || routeManager.getCurrentRoute().isIndoor()) {
			if (mGoogleApiClient.isConnected()) {
				onStopLocation();
				mGoogleApiClient.disconnect();
			}
			return;
		}

		if (monitoredRoute == null || monitoredRoute.getMusics().size() <= 0) {
			calculationPending = false;
			return;
		}

		int pointsToMonitor = monitoredRoute.getMusics().size();
		// Routes that are not yet downloaded watch only their first three points, so five music
		// points give three; downloaded routes watch all of them.
		if (!monitoredRoute.isDownloaded()) {
			if (pointsToMonitor > 3)
				pointsToMonitor = 3;
		}

		float routeSpeed = monitoredRoute.getSpeed();
		// The speed has a floor of 4000 and is divided by 3600, so each run adds at least about
		// 1.11 to the credit, reaching the cap of 10 after about nine runs.
		if (routeSpeed < 4000f) {
			routeSpeed = 4000f;
		}
		double speed = routeSpeed / 3600f;
		walkedDistance += speed;
		if (walkedDistance >= 10)
			walkedDistance = 10;

		TourLocation point;
		for (int i=0; i<pointsToMonitor; i++) {

			point = monitoredRoute.getMusics().get(i);
			double distance = location.distanceTo(point.getMapLocation());
			distance -= walkedDistance;
			// The credit is subtracted, then added back when speed is 2.5 or more (routeSpeed of
			// at least 9000). At the floor speed, a point 28 m away with radius 21 triggers on the
			// seventh run without a new fix, once the credit passes 7.
			if (speed >= 2.5) {
				distance += walkedDistance;
			}
			double triggerRadius = point.getGpsTriggerRadius();
			// Radii below 1, including an unset 0, fall back to 21.
			if (triggerRadius < 1) { //not set custom trigger, use the default distance
				triggerRadius = 21;
			}

			Timber.tag(TAG).d("distance = " + distance);
			Timber.tag(TAG).d("triggerRadius = " + triggerRadius);

			//check whether I'm within the point radius or not

			if (AppPrefs.isMusicBackground() && TourRepository.getMusicType(monitoredRoute.getId()).equals("music") && distance <= triggerRadius) {
				// The device is back inside the current track's radius after leaving it. The flag
				// is restored if the state is PLAYING, PREPARING or STOPPED, and nothing restarts
				// on this run. On the next run, a STOPPED track is prepared again with sameTrack
				// true.
				if (i == trackIndex && !staysInRadius){
					if (playerState == PLAYE_STATE_PLAYING || playerState == PLAYE_STATE_PREPARING || playerState == PLAYE_STATE_STOPPED) {
						staysInRadius = true;
					}
				} else {
					// A current track that is already playing or preparing is left alone, and the
					// scan ends so later points cannot take over.
					if ((playerState == PLAYE_STATE_PLAYING || playerState == PLAYE_STATE_PREPARING) && i == trackIndex){
						staysInRadius = true;
						return;
					}

					// True when the point is the previous track, so playTrack skips its second
					// fade-in.
					sameTrack = i == trackIndex;

					trackIndex = i;

					// When suspended, the index moves to this point but the scan continues without
					// preparing, so a later point in range can replace it.
					if (suspended) {
						continue;
					}

					prepareToPlay(trackIndex);

					// The fade starts while the player is still preparing. updateVolume2 applies
					// gains only while playing, so the early steps only move the volume counter.
					fadeInDefault();

					playTrack();

					staysInRadius = true;
					return;
				}
			} else {
				// Leaving the radius of the current track, while it plays or prepares, starts one
				// 2000 ms fade-out that stops playback at level 0. isStopping blocks another fade
				// on later runs until playTrack or the fade clears it.
				if ((playerState == PLAYE_STATE_PLAYING|| playerState == PLAYE_STATE_PREPARING) && i == trackIndex && mediaPlayer != null && !isStopping) {
					staysInRadius = false;
					sameTrack = false;
					fadeOut2(2000);
					isStopping = true;
				}

				Timber.tag(TAG).d("iStayInRadius = " + staysInRadius);
				Timber.tag(TAG).d("isStopping = " + isStopping);
				Timber.tag(TAG).d("player = " + mediaPlayer);
			}
		} //for

		// Reached only when no point started or kept playing; the returns inside the loop leave
		// calculationPending unchanged.
		calculationPending = false;
	}
	
	/**
	 * Falls back to the app state's last known location when no fix has arrived yet.
	 */
	private void displayData() {
		Timber.tag(TAG).d("displayData");
		
		if (lastLocation == null) {
			lastLocation = routeManager.getLastKnownLocation();
		}

		onLocationCalculated(lastLocation);
	}

	/**
	 * A missing musicSoundChange extra reads as -1 and is ignored. A cap of exactly 1 fades up
	 * from level 61 in 39 steps of 10 ms. Any other cap fades from 100 down to 61 in 39 steps of 2
	 * ms; level 61 maps to a gain of about 0.20, which the new cap may lower.
	 */
	private void updateMusicSound(Intent intent) {
		float newSound = intent.getFloatExtra("musicSoundChange", -1);
		Timber.tag(TAG).d("[updateMusicSound] volume = " + newSound);
		if (mediaPlayer == null || newSound == -1)
			return;

		maxVolume = newSound;

		if (maxVolume == 1f) {
			ducked = false;
		} else {
			ducked = true;
		}

		if (ducked) {
			fadeOutFrom(200, 61);
		} else {
			fadeInFrom(1000, 61);
		}
	}

	private void fadeInDefault(){
		fadeIn2(ducked ? 200 : 500);
	}

	/**
	 * While PREPARING, this queues itself for onPrepared. Otherwise, if the player is not playing,
	 * it cancels any fade-out, requests audio focus, starts the player and fades in. A start that
	 * throws in a state other than PREPARED, PLAYING, PAUSED or COMPLETED is logged and returns
	 * before the fade.
	 */
	protected void playTrack() {
		Timber.tag(TAG).d("playTrack");
		
		if (mediaPlayer == null) {
			Timber.tag(TAG).d("Can not start playing. Maybe now audio focus has been taken by an other app");
			return;
		}
		
		switch (playerState) {
		case PLAYE_STATE_PREPARING:
			Timber.tag(TAG).d("Can not start playing. Maybe now audio focus has been taken by an other app");
			// Clearing first keeps a single deferred start, so repeated calls during preparation
			// start playback once.
			pendingActions.clear();
			pendingActions.add(new Runnable() {
				public void run() {
					playTrack();
				}
			});
			return;
		default:
			break;
		}

		if (!isPlaying2()) {
			
			// Cancelling the fade-out keeps a running fade from reaching 0 and stopping the track
			// that is about to start.
			handler.removeCallbacks(fadeOutTask);
			if (fadeOutTimer != null) {
				fadeOutTimer.cancel();
				fadeOutTimer = null;
			}
			isStopping = false;
			// Focus changes reach afChangeListener only once focus is requested with it.
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(afChangeListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

			try {
				startPlayback();
			} catch (Exception e) {
					Timber.tag(TAG).e(e, e.getMessage());
					return;
			}
			
			int duration = ducked ? 200 : 500;
			if (!sameTrack) {
				fadeIn2(duration);
			}

			calculationPending = true;
			playerState = PLAYE_STATE_PLAYING;

			// add tracked media
			if (trackIndex != -1 && trackUrlsByTitle != null) {
				LightLocation curTrack = monitoredRoute.getMusics().get(trackIndex);
				if (curTrack != null) {
					trackUrlsByTitle.put(curTrack.getTitle(), curTrack.getClipUrl());
				}
			}
		}
	}

	protected void pauseTrack() {
		Timber.tag(TAG).d("pauseTrack");
		
		if (mediaPlayer == null) {
			Timber.tag(TAG).d("Can not start playing. Maybe now audio focus has been taken by an other app");
			return;
		}
		
		// Focus is abandoned before pausing, so no later focus change resumes the track.
		if (isPlaying2()) {
			abandonAudioFocus2();
            try {
                pause2();
            } catch (Exception e) {
            	Timber.tag(TAG).d(e, e.getMessage());
            }
		}
	}

	protected void seekTrack(final int position) {
		Timber.tag(TAG).d("seekTrack");
		
		if (position < 0) {
			Timber.tag(TAG).d("invalid parameter");			
			return;
		}
		
		// With no player, the seek is queued for the next prepared or seek-complete event;
		// negative positions were already rejected above.
		if (mediaPlayer == null) {
			Timber.tag(TAG).d("Can not start playing. Maybe now audio focus has been taken by an other app");
			pendingActions.clear();
			pendingActions.add(new Runnable() {
				public void run() {
					seekTrack(position);
				}
			});
			return;
		}

        try {
            seekTo2(position);
        } catch (Exception e) {
        	Timber.tag(TAG).e(e, e.getMessage());
        }
	}
	
	/**
	 * Resets the player, sets the track's data source and starts asynchronous preparation. trackId
	 * must be valid both in monitoredRoute's musics, which give the file name, and in tracks,
	 * which give the URL fallback and the current location. Any exception is logged; when
	 * setDataSource fails, the state stays NONE.
	 */
	private void prepareToPlay(int trackId) {
		Timber.tag(TAG).d("prepareToPlay" + " trackId: " + trackId);
		
		// With no player, nothing is prepared and only a deferred playTrack is queued.
		if (mediaPlayer == null) {
			Timber.tag(TAG).d("Can not start playing. Maybe now audio focus has been taken by an other app");
			
			pendingActions.clear();
			pendingActions.add(new Runnable() {
				public void run() {
					playTrack();
				}
			});
			return;
		}
		
		// Checks the field trackIndex, not trackId, so -1 there blocks preparing any track.
		if (trackIndex == -1)
			return;
		
		try {
			resetPlayer();

			currentDownloadingFileName = routeManager.getCurrentDownloadingFileName();
			downloadComplete = routeManager.isDownloadFileComplete();

			String fileName;

			// The stored name comes from the clip id and URL, or from the URL alone for routes
			// without the new download method.
			fileName = FileUtils2.buildFileName(monitoredRoute.getMusics().get(trackId).getId(), monitoredRoute.getMusics().get(trackId).getClipUrl());
			if (monitoredRoute.getNewDownloadMethod() == false) fileName = FileUtils2.getFileNameFromUrl(monitoredRoute.getMusics().get(trackId).getClipUrl());

			String audioPath = SolleDorUtils.buildFilePath(fileName, this, monitoredRoute.getId(), monitoredRoute.getMusics().get(trackId).getClipUrl());

			Timber.tag(TAG).d("audioPath=" + audioPath);
			Timber.tag(TAG).d("preparingToPlayFileName=" + fileName);
			Timber.tag(TAG).d("===== current downloading file [%s] download complete ??? %b vs. preparing to play file [%s]",
					currentDownloadingFileName == null ? "null" : currentDownloadingFileName,
					downloadComplete,
					fileName);

			synchronized (this) {
				// is the file also the one downloading??
				if (currentDownloadingFileName != null && !currentDownloadingFileName.equals("") && fileName.equals(currentDownloadingFileName)) {
					if (downloadComplete) {
						Timber.tag(TAG).i("===== 1. file was downloaded complete");
						if (SolleDorUtils.existsOnExternalStorage(audioPath)) {
							Timber.tag(TAG).i("===== 1. file exists and be accessible");

							// The descriptor goes to the player before finally closes the stream,
							// so setDataSource has returned by then.
							FileInputStream audioStream = new FileInputStream(audioPath);
							try {
								FileDescriptor myFileDescriptor = audioStream.getFD();
								if (myFileDescriptor == null) {
									setSourceFromUrl(tracks.get(trackId).getClipUrl());
								} else {
									setSourceFromDescriptor(myFileDescriptor);
								}
							} finally {
								audioStream.close();
							}

						} else {
							Timber.tag(TAG).i("===== 1. file not exists or maybe not accessible");
							setSourceFromUrl(tracks.get(trackId).getClipUrl());
						}
					} else {
						Timber.tag(TAG).i("===== 1. file was not downloaded complete,  play online instead");
						setSourceFromUrl(tracks.get(trackId).getClipUrl());
					}
				} else {
					// check if the file already exists
					if (SolleDorUtils.existsOnExternalStorage(audioPath)) {
						Timber.tag(TAG).i("===== 2. file exists and be accessible");
						FileInputStream audioStream = new FileInputStream(audioPath);
						try {
							FileDescriptor myFileDescriptor = audioStream.getFD();
							if (myFileDescriptor == null) {
								String url = tracks.get(trackId)
										.getClipUrl();
								try {
									setSourceFromUrl(url);
								} catch (Exception e2) {
									throw new RuntimeException();
								}
							} else {
								setSourceFromDescriptor(myFileDescriptor);
							}
						} finally {
							audioStream.close();
						}
					} else {
						Timber.tag(TAG).i("===== 2. file not exists or maybe not accessible");
						String url = tracks.get(trackId).getClipUrl();
						try {
							setSourceFromUrl(url);
						} catch (Exception e1) {
							throw new RuntimeException();
						}
					}
				}
			}
			
			// A successful setSource left the state EXITED, which prepareAsync2 accepts; with no
			// source set the state is still NONE and this call throws.
			prepareAsync2();
			playerState = PLAYE_STATE_PREPARING;

			// The track becomes the app state's current location only once preparation has
			// started.
			routeManager.setCurrentLocation(tracks.get(trackId));
		} catch (Exception e) {
			Timber.tag(TAG).e(e, e.toString());
		}
	}
	
	/**
	 * Request location update
	 */
	protected void requestLocationUpdates() {
		// Needs a connected client and granted fine-location permission, where 0 is
		// PERMISSION_GRANTED. Otherwise it returns without requesting anything.
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected())
			return;

			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
				return;
			}

			LocationServices.FusedLocationApi
					.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}
	
	/**
	 * Remove location update and disconnect from google play service
	 */
	protected void stopLocationUpdates() {
		// A client that is not connected is left as it is; a connected one has its updates removed
		// before it disconnects.
		if (mGoogleApiClient.isConnected()) {
			// remove location update
			LocationServices.FusedLocationApi
					.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
	}

	private synchronized void startLocationClient(){
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// The request is built before connect, so onConnected finds it ready.
		createLocationRequest();
		mGoogleApiClient.connect();
	}

	/**
	 * Hook called before the client disconnects when auto-triggering is off or the route is
	 * indoor.
	 */
	protected void onStopLocation() {
	}
	
	/**
	 * An interval of 0 asks for updates as often as possible. Below Android Q, the fastest
	 * interval and high-accuracy priority are also set; on Q and later, those keep the request's
	 * defaults.
	 */
	private void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(0);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			mLocationRequest.setFastestInterval(0);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
	}
	
	/**
	 * Setting the field to null is what makes other methods queue work or return, and what lets
	 * AUDIOFOCUS_GAIN create a new player.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Receives Intents posted on ApiClient's event bus while registered; only the
	 * music-sound-change action is handled.
	 */
	@Subscribe
	public void onReceiveEvent(final Intent intent) {
		Timber.tag(TAG).d("[onReceiveEvent]");
		
		if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_MEDIA_MUSIC_SOUND_CHANGE")) {
			updateMusicSound(intent);
		}
	}

	/**
	 * Clamps the level to 0..100 and maps it to a gain of 1 - ln(100 - level) / ln(100). Level 0
	 * gives 0, 50 about 0.15 and 99 gives 1; 100 gives an infinite gain that the clamp turns into
	 * maxVolume. The gain is applied only while playing, and errors are ignored.
	 */
	private void updateVolume2(int change) {
		Timber.tag(TAG).d("updateVolume() with change = " + change);
		volume = volume + change;
		if (volume < 0)
			volume = 0;
		else if (volume > 100)
			volume = 100;

		float m = (float) Math.log(100 - volume) / (float) Math.log(100);
		float newVolume = 1 - m;
		Timber.tag(TAG).d("updateVolume() with fVolume = " + newVolume);
		if (newVolume < 0)
			newVolume = 0;
		else if (newVolume > maxVolume)
			newVolume = maxVolume;
		try {
			if (mediaPlayer != null && isPlaying2()) {
				mediaPlayer.setVolume(newVolume, newVolume);
			}
		} catch (Exception e) {}
	}

	public void fadeIn2(int duration){
		fadeInFrom(duration, 0);
	}
	/**
	 * Sets the level to curVolume, then raises it by 1 every duration/100 ms (at least 1 ms) on a
	 * daemon Timer thread until it reaches 100; 500 ms gives 5 ms steps. A duration of 0 or less
	 * jumps straight to 100. This timer is not stored, so playTrack cannot cancel it.
	 */
	public void fadeInFrom(int duration, final int curVolume) {
		Timber.tag(TAG).d("fadeIn()");

		if (duration > 0) {
			volume = curVolume;
		} else {
			volume = 100;
		}
		
		updateVolume2(0);
		
		if (duration > 0) {
			
			final Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				public void run() {
					updateVolume2(+1);
					if (volume == 100) {
						timer.cancel();
						timer.purge();
					}
				}
			};
			int step = duration / 100;
			if (step == 0)
				step = 1;
			timer.schedule(task, step, step);
		}
	}

	public void fadeOut2(int duration) {
		fadeOutFrom(duration, 0);
	}

	/**
	 * Starts at 100 and lowers the level by 1 every duration/100 ms until nextVolume. Reaching 0
	 * also stops playback, so fadeOut2(2000) stops the track after 100 steps of 20 ms. A duration
	 * of 0 or less sets nextVolume at once, and a stop that throws ends the timer.
	 */
	public void fadeOutFrom(int duration, final int nextVolume) {
		Timber.tag(TAG).d("fadeOut()");

		if (duration > 0) {
			volume = 100;
		} else {
			volume = nextVolume;
		}
		
		updateVolume2(0);
		
		if (duration > 0) {
			final Timer timer = new Timer(true);
			// Kept so playTrack can cancel a fade-out that is still running.
			fadeOutTimer = timer;
			TimerTask task = new TimerTask() {
				public void run() {
					updateVolume2(-1);
					if (volume == 0) {
						isStopping = false;
						try {
							stopPlayback();
						} catch (Exception e) {
							Timber.tag(TAG).e(e, e.getMessage());
							timer.cancel();
							timer.purge();
							return;
						}
					}

					if (volume == nextVolume) {
						timer.cancel();
						timer.purge();
					}
				}
			};
			int step = duration / 100;
			if (step == 0)
				step = 1;
			timer.schedule(task, step, step);
		}
	}

	private void abandonAudioFocus2() {
		Timber.tag(TAG).d("abandonAudioFocus");
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(afChangeListener);
	}

	/**
	 * This wrapper and the ones below mirror MediaPlayer calls but accept only the listed
	 * playerState values, throwing a bare RuntimeException otherwise, so callers must check the
	 * state or catch.
	 */
	public void pause2(){
		Timber.tag(TAG).d("pause()");
		switch (playerState) {
			case PLAYE_STATE_PLAYING:
			case PLAYE_STATE_PAUSED:
				mediaPlayer.pause();
				playerState = PLAYE_STATE_PAUSED;
				break;
			default:
				throw new RuntimeException();
		}
	}

	public void prepareAsync2() {
		Timber.tag(TAG).d("prepareAsync()");
		switch (playerState) {
			case PLAYE_STATE_STOPPED:
			case PLAYE_STATE_EXITED:
				mediaPlayer.prepareAsync();
				playerState = PLAYE_STATE_PREPARING;
				break;
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * No state check is made here; NONE is the only state the setSource methods accept.
	 */
	public void resetPlayer(){
		Timber.tag(TAG).d("reset()");
		mediaPlayer.reset();
		playerState = PLAYE_STATE_NONE;
	}

	public void seekTo2(int msec){
		Timber.tag(TAG).d("seekTo()");
		switch (playerState) {
			case PLAYE_STATE_PREPARED:
			case PLAYE_STATE_PLAYING:
			case PLAYE_STATE_PAUSED:
			case PLAYE_STATE_COMPLETED:
				mediaPlayer.seekTo(msec);
				break;
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * A failing setDataSource is only printed, leaving the state NONE, so the following
	 * prepareAsync2 throws.
	 */
	public void setSourceFromDescriptor(FileDescriptor dataSourceFD) {
		if (playerState == PLAYE_STATE_NONE) {
			try {
				mediaPlayer.setDataSource(dataSourceFD);
				playerState = PLAYE_STATE_EXITED;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * Same rule as setSourceFromDescriptor, for a URL or path.
	 */
	public void setSourceFromUrl(String dataSourceUrl){
		if (playerState == PLAYE_STATE_NONE) {
			try {
				mediaPlayer.setDataSource(dataSourceUrl);
				playerState = PLAYE_STATE_EXITED;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * PLAYING is accepted so a repeated start does not throw; NONE, PREPARING and STOPPED do
	 * throw.
	 */
	public void startPlayback(){
		Timber.tag(TAG).d("start()");
		switch (playerState) {
			case PLAYE_STATE_PREPARED:
			case PLAYE_STATE_PLAYING:
			case PLAYE_STATE_PAUSED:
			case PLAYE_STATE_COMPLETED:
				mediaPlayer.start();
				playerState = PLAYE_STATE_PLAYING;
				break;
			default:
				throw new RuntimeException();
		}
	}
	
	/**
	 * Also clears prepared. STOPPED is accepted again so repeated stops do not throw, and
	 * prepareAsync2 can re-prepare from STOPPED.
	 */
	public void stopPlayback() {
		Timber.tag(TAG).d("stop()");
		switch (playerState) {
			case PLAYE_STATE_PREPARED:
			case PLAYE_STATE_PLAYING:
			case PLAYE_STATE_STOPPED:
			case PLAYE_STATE_PAUSED:
			case PLAYE_STATE_COMPLETED:
				prepared = false;
				mediaPlayer.stop();
				playerState = PLAYE_STATE_STOPPED;
				break;
			default:
				throw new RuntimeException();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}
}
