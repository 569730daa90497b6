/*
 * Handles login-screen messages on behalf of a BaseFragment. Request codes 108, 109, 110, 112,
 * 121, 135 and 150 each show a waiting dialog and start the service with an Intent. The Intent's
 * action selects the server call, the request is tagged with this handler's hashCode and the code,
 * and the message data is copied in as a Bundle. An owned 301 passes the error to the fragment. An
 * owned 201 logs an Amplitude sign-up or login event for some requests, then passes the result on.
 * Both replies dismiss the dialog, even when another handler owns the reply.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import com.amplitude.api.Amplitude;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LoginMessageHandler extends BaseMessageHandler {
    private static final String TAG2 = "AudioGuide." + LoginMessageHandler.class.getSimpleName();

	public LoginMessageHandler(BaseFragment f, SessionState session) {
        super(f, session);
    }

	@Subscribe
    @Override
	public void handleMessage(Message2 m) {
        // The log shows MessageDispatcher's name for the code rather than the raw number.
        Timber.tag(TAG2).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(m.code));

		switch (m.code) {
			case 112: {
				// The request cases differ only in their action string. The dialog stays open
				// until a 301 or 201 reply arrives.
				showWaitingDialog();
				Intent i = newRequestIntent(m.code);
				i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_RESET_PASSWORD");
				i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
				i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
				// The message data must be a Bundle; the cast fails otherwise. The same holds for
				// each request case below.
				i.putExtras((Bundle) m.data);
				activity.startService(i);
			}
			break;

			case 121: {
				showWaitingDialog();
				Intent i = newRequestIntent(m.code);
				i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_USER_INFO");
				i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
				i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
				i.putExtras((Bundle) m.data);
				activity.startService(i);
			}
			break;

			case 135: {
				showWaitingDialog();
				Intent i = newRequestIntent(m.code);
				i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_APPLE");
				i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
				i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
				i.putExtras((Bundle) m.data);
				activity.startService(i);
			}
			break;

			case 150: {
				showWaitingDialog();
				Intent i = newRequestIntent(m.code);
				i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_GOOGLE");
				i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
				i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
				i.putExtras((Bundle) m.data);
				activity.startService(i);
			}
			break;


			case 110: {
				showWaitingDialog();
				Intent i = newRequestIntent(m.code);
				i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_FACEBOOK");
				i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
				i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
				i.putExtras((Bundle) m.data);
				activity.startService(i);
			}
			break;

			case 109: {
				showWaitingDialog();
				Intent i = newRequestIntent(m.code);
				i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN");
				i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
				i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
				i.putExtras((Bundle) m.data);
				activity.startService(i);
			}
			break;

			case 108: {
				showWaitingDialog();
				Intent i = newRequestIntent(m.code);
				i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SIGN_UP");
				i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
				i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", m.code);
				i.putExtras((Bundle) m.data);
				activity.startService(i);
			}
			break;

			// request failed
			case 301: {
				if (checkOwner(m)) {
					Timber.tag(TAG2).e("%s error %s", "[handleMessage]:", m.data);
					fragment.bindData(m.data);
				}
				// This runs outside the owner check, so any failure reply closes this handler's
				// dialog.
				dismissWaitingDialog();
			}
			break;

			// request finished
			case 201: {
				if (checkOwner(m)) {
					Timber.tag(TAG2).d("%s %s", "[handleMessage]:", m.data);
					// For Facebook and Apple, a log-in status of 0 is logged as "Create Account"
					// and any other status as "Login". Nothing is logged unless the data is a
					// LoginResult2.
					if (m.requestMessage == 110) {
						// Facebook
						if(m.data instanceof LoginResult2){
							LoginResult2 loginResult2 = (LoginResult2) m.data;
							JSONObject obj = new JSONObject();
							try {
							obj.put("Type", "Facebook");
							}catch (JSONException ex){}
							if (loginResult2.getLogInStatus() == 0) {
								Amplitude.getInstance().logEvent("Create Account", obj);
							} else {
								Amplitude.getInstance().logEvent("Login", obj);
							}
						}
					}else if (m.requestMessage == 135) {
						// Apple
						if(m.data instanceof LoginResult2){
							LoginResult2 loginResult2 = (LoginResult2) m.data;
							JSONObject obj = new JSONObject();
							try {
								obj.put("Type", "Apple");
							}catch (JSONException ex){}
							if (loginResult2.getLogInStatus() == 0) {
								Amplitude.getInstance().logEvent("Create Account", obj);
							} else {
								Amplitude.getInstance().logEvent("Login", obj);
							}
						}
					} else if (m.requestMessage == 108) {
						// Sign Up
						JSONObject obj = new JSONObject();
						try {
							obj.put("Type", "Email");
						}catch (JSONException ex){}
						// Email sign-up always logs "Create Account", with no status check.
						Amplitude.getInstance().logEvent("Create Account", obj);
					} else if (m.requestMessage == 109) {
						// Login
						JSONObject obj = new JSONObject();
						try {
							obj.put("Type", "Email");
						}catch (JSONException ex){}
						Amplitude.getInstance().logEvent("Login", obj);
					} else if (m.requestMessage == 112) {
						// Password Reset Email
						fragment.bindData(m.requestMessage);
						dismissWaitingDialog();
						return;
					}
					// Requests 121 and 150 reach this line without any analytics event.
					fragment.bindData(m.data);
				}
				dismissWaitingDialog();
			}
			break;

		}
	}
}
