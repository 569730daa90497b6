/*
 * While the network is connected, sends route ratings and offline route ids that were stored in
 * AppPrefs on to AppService. The connectivity receiver reads each stored string, packs every entry
 * into a Bundle and passes it as a Message2 to handleMessage. For codes 116 and 125, handleMessage
 * builds a start intent for AppService that carries this instance's hashCode as owner.
 * handleMessage is also subscribed to ApiClient's event bus between onCreate and onDestroy, where
 * it logs error replies and replies to code 116 that carry this owner. Each stored string is
 * cleared only after its entries have been passed on.
 */
package me.solledor.android.service;

import app.handler.MessageDispatcher;
import app.handler.Message2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.broadcast.ApiClient;

import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;

import app.util.AppPrefs;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class BackgroundService extends Service {
  /**
   * Used to create the channel and to build both foreground notifications, so the three uses must
   * agree.
   */
  String channelId = "solledor_service_channel";

  public static final String TAG = BackgroundService.class.getSimpleName();
  
  /**
   * Treats a message as this instance's own only when requestOwner equals hashCode(), the same
   * value createServiceIntent stamps into the REQUEST_OWNER extra; a mismatch is logged with both
   * values.
   */
  private boolean isOwner(Message2 message) {
    if (message.requestOwner == hashCode()) {
      return true;
    } else {
      Timber.tag(TAG).d("checkOwner false (%d:%d)", message.requestOwner, hashCode());
      return false;
    }
  }

  /**
   * Explicit intent for AppService that carries the owner id and the code of the message that
   * caused it.
   */
  private Intent createServiceIntent(int requestMessageIntent) {
	Intent intent = new Intent(BackgroundService.this, AppService.class);
	intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
	intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", requestMessageIntent);
	return intent;
  }
	

  /**
   * Ratings are stored as route:score pairs joined by ';'. For example, "12:4;15:5" splits on ':'
   * or ';' into [12, 4, 15, 5] and yields two messages (route 12 score 4, route 15 score 5). An
   * empty string returns at once.
   */
  private void postPendingRatings() {
  	
    String _rating = AppPrefs.getRouteRating();
    Timber.tag(TAG).i("background service: rating = " + _rating);
  	
    if (_rating.equals(""))
    	return;
  	
  	String tokens[] = _rating.split("[:;]");
  	
  	if (tokens == null)
  		return;
  	
  	int length = tokens.length;
  	// An odd count, or fewer than 2 tokens, does not form whole pairs. In that case nothing is
  	// sent and the stored string is kept, so "12:4;15" stays as it is.
  	if (length >= 2 && length % 2 == 0) {
  		// i advances by one but acts only on even values, so tokens[i] is a route id and
  		// tokens[i+1] its score; stopping before length-1 keeps i+1 in range.
  		for (int i = 0; i < length - 1; i ++) {
  			if (i % 2 == 0) {
  				String routeId = tokens[i];
  				String value = tokens[i+1];
  				
  				Timber.tag(TAG).d("background service: routeId = " + routeId);
  				Timber.tag(TAG).d("background service: rateValue = " + value);
  				
  			    Bundle bundle = new Bundle();
  			    bundle.putString("id", routeId);
  			    bundle.putString("score", value);
  			    bundle.putString("dimension", "rating");
  	  			sendMessage(116, bundle);
  			}
  		}
  		
  		// Cleared only after every pair has been handed to sendMessage.
  		AppPrefs.setRouteRating("");
  	}
  }
  
  /**
   * Route ids are stored joined by ';'. For example, "7;9;" splits into [7, 9], because split
   * drops trailing empty strings, and each id is sent as code 125 with state "Offline", after
   * which the store is cleared.
   */
  private void sendOfflineRoutes() {
  	
    String _routes = AppPrefs.getRouteIdMeasure();
    Timber.tag(TAG).i("background service: routeIdToMeasure = " + _routes);
  	
    if (_routes.equals(""))
    	return;
  	
  	String tokens[] = _routes.split("[;]");
  	
  	if (tokens == null)
  		return;
  	
  	for (String routeId: tokens) {
		Timber.tag(TAG).d("background service: routeId = " + routeId);
		
		Bundle bundle = new Bundle();
		bundle.putString("route_id", routeId);
		bundle.putString("state", "Offline");
		sendMessage(125, bundle);
  	}
  	
	AppPrefs.setRouteIdMeasure("");
  }
  
  /**
   * Calls handleMessage directly on the current thread rather than posting to the event bus, so
   * only this instance handles the message.
   */
  public void sendMessage(int messageCode, Object object) {
	  Message2 message = new Message2();
	  message.code = messageCode;
	  message.data = object;
	  handleMessage(message);
  }  

  /**
   * On each connectivity broadcast, pending data is flushed only when there is an active network
   * that reports itself connected; a null active network counts as disconnected.
   */
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      boolean isConnected;
		isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

      Timber.tag(TAG).d("background internet is " + isConnected);

      if (isConnected) {
      	postPendingRatings();
      	sendOfflineRoutes();
      }
    }
  };
  
  /**
   * Receives both messages posted on ApiClient's event bus and those passed in by sendMessage;
   * codes not listed here fall through the switch without effect.
   */
  @Subscribe
  public void handleMessage(Message2 message) {
    Timber.tag(TAG).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));

    switch (message.code) {
    // Errors are logged only for this instance's own requests.
    case 301: // error response
      if (isOwner(message)) {
        Timber.tag(TAG).e(((ErrorResponse)message.data).getErrorMessage());
      }
      break;

    // Copies the Bundle (id, score, dimension) into the intent extras. On O and later
    // startForegroundService is used, which requires AppService to call startForeground soon after
    // it starts.
    case 116: { // обратная связь к сервису
	  Intent intent = createServiceIntent(message.code);
	  intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_RATING");
  	  intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
  	  intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
  	  intent.putExtras((Bundle) message.data);
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	  startForegroundService(intent);

      } else {
    	  startService(intent);
      }
  	  break;
    }

    // Logs only a success reply to this instance's own code-116 request.
    case 201: { // обратная связь от сервиса
      if (isOwner(message) && message.requestMessage == 116) {
        BaseResponse response = ((BaseResponse) message.data);
        Timber.tag(TAG).i(response.getSuccessMessage());
      }
      break;
    }
    	
    // Same forwarding as code 116, with the route_id and state extras and a different action.
    case 125: { // обратная связь к сервису
      Intent intent = createServiceIntent(message.code);
	  intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_TRACERT_START");
	  intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
	  intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
	  intent.putExtras((Bundle) message.data);
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent);

      } else {
        startService(intent);
      }
	  break;
    }

    }
  }  
  
  /**
   * Returning null means clients cannot bind; the service is used only through start commands.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Timber.tag(TAG).i("start BackgroundService");

    // startForeground is attempted in finally even if channel creation fails; a startForeground
    // failure is swallowed without a trace.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      try {
        NotificationChannel channel = new NotificationChannel(channelId, "Channel for AudioTour", NotificationManager.IMPORTANCE_NONE);
        channel.setSound(null, null);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          startForeground(1, new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("")
                    .setContentText("")
                    .setSilent(true).build());
        } catch (Exception e) {
        }
      }
    }

    // The receiver and the event bus subscription are registered here and both undone in
    // onDestroy, so each lives exactly as long as the service.
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	
    registerReceiver(connectivityReceiver, filter);
  	
    ApiClient.eventBus.register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(connectivityReceiver);
  	
  	ApiClient.eventBus.unregister(this);

      // Removes the foreground notification; any failure is ignored silently.
      try {
          stopForeground(true);
      } catch (Exception e) {
      }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    // Enters the foreground again on every start, because startForegroundService on O and later
    // requires startForeground to be called soon after.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      try {
        NotificationChannel channel = new NotificationChannel(channelId, "Channel for AudioTour", NotificationManager.IMPORTANCE_NONE);
        channel.setSound(null, null);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          startForeground(1, new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("")
                    .setContentText("")
                    .setSilent(true).build());
        } catch (Exception e) {
        }
      }
    }

	// With START_NOT_STICKY, the system does not recreate the service after killing it unless a
	// new start intent arrives.
	return Service.START_NOT_STICKY;
  }
}
