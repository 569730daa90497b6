/*
 * Downloads everything a tour needs offline: Mapbox map tiles and a style pack, plus audio, music,
 * image, 3D-object, farewell and lost-warning files queued as WorkManager requests. Start commands
 * are queued to a worker looper and passed to handleCommand. From there startDownload and
 * loadRouteAndDownload fill the progress rows in the shared SessionState, enqueue the work and
 * start a one-second poll. The poll and the tile callbacks feed handleDownloadState, which
 * declares state 8 once all five done flags are true, then either syncs the route and stops or
 * moves on to the next pending route. All state changes go out through one reused stateIntent
 * posted on the event bus, which this service also receives. A lost connection stops the service.
 */
package me.solledor.android.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.amplitude.api.Amplitude;
import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;
import com.mapbox.common.Cancelable;
import com.mapbox.common.NetworkRestriction;
import com.mapbox.common.TileDataDomain;
import com.mapbox.common.TileRegion;
import com.mapbox.common.TileRegionCallback;
import com.mapbox.common.TileRegionError;
import com.mapbox.common.TileRegionLoadOptions;
import com.mapbox.common.TileRegionLoadProgress;
import com.mapbox.common.TileRegionLoadProgressCallback;
import com.mapbox.common.TileStore;
import com.mapbox.common.TilesetDescriptor;
import com.mapbox.geojson.Point;
import com.mapbox.maps.GlyphsRasterizationMode;
import com.mapbox.maps.OfflineManager;
import com.mapbox.maps.ResourceOptions;
import com.mapbox.maps.StylePack;
import com.mapbox.maps.StylePackCallback;
import com.mapbox.maps.StylePackError;
import com.mapbox.maps.StylePackLoadOptions;
import com.mapbox.maps.StylePackLoadProgress;
import com.mapbox.maps.StylePackLoadProgressCallback;
import com.mapbox.maps.TilesetDescriptorOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.broadcast.AndroidCompat;
import app.broadcast.ApiClient;

import event.RoutesEvent;

import app.handler.Message2;
import app.handler.MessageDispatcher;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.model.DownloadItem;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.ImageCard;
import me.solledor.android.model.LightLocation;
import me.solledor.android.model.Object3D;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.Tour;
import me.solledor.android.service.task.FileDownloadWorker;

import media.DownloadCallback;
import media.DownloadFileTask;
import app.media.MediaType2;
import media.RouteCompleteTask;
import app.media.RouteDetailLoader;
import media.RouteSyncTask;

import app.util.FileUtils2;
import app.util.TourRepository;
import app.util.AppPrefs;
import app.util.SolleDorUtils;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 탐색정보들을 가지고있는 App 파일들을 다운로드하는 봉사자
 *
 */
public class AppDownloadService extends Service {

    /**
     * Control values for a running download; the action field starts at DOWNLOAD.
     */
    private enum DownloadAction {
        DOWNLOAD,
        IGNORE,
        CANCEL,
        QUIT
    }
    /**
     * Id of the silent channel that onCreate and onStartCommand create before calling
     * startForeground.
     */
    public static String CHANNEL_ID = "solledor_channel";

    private static final String LOG_TAG = "SolleDor." + AppDownloadService.class.getSimpleName();

    /**
     * Receives each onStartCommand intent on workerLooper, so handleCommand and the download setup
     * it starts run off the main thread.
     */
    private ServiceHandler commandHandler;
    private Looper workerLooper; // A looper to process startService() requests.
    /**
     * Bound to the main looper so that notifyRunnable delivers state posts on the main thread,
     * whichever thread called notifyDownloadState.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts the one shared stateIntent. The extras are read when this runs, not when it was
     * posted, so two quick notifyDownloadState calls can both deliver the later state.
     */
    private final Runnable notifyRunnable = new Runnable() {
        public void run() {
            ApiClient.eventBus.post(stateIntent);
        }
    };
    /**
     * Created by the no-argument constructor during field initialization, so it uses the looper of
     * the thread that builds the service; progressRunnable is rescheduled on it.
     */
    Handler progressHandler = new Handler();

    // get app model
    private PowerManager.WakeLock wakeLock;
    /**
     * Application-wide session state, assigned in handleCommand. It stays null until the first
     * command is handled, and most methods dereference it without a check.
     */
    private SessionState appModel;
    /**
     * Rebuilt by each startTileDownload call; loadStylePack and loadTileRegion need it set first.
     */
    private OfflineManager offlineManager;

    //Stylepack Download
    private Cancelable stylePackTask = null;
    /**
     * Cleared in onDestroy before cancel() is called; the tile-region completion callback checks
     * it for null to tell a cancellation apart from a real failure.
     */
    private Cancelable tileRegionTask = null;

    //Map
    private String mbtileUrl;

    // info about fails
    private int routeState;
    /**
     * Copied into stateIntent as "downloadErrorReason" just before a -1 state is posted.
     */
    private String errorReason;

    // cancel feature
    private DownloadAction action = DownloadAction.DOWNLOAD;

    /**
     * Routes still waiting in list mode. handleCommand takes the first one from the end;
     * handleDownloadState takes later ones from index 0.
     */
    private List<Tour> pendingRoutes;
    /**
     * The full set of progress rows shown to the user. Several methods address rows by position,
     * so the order in which loadRouteAndDownload adds them matters.
     */
    private List<DownloadItem> itemList;
    /**
     * Per-section rows. Their progress values, once stored in appModel, are what the
     * check*DownloadComplete methods count.
     */
    private List<DownloadItem> routeItemList;
    private List<DownloadItem> audioItemList;
    private List<DownloadItem> musicItemList;
    private List<DownloadItem> imageItemList;
    private List<DownloadItem> objectItemList;

    private String lastMessage;
    private String lastStatus;
    private String lastLabel;
    /**
     * The single intent reused for every state broadcast. It is created in onCreate, and
     * notifyDownloadState needs it to exist.
     */
    private Intent stateIntent;

    // download information
    private int queuedCount;
    private int doneCount;
    private int failCount;
    private int retryCount;
    /**
     * List-mode counters: routeIndex is reset in handleDownloadState, and routeCount is refreshed
     * from pendingRoutes.size() whenever the list is read.
     */
    private int routeIndex;
    private int routeCount;
    private int totalItemCount;

    /**
     * The route now downloading. notifyDownloadState reads its title, so it must be set before any
     * state is posted.
     */
    private Tour currentRoute;

    private Uri soundUri;

    // info of route
    private boolean isRouteList;
    private List<LightLocation> musics;
    private List<ImageCard> images;
    private List<Object3D> models3D;

    private List<TourLocation> locations;
    /**
     * Older-style download tasks. Its size picks the executor in executeFileTask, and the retry
     * paths cancel entries 0, 1 or 2 by position.
     */
    private ArrayList<DownloadFileTask> fileTasks = new ArrayList<>();

    private boolean routeLoaded = false;
    /**
     * Set only by the tile-region callbacks; onRouteDataReady copies it into routeDataDone.
     */
    private boolean tileRegionDone = false;

    private HashMap<String, String> extras;

    private HashMap<Integer, Integer> progressByType = new HashMap<>();

    /**
     * Completion flags for each section. handleDownloadState needs all five true to finish. Each
     * is reset only when its section has at least one item, and an empty section turns true on the
     * first poll because 0 of 0 rows counts as complete.
     */
    private boolean audioDone = false;
    private boolean musicDone = false;
    private boolean imageDone = false;
    private boolean objectDone = false;
    private boolean routeDataDone = false;

    /**
     * Re-broadcasts the last routeState and clears the model's current file name. The completion
     * callbacks call it just before stopSelf.
     */
    private void resetDownloadState() {
        notifyDownloadState(routeState);
        appModel.setCurrentDownloadingFileName(null);
    }

    /**
     * Builds a request for AppService tagged with this instance's hashCode as owner and the
     * request code. Replies echo both, and isOwnMessage and the case 201 check rely on them.
     */
    private Intent createServiceIntent(int messageCode) {
        Intent intent = new Intent(this, AppService.class);
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", messageCode);
        return intent;
    }



    /**
     * Sets up an OfflineManager whose TileStore carries the Mapbox access token, then starts the
     * style pack and the tile region. The region is keyed by the route id, so downloading the same
     * route again targets the same region. It returns without doing anything if there is no model
     * or no download route.
     */
    private void startTileDownload(){
        if (appModel == null) {
            return;
        }

        Tour route = appModel.getDownloadRoute();
        if (route == null) {
            return;
        }
        TileStore tileStore = TileStore.create();
        tileStore.setOption("mapbox-access-token",
                TileDataDomain.MAPS,
                new Value(getString(R.string.mapbox_access_token))
        );

        ResourceOptions resourceOptions = new ResourceOptions.Builder()
                .accessToken(getString(R.string.mapbox_access_token))
                .tileStore(tileStore)
                .build();
        offlineManager = new OfflineManager(resourceOptions);

        loadStylePack();
        loadTileRegion(tileStore, route.getId());
    }

    /**
     * Writes the state and the current route title into the shared intent and posts it on the main
     * thread. States -1, -2, -3 and 13 are broadcast but not saved to AppPrefs, so a restart does
     * not resume into an error state. currentRoute must not be null here.
     */
    private void notifyDownloadState(int state) {
        stateIntent.putExtra("downloadState", state);
        stateIntent.putExtra("downloadFileName", currentRoute.getTitle());
        // failure and interruption states are not persisted
        if (state != -2
                && state != -3
                && state != -1
                && state != 13) {
            AppPrefs.setDownloadState(state);
        }
        mainHandler.post(notifyRunnable);
    }

    /**
     * Shows a tap-to-open notification that brings MainActivity forward with loadTo=1. It always
     * uses notification id 0, so each message replaces the previous one. From Android S a
     * PendingIntent must state its mutability, hence FLAG_MUTABLE there and FLAG_ONE_SHOT on older
     * versions.
     */
    private void showNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("loadTo", 1);
        final  int REQUEST_CODE = 0;
        PendingIntent mNotificationPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mNotificationPendingIntent = PendingIntent.getActivity(this, REQUEST_CODE,
                    intent, PendingIntent.FLAG_MUTABLE);
        } else {
            mNotificationPendingIntent = PendingIntent.getActivity(this, REQUEST_CODE,
                    intent, PendingIntent.FLAG_ONE_SHOT);
        }
        NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);
        String channelId = "me.solledor.android.ONE";
        // Creating a channel that already exists does not add a new one, so running this on every
        // call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel One", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(notificationChannel);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder( this, channelId )
                .setSmallIcon( R.drawable.ic_stat_notif_small )
                .setContentTitle( getString( R.string.app_name ) )
                .setPriority( NotificationCompat.PRIORITY_HIGH )
                .setStyle( new NotificationCompat.BigTextStyle().bigText( message ) )
                .setContentText( message )
                .setAutoCancel( true )
                .setSound(defaultSoundUri)
                .setContentIntent( mNotificationPendingIntent );


        manager.notify( 0 , nBuilder.build() );
    }

    /**
     * Sets the title of itemList row 1 from the download type. Type 1 uses a resource id given as
     * a number. Type 2 picks free, purchased or purchasing text. Any other type keeps the default
     * tour text. It also marks itemList row 1 and routeItemList row 0 complete, so
     * loadRouteAndDownload must build those rows first.
     */
    private void updateDownloadTitle(Tour route) {
        String downloadTitle = getString(R.string.alert_downloading_tour);
        switch (appModel.getDownloadType()) {
            case 1:
                downloadTitle = getString(2131951950);
                break;
            case 2:
                if (route.isFree()) {
                    downloadTitle = getString(R.string.alert_downloading_tour);
                } else if (route.isPurchased()) {
                    downloadTitle = getString(R.string.alert_downloading_items);
                } else {
                    downloadTitle = getString(R.string.alert_purchasing_route);
                }
                break;
            default:
                break;
        }
        itemList.get(1).setTitle(downloadTitle);
        itemList.get(1).setDownloadProgressValue(100);
        routeItemList.get(0).setDownloadProgressValue(100);
    }

    /**
     * Runs with check=true, so a route that arrives with no media is first fetched in full from
     * the server.
     */
    private void startDownload() {
        loadRouteAndDownload(true);
    }

    /**
     * Rebuilds every progress row, starts the map download when needed and enqueues one
     * WorkManager request per media file. For example, a route with 3 locations, 1 music track, no
     * images and no objects gives totalItemCount 4 and proceeds. With 0 items and check=true it
     * instead asks the server for route detail; the reply calls back here with check=false, so a
     * route that is still empty is not fetched again.
     */
    private void loadRouteAndDownload(boolean check) {

        if (currentRoute == null) {
            return;
        }
        if (appModel.getDownloadType() != 1) {
            Amplitude.getInstance().logEvent("Download Started");
        }
        mbtileUrl = currentRoute.getMbtile();

        locations = currentRoute.getLocations();
        musics = currentRoute.getMusics();
        images = currentRoute.getImages();
        models3D = currentRoute.get3DObjects();
        // The per-section lists are fields, and the later loops read them instead of the model's
        // copies.
        totalItemCount = locations.size() + musics.size() + images.size() + models3D.size();
        appModel.setCurrentDownloadingFileName(currentRoute.getTitle());

        if (totalItemCount == 0 && check) {
            downloadPurchasedRoute();
            return;
        }

        // update route title & progress bar
        Tour route = appModel.getDownloadRoute();
        if (route == null) {
            return;
        }
        // The model's own list is cleared in place and refilled, so anything already holding this
        // list sees the new rows.
        itemList = appModel.getDownloadItemList();
        itemList.clear();
        progressByType.clear();
        // No tiles are fetched for download type 1 or for indoor routes (see the check before
        // startTileDownload), so route data counts as done from the start in those cases.
        routeState = 0;
        if (appModel.getDownloadType() != 1) {
            routeDataDone = false;
        } else {
            routeDataDone = true;
        }
        if (route.isIndoor()) {
            routeDataDone = true;
        }

        routeItemList = new ArrayList<>();
        audioItemList = new ArrayList<>();
        musicItemList = new ArrayList<>();
        imageItemList = new ArrayList<>();
        objectItemList = new ArrayList<>();
        // lostWarning is 100 only when the farewell clip is null, and it is used as the starting
        // value of the farewell row, which is added only when that clip is not null. So the
        // farewell row always starts at 0. farewellAudio works the same way for the lost-warning
        // row.
        int lostWarning = 0;
        if(currentRoute.getFarewellAudio()==null){
            lostWarning = 100;
        }
        int farewellAudio = 0;
        if(currentRoute.getLostWarning()==null){
            farewellAudio = 100;
        }
        // The first three rows are fixed at positions 0, 1 and 2. Rows 3, 4 and 5 are then written
        // by position in updateMbtileProgress, updateRouteProgress and updateLostWarningProgress,
        // whichever optional rows ended up there.
        itemList.add(new DownloadItem(getString(R.string.label_checking_large_files), 100, 0));
        itemList.add(new DownloadItem(getString(R.string.alert_downloading_tour), 0, 1));
        itemList.add(new DownloadItem(getString(R.string.label_completed), 100, 2));

        // In routeItemList the map row, when present, lands at position 2, which is the row the
        // tile progress callback writes.
        routeItemList.add(new DownloadItem(getString(R.string.alert_downloading_tour), 0, 1));
        routeItemList.add(new DownloadItem(getString(R.string.label_completed), 100, 2));
        if (appModel.getDownloadType() != 1 && !currentRoute.isIndoor()) {
            itemList.add(new DownloadItem(getString(R.string.download_route_solledor), 0, 3));
            routeItemList.add(new DownloadItem(getString(R.string.download_route_solledor), 0, 3));
        }
        if(appModel.getDownloadRoute()!=null && (appModel.getDownloadRoute().getFarewellAudio() != null) ) {
            itemList.add(new DownloadItem(getString(R.string.farewell_file), lostWarning, 4));
            routeItemList.add(new DownloadItem(getString(R.string.farewell_file), lostWarning, 4));
        }
        if(appModel.getDownloadRoute()!=null && (appModel.getDownloadRoute().getLostWarning() != null) ) {
            itemList.add(new DownloadItem(getString(R.string.lost_warning_file), farewellAudio, 5));
            routeItemList.add(new DownloadItem(getString(R.string.lost_warning_file), farewellAudio, 5));
        }

        // A section header created already complete, like the other header rows below.
        itemList.add(new DownloadItem(getString(2131951961), 100, 6));



        updateDownloadTitle(route);

        // Resets the byte counters carried by the shared intent. The state 6 posted below echoes
        // back to this service, and updateMbtileProgress reads 0 of 100 from it, setting row 3 to
        // 0.
        stateIntent.putExtra("downloadedBytesSoFar", 0);
        stateIntent.putExtra("downloadTotalBytes", 100);
        // This local list shadows the locations field. It comes from appModel.getDownloadRoute(),
        // while the work requests below use this.locations taken from currentRoute.
        List<TourLocation> locations = appModel.getDownloadRoute().getLocations();
        for (int i = 0, size = locations.size(); i < size; i++) {
            itemList.add(new DownloadItem(locations.get(i).getTitle(), 0, 7));
            audioItemList.add(new DownloadItem(locations.get(i).getTitle(), 0, 7));
        }

        List<LightLocation> musics = appModel.getDownloadRoute().getMusics();
        // Header rows of types 8, 10 and 12 are added only when their section has items, so the
        // positions of the following rows depend on what the route contains.
        if (musics.size() > 0) {
            itemList.add(new DownloadItem(getString(R.string.label_music_files), 100, 8));
            for (int i = 0, size = musics.size(); i < size; i++) {
                itemList.add(new DownloadItem(musics.get(i).getTitle(), 0, 9));
                musicItemList.add(new DownloadItem(musics.get(i).getTitle(), 0, 9));
            }

        }

        List<ImageCard> images = appModel.getDownloadRoute().getImages();
        if (images.size() > 0) {
            itemList.add(new DownloadItem(getString(R.string.label_image_files), 100, 10));
            for (int i = 0, size = images.size(); i < size; i++) {
                itemList.add(new DownloadItem(images.get(i).getTitle(), 0, 11));
                imageItemList.add(new DownloadItem(images.get(i).getTitle(), 0, 11));
            }

        }

        List<Object3D> objects = appModel.getDownloadRoute().get3DObjects();
        if (objects.size() > 0) {
            itemList.add(new DownloadItem(getString(R.string.label_3d_object), 100, 12));
            for (int i = 0, size = objects.size(); i < size; i++) {
                itemList.add(new DownloadItem(objects.get(i).getTitle(), 0, 13));
                objectItemList.add(new DownloadItem(objects.get(i).getTitle(), 0, 13));
            }

        }

        // If storing the lists fails, the error is printed and the download goes on with whatever
        // was stored.
        try {
            appModel.setDownloadItemList(itemList);
            appModel.setDownloadRouteItemList(routeItemList);
            appModel.setDownloadAudioItemList(audioItemList);
            appModel.setDownloadMusicItemList(musicItemList);
            appModel.setDownloadImageItemList(imageItemList);
            appModel.setDownloadObjectItemList(objectItemList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Announces state 6. Because the service subscribes to its own posts, this also runs
        // handleDownloadState once with the intent's extras.
        notifyDownloadState(6);

        fileTasks.clear();
        String folderPath = FileUtils2.getDownloadDir(AppDownloadService.this, currentRoute.getId());
        FileUtils2.buildFileName(currentRoute.getId(), currentRoute.getMbtile());
        // The same condition that decided whether the map row was added and whether routeDataDone
        // started false.
        if (appModel.getDownloadType() != 1 && !currentRoute.isIndoor()) {
            startTileDownload();
        }
        List<OneTimeWorkRequest> workRequests = new ArrayList<>();
        if(appModel.getDownloadRoute()!=null && (appModel.getDownloadRoute().getFarewellAudio() != null) ) {
            // With the new download method the stored name is built from the route id and the URL;
            // otherwise it is the name taken from the URL. The clip is queued with index 0.
            String fileNameNew = FileUtils2.buildFileName(currentRoute.getId(), currentRoute.getFarewellAudio().getClipUrl());
            String fileName = fileNameNew;
            if (!currentRoute.getNewDownloadMethod()) {
                fileName = FileUtils2.getFileNameFromUrl(currentRoute.getFarewellAudio().getClipUrl());
            }
            workRequests.add(createDownloadWorkRequest(currentRoute.getFarewellAudio().getClipUrl(), fileName, folderPath, currentRoute.getFarewellAudio().getClipMD5(), MediaType2.FAREWELL, 0));
        }
        if(appModel.getDownloadRoute()!=null && (appModel.getDownloadRoute().getLostWarning() != null) ) {
            String fileNameNew = FileUtils2.buildFileName(currentRoute.getId(), currentRoute.getLostWarning().getClipUrl());
            String fileName = fileNameNew;
            if (!currentRoute.getNewDownloadMethod()) {
                fileName = FileUtils2.getFileNameFromUrl(currentRoute.getLostWarning().getClipUrl());
            }
            workRequests.add(createDownloadWorkRequest(currentRoute.getLostWarning().getClipUrl(), fileName, folderPath, currentRoute.getLostWarning().getClipMD5(), MediaType2.LOST_WARNING, 0));
        }

        // Adds 100 for each location whose file name equals the placeholder text. A non-zero total
        // sends one "Invalid ClipUrl" analytics event for the route, but the downloads are still
        // queued.
        int numOfComplete = 0;
        for (int i = 0, size = this.locations.size(); i < size; i++) {
                String fileNameNew = FileUtils2.buildFileName(this.locations.get(i).getId(), this.locations.get(i).getClipUrl());
                String fileName = fileNameNew;
                if (!currentRoute.getNewDownloadMethod()) {
                    fileName = FileUtils2.getFileNameFromUrl(this.locations.get(i).getClipUrl());
                }
                // The request index is the position in the locations list, which matches the order
                // of the audio rows added above.
                workRequests.add(createDownloadWorkRequest(this.locations.get(i).getClipUrl(), fileName, folderPath, this.locations.get(i).getClipMD5(), MediaType2.AUDIO, i));
                audioDone = false;
                if(fileName.equalsIgnoreCase("purchase route to access")){
                    numOfComplete = numOfComplete +100;
                }

        }
        if(numOfComplete!=0) {
            JSONObject properties = new JSONObject();
            try {
                properties.put("Name", currentRoute.getTitle());
                properties.put("Id",currentRoute.getId());
                properties.put("url","purchase route to access");
            } catch (JSONException e){
            }
            Amplitude.getInstance().logEvent("Invalid ClipUrl", properties);
        }
        for (int i = 0, size = this.musics.size(); i < size; i++) {
            String fileNameNew = FileUtils2.buildFileName( this.musics.get(i).getId(), this.musics.get(i).getClipUrl());
            String fileName = fileNameNew;
            if (!currentRoute.getNewDownloadMethod()) {
                fileName = FileUtils2.getFileNameFromUrl(this.musics.get(i).getClipUrl());
            }
            workRequests.add(createDownloadWorkRequest(this.musics.get(i).getClipUrl(), fileName, folderPath, this.musics.get(i).getClipMD5(), MediaType2.MUSIC, i));
            Timber.tag(LOG_TAG).d("file name =" + fileName);
            Timber.tag(LOG_TAG).d("folderPath =" + folderPath);
            Timber.tag(LOG_TAG).d("mMusicList.get(i).getClipUrl() =" + this.musics.get(i).getClipUrl());
            musicDone = false;

        }
        for (int i = 0, size = this.images.size(); i < size; i++) {
            ImageCard card = this.images.get(i);
            String fileNameNew = FileUtils2.buildFileName(card.getId(), card.getImageUrl());
            String fileName = fileNameNew;
            if (!currentRoute.getNewDownloadMethod()) {
                fileName = FileUtils2.getFileNameFromUrl(card.getImageUrl());
            }
            workRequests.add(createDownloadWorkRequest(card.getImageUrl(), fileName, folderPath, card.getImageMd5(), MediaType2.IMAGE, i));
            Timber.tag(LOG_TAG).d("file name =" + fileName);
            Timber.tag(LOG_TAG).d("folderPath =" + folderPath);
            Timber.tag(LOG_TAG).d("mImageList.get(i).getImageUrl() =" + card.getImageUrl());
            imageDone = false;

        }
        for (int i = 0, size = models3D.size(); i < size; i++) {
            // 3D object names are built from the route id rather than the object's own id, and no
            // MD5 is passed for them.
            String fileNameNew = FileUtils2.buildFileName(currentRoute.getId(), models3D.get(i).getUrl());
            String fileName = fileNameNew;
            if (!currentRoute.getNewDownloadMethod()) {
                fileName = FileUtils2.getFileNameFromUrl(models3D.get(i).getUrl());
            }
            workRequests.add(createDownloadWorkRequest(models3D.get(i).getUrl(), fileName, folderPath, null,MediaType2.OBJECT, i));
            Timber.tag(LOG_TAG).d("file name =" + fileName);
            Timber.tag(LOG_TAG).d("folderPath =" + folderPath);
            Timber.tag(LOG_TAG).d("mObjectList.get(i).getUrl() =" + models3D.get(i).getUrl());
            objectDone = false;

        }


        // Work is enqueued and polling started only if at least one file exists. With no files,
        // only the tile callbacks can bring handleDownloadState to completion.
        if (!workRequests.isEmpty()) {
            WorkManager.getInstance(this).enqueue(workRequests);
            startProgressPolling();
        }
    }

    /**
     * Counts rows whose progress is exactly 100. For example [100, 100, 40] gives 2 of 3, so
     * objectDone stays as it was. The analytics event fires only on the change from not done to
     * done, and the flag is never set back to false here.
     */
    private void checkObjectDownloadComplete() {
        int count = 0;
        for (int i = 0; i < appModel.getDownloadObjectItemList().size(); i++) {
            if (appModel.getDownloadObjectItemList().get(i).getDownloadProgressValue() == 100) {
                count ++;
            }
        }
        if (count == appModel.getDownloadObjectItemList().size()) {
            if (appModel.getDownloadType() != 1 && !objectDone) {
                Amplitude.getInstance().logEvent("Download Completed: 3D Objects");
            }
            objectDone = true;
        }

    }

    /**
     * Same count as the other checks, over the audio rows. It is the only check whose flag was
     * reset once for each location queued.
     */
    private void checkAudioDownloadComplete() {
        int count = 0;
        for (int i = 0; i < appModel.getDownloadAudioItemList().size(); i++) {
            if (appModel.getDownloadAudioItemList().get(i).getDownloadProgressValue() == 100) {
                count ++;
            }
        }
        if (count == appModel.getDownloadAudioItemList().size()) {
            if (appModel.getDownloadType() != 1 && !audioDone) {
                Amplitude.getInstance().logEvent("Download Completed: Audio");
            }
            audioDone = true;
        }

    }

    /**
     * The central state machine, fed by bus posts, the one-second poll and onRouteDataReady. The
     * last two pass an empty intent, which reads as state 0 and skips the per-state updates.
     * Setting routeState to 8 before any async work keeps the completion branch from running
     * twice, since the poll keeps calling here every second until stopSelf takes effect.
     */
    private void handleDownloadState(Intent intent) {
        int downloadState = intent.getIntExtra("downloadState", 0);
        switch (downloadState) {
            case 6:
                updateMbtileProgress(intent);
                break;
            case 10:
                updateRouteProgress(intent);
                break;
            case 14:
                updateLostWarningProgress(intent);
                break;
        }

        // Skipping the map makes route data count as done whatever the tile region's state.
        if (appModel.isSkipDownloadMap()) {
            routeDataDone = true;
        }

        if (routeDataDone && audioDone && imageDone && musicDone && objectDone) {
            // 8: everything of the route has been downloaded
            if (routeState == 8) {
                return;
            }

            routeState = 8;
            // Saved at once so the completed state outlives the service, unlike the error states
            // filtered out in notifyDownloadState.
            AppPrefs.setDownloadState(routeState);

            if (!isRouteList) { // this means single route

                if (appModel.getDownloadType() != 1) {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Name", currentRoute.getTitle());
                    }catch (JSONException e){
                    }
                    Amplitude.getInstance().logEvent("Download Complete", properties);
                }
                if (appModel.getDownloadType() != 1) {
                    // Purchase history is recorded and the route is flagged for the new naming
                    // before the sync task runs on it.
                    TourRepository.recordPurchaseHistory(currentRoute.getId());
                    currentRoute.setNewDownloadMethod(true);
                    // Only after the sync completes are the model's download fields cleared, the
                    // offline notification shown and the service stopped.
                    new RouteSyncTask(new DownloadCallback() {
                        @Override
                        public void onComplete() {

                            JSONObject properties = new JSONObject();

                            try {
                                properties.put("id", currentRoute.getId());
                                properties.put("name", currentRoute.getTitle());
                                properties.put("isDownloaded", currentRoute.isDownloaded());
                                properties.put("isPurchased", currentRoute.isPurchased());
                                properties.put("locations", currentRoute.getLocations().size());
                            } catch (Exception e) {
                                Timber.tag(LOG_TAG).e(e, e.getMessage());
                            }

                            Amplitude.getInstance().logEvent("Sync Route Completed", properties);

                            appModel.setMonitoredRoute(currentRoute);
                            appModel.setCurrentRoute(currentRoute);
                            appModel.setDownloadFileComplete(true);
                            appModel.setDownloadType(0);
                            appModel.setDownloadRoute(null);
                            String msg = null;


                            msg = String.format(getString(R.string.tour_available_use_offline), currentRoute.getTitle());
                            showNotification(msg);
                            appModel.setRoutePaidId("");
                            resetDownloadState();
                            stopSelf(); // All stop
                            System.out.println("-----AppDownloadService--------------stop------");
                        }
                    }).execute(currentRoute);
                }else {
                    // Download type 1 skips analytics and purchase history; it only runs the
                    // completion task before stopping.
                    new RouteCompleteTask(new DownloadCallback() {
                        @Override
                        public void onComplete() {
                            resetDownloadState();
                            stopSelf();
                        }
                    }).execute(currentRoute);
                }

            } else { // list of routes

                // The current route was already taken from pendingRoutes in handleCommand, so a
                // size above zero means another route is waiting.
                routeIndex = 0;
                routeCount = pendingRoutes.size(); // number of downloads
                Timber.tag(LOG_TAG).d("===== [download list] number of routes : " + routeCount);
                if (routeCount > 0) {
                    new RouteSyncTask().execute(currentRoute);
                    JSONObject properties = new JSONObject();
                    if (appModel.getDownloadType() != 1) {
                        try {
                            properties.put("Name", currentRoute.getTitle());
                        }catch (JSONException e){
                        }
                        Amplitude.getInstance().logEvent("Download Complete", properties);
                    }

                    if (currentRoute != null) {
                        appModel.getDownloadedRouteList().remove(currentRoute);
                    }

                    // This removal matters for routes that came in at index 0. The next route is
                    // then read from the head of the list, and startDownload resets routeState to
                    // 0 so its own completion can be detected.
                    pendingRoutes.remove(currentRoute);

                    currentRoute = pendingRoutes.get(0);
                    appModel.setDownloadRoute(currentRoute);
                    properties = new JSONObject();
                    try {
                        properties.put("Name", currentRoute.getTitle());
                        properties.put("Type", "Already Purchased ");
                        properties.put("Source", "My Tours Dialogue");
                    } catch (JSONException e){
                    }
                    Amplitude.getInstance().logEvent("Download", properties);

                    Timber.tag(LOG_TAG).d("===== [download list] send broadcast download next route");
                    startDownload();
                } else {
                    // The poll and onRouteDataReady pass state 0, so this event is logged only
                    // when the incoming intent itself carried state 8.
                    if (downloadState == 8 && appModel.getDownloadType() != 1) {
                        JSONObject properties = new JSONObject();
                        properties = new JSONObject();
                        try {
                            properties.put("Name", currentRoute.getTitle());
                        } catch (JSONException e){
                        }
                        Amplitude.getInstance().logEvent("Download Complete", properties);
                    } // if

                    new RouteSyncTask().execute(currentRoute);

                    routeState = 8;
                    AppPrefs.setDownloadState(routeState);
                    // This post echoes back to handleDownloadState, where routeState is already 8,
                    // so it returns early.
                    notifyDownloadState(routeState);

                    appModel.setCurrentDownloadingFileName(null);
                    appModel.setDownloadFileComplete(true);
                    appModel.setDownloadType(0);
                    appModel.setDownloadRoute(null);
                    String msg = getString(R.string.tours_available_use_offline);
                    showNotification(msg);
                    Timber.tag(LOG_TAG).d("===== [download list] All routes is downloaded");
                    // The stop is delayed 2000 ms, which leaves the posted state and the
                    // notification time to be handled first.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            stopSelf();

                        }
                    }, 2000);

                }
            } // else

        } else if (downloadState != 6 && downloadState != 16 && audioDone && imageDone && musicDone && objectDone) {
            // Media files are done but route data is not. This is not sent while handling a state
            // 6 update or the echo of its own state 16.
            notifyDownloadState(16);

        } // else if
    }

    /**
     * Turns the byte counts into a percentage, or 0 when the total is not positive. For example,
     * 30 of 120 gives 25. The value goes to the first type-4 row in routeItemList and to itemList
     * position 4, and only when itemList has more than 4 rows.
     */
    private void updateRouteProgress(Intent intent) {
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int downloadTotalBytes = intent.getIntExtra("downloadTotalBytes", 0);
        if (4 < appModel.getDownloadItemList().size()) {
            for (int i = 0; i < appModel.getDownloadRouteItemList().size(); i++) {

                if (appModel.getDownloadRouteItemList().get(i).getType() == 4) {

                    appModel.getDownloadRouteItemList().get(i).setDownloadProgressValue(downloadTotalBytes <= 0 ? 0 : (downloadedBytesSoFar * 100 / downloadTotalBytes));
                    break;
                }
            }
            appModel.getDownloadItemList().get(4).setDownloadProgressValue(downloadTotalBytes <= 0 ? 0 : (downloadedBytesSoFar * 100 / downloadTotalBytes));


        }
    }

    private void checkImageDownloadComplete() {
        int count = 0;
        for (int i = 0; i < appModel.getDownloadImageItemList().size(); i++) {
            if (appModel.getDownloadImageItemList().get(i).getDownloadProgressValue() == 100) {
                count ++;
            }
        }
        if (count == appModel.getDownloadImageItemList().size()) {
            if (appModel.getDownloadType() != 1 && !imageDone) {
                Amplitude.getInstance().logEvent("Download Completed: Images");
            }
            imageDone = true;
        }

    }

    /**
     * Handles state 14. downloadedBytesSoFar doubles as a status here: 100 means completed, -2
     * leaves things alone, and -1 starts a new download. The percentage is then written to the
     * type-5 route row and to itemList position 5, provided itemList has more than 5 rows.
     */
    private void updateLostWarningProgress(Intent intent) {
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int downloadTotalBytes = intent.getIntExtra("downloadTotalBytes", 0);
        int numberOfFiles = appModel.getDownloadItemList().size();
        // The lost-warning task sits at fileTasks position 1, or position 2 when a farewell clip
        // is present, so the retry cancels that entry.
        int numberOfLost = 1;
        if (appModel.getDownloadRoute().getFarewellAudio() != null) {
            numberOfLost = 2;
        }
        if (5 < numberOfFiles) {
            // retry logic
            if (downloadedBytesSoFar == 100) {
                // completed!!
            } else if (downloadedBytesSoFar == -2) {
                // do nothing
            } else if (downloadedBytesSoFar == -1) {
                // redownload file
                String folderPath = FileUtils2.getDownloadDir(AppDownloadService.this, currentRoute.getId());
                // The file name is rebuilt the same way loadRouteAndDownload builds it, so the
                // retry writes over the same file.
                String mLostWarningFileNameNew = FileUtils2.buildFileName(currentRoute.getId(), currentRoute.getLostWarning().getClipUrl());
                String mLostWarningFileName = mLostWarningFileNameNew;
                if (!currentRoute.getNewDownloadMethod()) {
                    mLostWarningFileName = FileUtils2.getFileNameFromUrl(currentRoute.getLostWarning().getClipUrl());
                }

                Timber.tag(LOG_TAG).d("redownload file : " + mLostWarningFileName);

                fileTasks.get(numberOfLost).cancel(true);
                executeFileTask(new DownloadFileTask(this, false, false, true, false, false, 0, 0, currentRoute.getLostWarning().getClipMD5()),
                        currentRoute.getLostWarning().getClipUrl(), mLostWarningFileName, folderPath);

            } // else
            for (int i = 0; i < appModel.getDownloadRouteItemList().size(); i++) {

                if (appModel.getDownloadRouteItemList().get(i).getType() == 5) {

                    appModel.getDownloadRouteItemList().get(i).setDownloadProgressValue(downloadTotalBytes <= 0 ? 0 : (downloadedBytesSoFar * 100 / downloadTotalBytes));
                    break;
                }
            }
            appModel.getDownloadItemList().get(5).setDownloadProgressValue(downloadTotalBytes <= 0 ? 0 : (downloadedBytesSoFar * 100 / downloadTotalBytes));

        }
    }

    /**
     * Handles state 6. A status of 100 or -2 marks route data done. A status of -1 cancels
     * fileTasks entry 0 and downloads the mbtile file again, checked against its MD5. For download
     * type 1 the percentage is not written to itemList position 3.
     */
    private void updateMbtileProgress(Intent intent) {
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int downloadTotalBytes = intent.getIntExtra("downloadTotalBytes", 0);
        if (3 < appModel.getDownloadItemList().size()) {
            // retry logic
            if (downloadedBytesSoFar == 100) {
                // completed. last download
                routeDataDone = true;
            } else if (downloadedBytesSoFar == -2) {
                routeDataDone = true;
            } else if (downloadedBytesSoFar == -1) {
                // redownload file
                String folderPath = FileUtils2.getDownloadDir(AppDownloadService.this, currentRoute.getId());
                String mMapFileNameNew = FileUtils2.buildFileName(currentRoute.getId(), currentRoute.getMbtile());
                String mMapFileName = mMapFileNameNew;
                if (!currentRoute.getNewDownloadMethod()) {
                    mMapFileName = FileUtils2.getFileNameFromUrl(currentRoute.getMbtile());
                }

                Timber.tag(LOG_TAG).d("redownload file : " + mMapFileName);

                fileTasks.get(0).cancel(true);
                executeFileTask(new DownloadFileTask(this, true, false, false, false, false, 0, 0, currentRoute.getMbtileMD5()), currentRoute.getMbtile(), mMapFileName, folderPath);


            } // else

            if (appModel.getDownloadType() != 1) {
                appModel.getDownloadItemList().get(3).setDownloadProgressValue(downloadTotalBytes <= 0 ? 0 : (downloadedBytesSoFar * 100 / downloadTotalBytes));
            }

        }
    }

    /**
     * Same completion count as the other checks, over the music rows. musicDone decides, with the
     * other flags, whether handleDownloadState finishes.
     */
    private void checkMusicDownloadComplete() {
        int count = 0;
        for (int i = 0; i < appModel.getDownloadMusicItemList().size(); i++) {
            if (appModel.getDownloadMusicItemList().get(i).getDownloadProgressValue() == 100) {
                count ++;
            }
        }
        if (count == appModel.getDownloadMusicItemList().size()) {

            if (appModel.getDownloadType() != 1 && !musicDone) {
                Amplitude.getInstance().logEvent("Download Completed: Music");
            }
            musicDone = true;
        }

    }

    /**
     * Replies carry the hashCode this instance put in its AppService request. Messages with any
     * other owner are logged and ignored, so two requesters on the same bus do not take each
     * other's replies.
     */
    private boolean isOwnMessage(Message2 msg) {
        if (msg.requestOwner != this.hashCode()) {
            Timber.tag(LOG_TAG).d("checkOwner false (%d:%d)", msg.requestOwner, this.hashCode());
            return false;
        }
        return true;
    }

    /**
     * Asks the server for the full route when the local copy has no media, sending the route id
     * and the user's language code, or "All" when none is set. The reply arrives on the bus as
     * code 201, or 301 on error.
     */
    private void downloadPurchasedRoute() {
        Timber.tag(LOG_TAG).i("[downloadPurchasedRoute]:");
        Tour route = appModel.getDownloadRoute();
        if (route == null) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("id", String.valueOf(route.getId()));

        String languageCode = AppPrefs.getUserLanguageCode();
        if (languageCode.isEmpty())
            languageCode = "All";

        data.putString("language_code",languageCode);

        Message2 msg = new Message2();
        msg.code = 104;
        msg.data = data;

        // handled here directly instead of being posted
        handleMessage(msg);
        return;
    }

    /**
     * Both callbacks are empty, so the style pack's progress and result never change any done
     * flag; only the tile region decides routeDataDone.
     */
    private void loadStylePack(){
        StylePackLoadOptions stylePackLoadOptions = new StylePackLoadOptions.Builder()
                .glyphsRasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                .metadata(new Value("solledor-style-pack")) // arbitrary metadata. Can be used to identify the style pack
                .build();

        stylePackTask = offlineManager.loadStylePack(
                getString(R.string.mapbox_style_url),
                stylePackLoadOptions,
                new StylePackLoadProgressCallback() {
                    @Override
                    public void run(@NonNull StylePackLoadProgress stylePackLoadProgress) {
                    }
                },
                new StylePackCallback() {
                    @Override
                    public void run(@NonNull Expected<StylePackError, StylePack> expected) {
                    }
                }
                );
    }

    /**
     * Loads zoom levels 0 to 16 around a single point: the first location, or the route's own
     * coordinates when it has no locations. An expired tile is accepted and any network may be
     * used.
     */
    private void loadTileRegion(TileStore tileStore, String tileRegionId) {

        TilesetDescriptor tilesetDescriptor = offlineManager.createTilesetDescriptor(
                new TilesetDescriptorOptions.Builder()
                .styleURI(getString(R.string.mapbox_style_url))
                .minZoom((byte) 0)
                .maxZoom((byte) 16)
                .build());

        Point point = null;
        if(locations!= null && !locations.isEmpty()){
            point = Point.fromLngLat(locations.get(0).getLongitude(), locations.get(0).getLatitude());
        } else {
            point = Point.fromLngLat(currentRoute.getLongitude(), currentRoute.getLatitude());
        }

        List<TilesetDescriptor> tilesetDescriptors = new ArrayList<>();
        tilesetDescriptors.add(tilesetDescriptor);

        TileRegionLoadOptions tileRegionLoadOptions = new TileRegionLoadOptions.Builder()
                .geometry(point) // 위도, 경도
                .descriptors(tilesetDescriptors) // tilesetDescriptor 사용
                .metadata(new Value("solledor-tile-region")) // arbitrary metadata. Can be used to identify the tile region
                .acceptExpired(true)
                .networkRestriction(NetworkRestriction.NONE)
                .build();

        tileRegionTask = tileStore.loadTileRegion(
                tileRegionId,
                tileRegionLoadOptions,
                new TileRegionLoadProgressCallback() {
                    @Override
                    public void run(@NonNull TileRegionLoadProgress tileRegionLoadProgress) {
                        // The percentage is completed count times 100 divided by the required
                        // count. For example, 45 of 180 gives 25. When it reaches 100 this
                        // callback and the completion callback can both call onRouteDataReady; the
                        // analytics event there is guarded by routeDataDone.
                        if(tileRegionLoadProgress.getRequiredResourceCount() > 0) {
                            int progress = (int) (tileRegionLoadProgress.getCompletedResourceCount() * 100 / tileRegionLoadProgress.getRequiredResourceCount());

                            // Position 2 of routeItemList is the map row, which exists whenever
                            // tiles are downloading.
                            appModel.getDownloadRouteItemList().get(2).setDownloadProgressValue(progress);
                            if ((int) (tileRegionLoadProgress.getCompletedResourceCount() * 100 / tileRegionLoadProgress.getRequiredResourceCount()) >= 100) {
                                tileRegionDone = true;
                                onRouteDataReady();
                            }
                        }
                    }
                },
                new TileRegionCallback() {
                    @Override
                    public void run(@NonNull Expected<TileRegionError, TileRegion> expected) {
                        // An error leaves tileRegionDone false. Unless the map is skipped or the
                        // load was cancelled in onDestroy, the failure is reported with state -1
                        // and the service stops.
                        if (expected.isValue()) {
                            tileRegionDone = true;
                            onRouteDataReady();
                        } else if (!appModel.isSkipDownloadMap() && tileRegionTask != null) {
                            errorReason = expected.getError().getMessage();
                            stateIntent.putExtra("downloadErrorReason", errorReason);
                            notifyDownloadState(-1);
                            stopSelf();
                        }
                    }
                }
        );
    }

    /**
     * The pools have 2, 3 and 10 threads; executeFileTask picks one from the size of fileTasks.
     */
    private final ExecutorService smallPool = Executors.newFixedThreadPool(2);
    private final ExecutorService mediumPool = Executors.newFixedThreadPool(3);
    private final ExecutorService largePool = Executors.newFixedThreadPool(10);

    /**
     * Picks an executor by the size of fileTasks. Above 100 it uses the large pool, above 60 the
     * medium pool, above 20 the small pool, and otherwise the task's default execute. For example,
     * 45 tasks go to the small pool. A failure to start cancels the task and posts state 13, which
     * is not saved.
     */
    private void executeFileTask(DownloadFileTask task, String url, String fileName, String folderPath) {
        try {
            if (fileTasks.size() > 100) {
                task.executeOnExecutor(largePool, url, fileName, folderPath); // Execute on a custom executor
            } else if (fileTasks.size() > 60) {
                task.executeOnExecutor(mediumPool, url, fileName, folderPath); // Execute on a custom executor
            } else if (fileTasks.size() > 20) {
                task.executeOnExecutor(smallPool, url, fileName, folderPath); // Execute on a custom executor
            } else {
                task.execute(url, fileName, folderPath); // Execute on the default executor
            }
        } catch (IllegalStateException e) {
            Timber.tag(LOG_TAG).e(e);
            task.cancel(true);
            notifyDownloadState(13);
        } catch (Exception e) {
            // There was a problem
            Timber.tag(LOG_TAG).e(e);
            task.cancel(true);
            notifyDownloadState(13);
        }

    }
    /**
     * Copies tileRegionDone into routeDataDone and runs the state machine with an empty intent.
     * The analytics event fires only while routeDataDone was still false.
     */
    private void onRouteDataReady(){
        if (appModel.getDownloadType() != 1 && !routeDataDone) {
            Amplitude.getInstance().logEvent("Download Completed: Route Data");
        }
        routeDataDone = tileRegionDone;
        handleDownloadState(new Intent());
    }

    /**
     * Builds a one-off FileDownloadWorker request. Its input holds the URL, file name, folder,
     * expected MD5 (null for 3D objects), the media type as a string and the item's position in
     * its section. All requests carry the tag "download_work".
     */
    private OneTimeWorkRequest createDownloadWorkRequest(String url, String fileName, String folderPath, String md5, MediaType2 type, int index) {
        Data workData = new Data.Builder()
                .putString("file_url", url)
                .putString("file_name", fileName)
                .putString("path_folder", folderPath)
                .putString("md5Origin", md5)
                .putString("item_type", String.valueOf(type))
                .putInt("id", index)
                .build();
        return new OneTimeWorkRequest.Builder(FileDownloadWorker.class)
                .addTag("download_work")
                .setInputData(workData)
                .build();
    }

    /**
     * Runs on the worker looper. A null intent, which a START_STICKY restart can deliver, or a
     * missing action is ignored. A single-route command downloads the model's download route. A
     * list command takes the last pending route. A preview command only selects the route and
     * starts no download.
     */
    private void handleCommand(Intent intent) {
        Timber.tag(LOG_TAG).i("%s start downloading data...", "[handleCommand]: ");

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        SolleDorApp app = (SolleDorApp) getApplicationContext();
        // Fetched here on every command, so appModel is null until the first intent with an action
        // is handled.
        appModel = app.getAppState();

        if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_DOWNLOAD_ROUTE")) {
            Timber.tag(LOG_TAG).d("===== download one route with download type : " + appModel.getDownloadType());
            isRouteList = false;
            currentRoute = appModel.getDownloadRoute();
            if (currentRoute == null) {
                return;
            }
            // Set before startDownload so every file name is built the new way.
            currentRoute.setNewDownloadMethod(true);
            Timber.tag(LOG_TAG).d("===== mAppDataModel.getDownloadRoute().getLocations().size() = " + currentRoute.getLocations().size());
            startDownload();

        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_DOWNLOAD_ROUTE_LIST")) {
            Timber.tag(LOG_TAG).d("===== download list of routes");
            isRouteList = true;
            pendingRoutes = appModel.getRoutesWillBeDownload();
            routeCount = pendingRoutes.size();
            if (routeCount > 0) {
                // List downloads begin from the end of the pending list.
                currentRoute = pendingRoutes.remove(routeCount - 1);
                appModel.setDownloadRoute(currentRoute);
                JSONObject properties = new JSONObject();
                try {
                    properties.put("Name", currentRoute.getTitle());
                    properties.put("Type", "Already Purchased ");
                    properties.put("Source", "My Tours Dialogue");
                } catch (Exception ex){

                }
                Amplitude.getInstance().logEvent("Download", properties);
                startDownload();
            }

        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_DOWNLOAD_PREVIEW")) {
            Timber.tag(LOG_TAG).d("===== download preview of routes");

            isRouteList = false;
            pendingRoutes = appModel.getRoutesWillBeDownload();
            routeCount = pendingRoutes.size();
            Timber.tag(LOG_TAG).d("===== mNumOfRoutes = " + routeCount);
            if (routeCount > 0) {
                // Unlike the other branches, this one does not set the model's download route or
                // start a download.
                currentRoute = pendingRoutes.remove(routeCount - 1);
            }
        }
    }

    /**
     * Runs the first check at once on the calling thread; from then on progressRunnable
     * reschedules itself on progressHandler.
     */
    void startProgressPolling() {
        progressRunnable.run();
    }

    /**
     * Removes the pending poll; onDestroy relies on it to end the one-second loop.
     */
    void stopProgressPolling() {
        progressHandler.removeCallbacks(progressRunnable);
    }
    /**
     * Refreshes the four media flags from the stored rows, then evaluates overall completion, and
     * repeats every 1000 ms until stopProgressPolling is called.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            checkAudioDownloadComplete();
            checkImageDownloadComplete();
            checkMusicDownloadComplete();
            checkObjectDownloadComplete();
            handleDownloadState(new Intent());
            // Reschedule the check to run again after a delay
            progressHandler.postDelayed(progressRunnable, 1000); // 1-second delay
        }
    };


    /**
     * Switches to list mode and reloads the pending routes from the model without starting a
     * download; the new list is used when the current route completes.
     */
    @Subscribe
    public void OnCustomEvent(RoutesEvent event) {
        isRouteList = true;
        pendingRoutes = appModel.getRoutesWillBeDownload();
        routeCount = pendingRoutes.size();
    }

    /**
     * Handles route-detail traffic on the event bus. Code 104 sends the request to AppService, 201
     * is the reply and 301 is the error. Replies are acted on only when isOwnMessage matches this
     * instance.
     */
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(LOG_TAG).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));

        switch (msg.code) {

            // route detail request
            case 104:
                // createServiceIntent has already added the owner and message extras; the puts
                // below write the same values again before the request bundle is added.
                Intent intent = createServiceIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_DETAIL");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle) msg.data);
                startService(intent);
                break;

            // route detail response
            case 201:
                // Only a reply to this instance's own 104 request is used, so detail fetched for
                // other screens does not restart the download.
                if (isOwnMessage(msg) && msg.requestMessage == 104) {
                    Tour liveRoute = (Tour) msg.data;
                    Timber.tag(LOG_TAG).d("%s locations size %s", "[handleMessage]:", liveRoute.getLocations().size());
                    System.out.println("---AppDownloadService-----------ROUTE_DETAIL---------isPurchased-----"+liveRoute.isPurchased());
                    liveRoute.setNewDownloadMethod(true);
                    currentRoute = liveRoute;

                    appModel.setCurrentRoute(currentRoute);
                    appModel.setDownloadRoute(currentRoute);
                    new RouteDetailLoader().execute(liveRoute);

                    // Called with check=false so a route that still has no media does not trigger
                    // another detail request.
                    loadRouteAndDownload(false);
                }
                break;

            // route detail error
            case 301:
                if (isOwnMessage(msg)) {
                    errorReason = ((ErrorResponse)msg.data).getErrorMessage();
                    Timber.tag(LOG_TAG).e(((ErrorResponse)msg.data).getErrorMessage());
                    stateIntent.putExtra("downloadErrorReason", errorReason);
                    // A detail error is reported with state -1, but the service keeps running.
                    notifyDownloadState(-1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets up the foreground notification on Android O and later, the event bus subscription, the
     * state intent, the worker thread, the connectivity receiver and a wake lock. The wake lock
     * has no timeout and is released only in onDestroy.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {

                AndroidCompat.init();
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel of solledor", NotificationManager.IMPORTANCE_NONE);
                channel.setSound(null, null);
                NotificationManager service = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    startForeground(1,
                            new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setContentTitle("")
                                    .setContentText("")
                                    .setSilent(true)
                                    .build());
                } catch (Exception ignored) {
                }
            }
        }

        setAppLocale(AppPrefs.getUserLanguageCode());
        // Registering with the bus lets this service receive its own stateIntent posts through
        // onReceiveDownloadState, as well as Message2 and RoutesEvent posts.
        ApiClient.eventBus.register(this);

        // Must exist before any notifyDownloadState call, including those from the connectivity
        // receiver registered below.
        stateIntent = new Intent("me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE");

        HandlerThread thread = new HandlerThread("DownloadServiceStartArguments", 10);
        thread.start();

        workerLooper = thread.getLooper();
        commandHandler = new ServiceHandler(workerLooper);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(1, "DownloadServiceWakeLockTag");
        wakeLock.acquire();
    }

    /**
     * Unregisters from the bus and stops polling first, so no state change restarts work during
     * teardown. It then cancels all WorkManager work for the app, not only requests tagged
     * "download_work", as well as the Mapbox loads and the file tasks. The wake lock, receiver and
     * worker looper set up in onCreate are released at the end.
     */
    @Override
    public void onDestroy() {
        Timber.tag(LOG_TAG).i("===== onDestroy");
        ApiClient.eventBus.unregister(this);
        stopProgressPolling();


        if (routeState != 8) {
            Timber.tag(LOG_TAG).d("cancel download with download state : " + routeState);
        }
        WorkManager.getInstance(this).cancelAllWork();
        if(stylePackTask!=null) {
            stylePackTask.cancel();
        }
        if(tileRegionTask!=null) {
            // tileRegionTask is cleared before cancel so the region callback sees null and does
            // not report the cancellation as a -1 failure.
            Cancelable task = tileRegionTask;
            tileRegionTask = null;
            task.cancel();
        }
        if(appModel!=null) {
            appModel.setCurrentDownloadingFileName(null);
            appModel.setRoutePaidId("");
        }
        if (!fileTasks.isEmpty()) {
            for (DownloadFileTask task : fileTasks) {
                task.cancel(true);
            }
        }
        fileTasks.clear();
        unregisterReceiver(connectivityReceiver);
        wakeLock.release();
        workerLooper.quit();
        super.onDestroy();
    }

    /**
     * Gets every Intent posted on the bus, the service's own state posts included, and passes on
     * only those carrying the download-state action.
     */
    @Subscribe
    public void onReceiveDownloadState(Intent intent) {
        final String action = intent.getAction();
        if (action.equals("me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE")) {
            handleDownloadState(intent);
        }
    }

    /**
     * Each start request goes to the worker looper in order. The silent foreground notification is
     * posted again on every start. START_STICKY asks the system to recreate the service after it
     * is killed, which handleCommand handles by ignoring a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = commandHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        commandHandler.sendMessage(msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {

                AndroidCompat.init();
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel of solledor", NotificationManager.IMPORTANCE_NONE);
                channel.setSound(null, null);
                NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    startForeground(1,
                            new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setContentTitle("")
                                    .setContentText("")
                                    .setSilent(true)
                                    .build());
                } catch (Exception ignored) {
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Sets the process default locale and the base context's resources to the user's language, so
     * getString in notifications and progress rows returns text in that language.
     */
    public void setAppLocale(String language) {
        Locale locale = SolleDorUtils.toLocale(language);

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Runs on workerLooper and passes each queued start intent to handleCommand in arrival order;
     * the startId in arg1 is not read.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent)msg.obj;
            handleCommand(intent);
        }
    }

    /**
     * Ignores connectivity changes that leave a network up, and a loss that comes before the first
     * command has set appModel. If the download screen is not showing, the user gets a
     * notification. Otherwise the download route is cleared and a -1 state with the reason is
     * posted. In both cases the service stops, and onDestroy cancels the remaining work.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            Timber.tag(LOG_TAG).d("is connected = " + isConnected);
            if (isConnected) {
                return;
            }

            if (appModel == null) {
                return;
            }

            if (! AppPrefs.isDownloadScreenShown()) {
                String errorReason = getString(R.string.download_interrupted_due_to_poor_network);
                showNotification(errorReason);
            } // if
            else {
                appModel.setDownloadRoute(null);



                errorReason = getString(R.string.download_interrupted_due_to_poor_network);
                stateIntent.putExtra("downloadErrorReason", errorReason);
                notifyDownloadState(-1);
            } // else

            stopSelf();
        }
    };

}
