/*
 * Runs the sign-in screen: email sign-in and sign-up, guest login, password reset, and token
 * logins through Apple (via Firebase OAuth), Google (via Credential Manager) and Facebook. Each
 * path builds a Bundle of request values and hands it to the presenter with a numeric code, and
 * the presenter's replies come back through bindData. A LoginResult2 reply stores the tokens in
 * the session and AppPrefs and asks for the profile with code 121. The UserProfile reply that
 * follows stores the profile and either navigates away, chosen by the "startFrom" argument, or
 * opens a dialog. Several fields carry state from one step to the next: authMode, loginResponse,
 * requestParams and isGuestPreview. The presenter is created in onAttach, arguments in onCreate
 * and the views in onCreateView, so every path here expects that order to have run.
 */
package app.onboarding;

import app.handler.LoginMessageHandler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.iubenda.iab.IubendaCMP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.Language2;
import me.solledor.android.model.UserProfile;
import me.solledor.android.model.LoginResult2;

import app.util.Analytics;
import app.util.AnalyticsTracker;
import app.util.AppPrefs;
import app.util.SolleDorUtils;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Serves as its own click listener for most buttons, and as the listener for dialogs shown through
 * SolleDorUtils, which report the pressed button back with the request code the dialog was opened
 * with.
 */
public class SignInFragment extends BaseFragment implements OnClickListener, ISimpleDialogListener
{
	private final static String TAG = "SolleDor." + SignInFragment.class.getSimpleName();
	/**
	 * Cast from getActivity(), so the host has to be a SignUpActivity. It is cached in onCreate
	 * and refreshed at the start of every bindData call.
	 */
	private SignUpActivity activity;

	private TextInputEditText signInEmailInput;
	private TextInputEditText signInPasswordInput;
	private View forgotPasswordButton;
	private LoginButton facebookLoginButton;
	private View signInButton;
	private View guestLoginButton;
	private TextInputEditText signUpEmailInput;
	private TextInputEditText signUpPasswordInput;
	private TextInputEditText signUpConfirmPasswordInput;
	/**
	 * Taken from getArguments() in onCreate. bindData reads its "startFrom" int, so the fragment
	 * needs a non-null arguments Bundle, as newInstance supplies.
	 */
	private Bundle arguments;
	private View promptView;
	private View signUpFormView;
	private View clearSignUpButton;
	private View signUpButton;
	LoginResult facebookLoginResult;
	/**
	 * Created in onCreate, registered on the Facebook login button in onCreateView, and fed by
	 * onActivityResult. Without that forwarding, the Facebook callback never receives the login
	 * outcome.
	 */
	CallbackManager callbackManager;
	private View progressView;

	/**
	 * Kept from the last LoginResult2 reply because the later UserProfile reply reads its log-in
	 * status, so the profile branches depend on a LoginResult2 having arrived first.
	 */
	private LoginResult2 loginResponse = null;
	/**
	 * Set to true by the guest login and by permission result 14, and nothing here sets it back to
	 * false. In the signup branch it sends the profile reply straight to MainActivity.
	 */
	private boolean isGuestPreview = false;
	private View signInFormView;
	private View signInCloseButton;
	/**
	 * Re-read from the session before each request, so a language change between requests is
	 * picked up.
	 */
	private Language2 selectedLanguage;
	private View signUpCloseButton;
	private View clearSignInButton;

	private View googleSignInButton;
	private View facebookSignInButton;
	private View googleSignInTextButton;
	private View consentBanner;
	public Button consentButton;
	private AppCompatTextView consentTextView;
	private View facebookButton;
	private View consentOverlay;

	@Override
	public void loadData() {
		//nothing to load
	}
	/**
	 * Receives every presenter reply and dispatches on its runtime type. The progress view is
	 * hidden first, so any reply, including an error, ends the spinner that signIn, signUp or the
	 * guest login turned on.
	 */
	@Override
	public void bindData(Object data)
	{
		// A reply that arrives after the fragment has left its activity is dropped here, before
		// any view or preference is touched.
		if ((activity = (SignUpActivity) getActivity()) == null)
			return;

		if (progressView != null)
			progressView.setVisibility(View.GONE);
		// 112 is the code showForgotPasswordDialog delivers for a reset. An Integer matches none
		// of the instanceof checks below, so after the success alert nothing else runs.
		if (data instanceof Integer && (Integer) data == 112) {
			//reset password
			showResetPasswordSuccess();
		}
		// authMode picks the branch for every response. signIn(), signUp() and the Apple, Google
		// and Facebook logins change it, and it starts as "signup". A guest login leaves it as it
		// was, so its responses go through whichever branch was last selected.
		if (authMode.equalsIgnoreCase("signup")) {
			if (data instanceof LoginResult2) {
				// Stored in the field so that the UserProfile reply, which comes later, can read
				// getLogInStatus.
				loginResponse=(LoginResult2) data;
				String username = loginResponse.getEmail();
				String token = loginResponse.getAccessToken();
				String refreshtoken = loginResponse.getRefreshToken();
				String userId = loginResponse.getUserId();
				getSession().setCurrentUsername(username);
				getSession().setCurrentToken(token);
				getSession().setCurrentUserId(userId);

				AppPrefs.setUserName(username);
				AppPrefs.setToken(token);
				AppPrefs.setUserId(userId);

				AppPrefs.setRefreshToken(refreshtoken);
				// Token, refresh token, user name and id are written to both the in-memory session
				// and AppPrefs, so they survive beyond this screen.
				AppPrefs.markFirstTimeDone();
				// Analytics user ids are only set when the app state reports a logged-in user.
				if(SolleDorApp.getInstance().getAppState().isLoggedIn()) {
					Amplitude.getInstance().setUserId(username);
					AnalyticsTracker.setUserId(username);
				}
				// With a non-empty user id, code 121 asks the presenter for the profile, and the
				// UserProfile reply lands back in this method. For example, a userId of "" skips
				// the profile request and closes the activity instead.
				if (userId != null && !userId.equalsIgnoreCase("")) {
					Bundle b = new Bundle();
					b.putString("id", loginResponse.getUserId());
					presenter.deliver(121, b);
				} else {
					System.out.println("-----signup---------");
					activity.finish();
				}

			} else if (data instanceof ErrorResponse) {
				final ErrorResponse errorResponse = (ErrorResponse) data;
				String message = errorResponse.getErrorMessage();
				// -10000 matches no case in the dialog callbacks, so pressing OK only closes the
				// dialog and the user stays on the form.
				SolleDorUtils.showSimpleDialog(activity, this, activity.getResources().getString(R.string.sign_up_failed_title), message, getString(R.string.alert_ok), null, null, -10000);
			} else if (data instanceof UserProfile) {
				UserProfile profile = (UserProfile) data;
				Timber.tag(TAG).d("%s swf code %s and swf credits %s of user id %s", "[invalidate]",  profile.getSwfCode(), profile.getSwfCredits(), profile.getId());
				// Negative credit counts are not stored, and a null code or restrict-credit value
				// is skipped, so the session keeps whatever it held before.
				if (profile.getSwfCredits() >= 0) {
					getSession().setSwfCredits(profile.getSwfCredits());
				}
				if (profile.getSwfCode() != null) {
					getSession().setSwfCode(profile.getSwfCode());
				}
				if(profile.getRestrictCredit() != null) {
					getSession().setRestrictCredits(profile.getRestrictCredit());
				}

				getSession().setCurrentUserFirstName(profile.getName());
				getSession().setCurrentUserLastName(profile.getLastName());
				AppPrefs.setUserFirstName(profile.getName());
				AppPrefs.setUserLastName(profile.getLastName());
				AppPrefs.setUserAvatar(profile.getAvatarUrl());
				AppPrefs.setUserSlug(profile.getSlug());
				// The profile only sets the unit when the user has not picked one. A metric of
				// "KM" (compared case-insensitively) gives "km", while anything else, including
				// null, gives "miles".
				if (!AppPrefs.isUnitByUser()) {
					if (profile.getMetric() != null && profile.getMetric().equalsIgnoreCase("km")) {
						AppPrefs.setUnit("km");
					} else
						AppPrefs.setUnit("miles");
				}
				if (profile.getLanguage() != null) {
					String languageName = profile.getLanguage().getName();
					String languageCode = profile.getLanguage().getCode();
					AppPrefs.setUserLanguageName(languageName);
					AppPrefs.setUserLanguageCode(languageCode);
				}

				// A guest preview always opens MainActivity on a fresh task and skips the
				// startFrom handling and the credit dialog.
				if (isGuestPreview) {
					System.out.println("------mIsPreviewWithGuestAccount--------");
					Intent intent = new Intent(activity, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
					activity.finishAffinity();
					return;
				}

				// startFrom 1, 2 and 3 set results 10015, 20003 and 10016 and return. 4 or 6
				// finish the activity but still fall through to the dialog below. 8 starts
				// MainActivity and also falls through. 0 and any other value only reach the
				// dialog.
				int startFrom = arguments.getInt("startFrom", 0);
				Timber.tag(TAG).i("load from = "+startFrom);
				if (startFrom == 1) {
					System.out.println("------PARAM_START_FROM_DOWNLOAD--------");
					activity.setResult(10015);
					activity.finish();
					return;
				} else if (startFrom == 2) {
					activity.setResult(20003);
					activity.finish();
					return;
				} else if (startFrom == 3) {
					System.out.println("------PARAM_START_FROM_COMMENT--------");
					activity.setResult(10016);
					activity.finish();
					return;
				} else if (startFrom == 4 || startFrom == 6) {
					System.out.println("------PARAM_START_FROM_CITY--------");
					activity.finish();
				} else if (startFrom == 8) {
					Intent intent = new Intent(activity, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
					activity.finishAffinity();
				}
				String noCreditAlert = activity.getResources().getString(R.string.no_credit_alert);
				// Status 1 picks the guest wording. The dialog is not cancelable and uses code
				// 10000, so OK in onPositiveButtonClicked opens MainActivity and finishes this
				// activity.
				if (loginResponse.getLogInStatus() == 1)
					noCreditAlert = activity.getResources().getString(R.string.guest_no_credit_alert);
				SolleDorUtils.showSimpleDialogCancelable(activity, this, noCreditAlert, null, getString(R.string.alert_ok), null, null, 10000, false);
			}
		} else {
			// The sign-in branch stores the same values as the signup branch, but when the user id
			// is empty it does nothing further, and the user stays on the screen with the progress
			// view already hidden.
			if (data instanceof LoginResult2) {
				Timber.tag(TAG).d("====Login successfully");
				loginResponse = (LoginResult2) data;
				String username = loginResponse.getEmail();
				String token = loginResponse.getAccessToken();
				String refreshtoken = loginResponse.getRefreshToken();
				String userId = loginResponse.getUserId();
				Timber.tag(TAG).d("login result = " + loginResponse.toString());
				getSession().setCurrentUsername(username);
				getSession().setCurrentToken(token);
				getSession().setCurrentUserId(userId);

				AppPrefs.setUserName(username);
				AppPrefs.setToken(token);
				AppPrefs.setUserId(userId);

				AppPrefs.setRefreshToken(refreshtoken);
				AppPrefs.markFirstTimeDone();
				if(SolleDorApp.getInstance().getAppState().isLoggedIn()) {
					Amplitude.getInstance().setUserId(username);
					AnalyticsTracker.setUserId(username);
				}

				if (userId != null && !userId.equalsIgnoreCase("")) {
					Bundle b = new Bundle();
					b.putString("id", userId);
					presenter.deliver(121, b);
				}

			} else if (data instanceof UserProfile) {
				UserProfile profile = (UserProfile) data;
				Timber.tag(TAG).d("%s swf code %s and swf credits %s of user id %s", "[invalidate]",  profile.getSwfCode(), profile.getSwfCredits(), profile.getId());
				if (profile.getSwfCredits() >= 0) {
					getSession().setSwfCredits(profile.getSwfCredits());
				}
				if (profile.getSwfCode() != null) {
					getSession().setSwfCode(profile.getSwfCode());
				}
				if(profile.getRestrictCredit() != null) {
					getSession().setRestrictCredits(profile.getRestrictCredit());
				}

				getSession().setCurrentUserFirstName(profile.getName());
				getSession().setCurrentUserLastName(profile.getLastName());
				AppPrefs.setUserFirstName(profile.getName());
				AppPrefs.setUserLastName(profile.getLastName());
				AppPrefs.setUserAvatar(profile.getAvatarUrl());
				AppPrefs.setUserSlug(profile.getSlug());
				if (!AppPrefs.isUnitByUser()) {
					if (profile.getMetric() != null && profile.getMetric().equalsIgnoreCase("km")) {
						AppPrefs.setUnit("km");
					} else
						AppPrefs.setUnit("miles");
				}
				if (profile.getLanguage() != null) {
					String languageName = profile.getLanguage().getName();
					String languageCode = profile.getLanguage().getCode();
					AppPrefs.setUserLanguageName(languageName);
					AppPrefs.setUserLanguageCode(languageCode);
				}

				// A log-in status of 0 shows the no-credit dialog with code 10001, whose OK only
				// hides the progress view. Any other status navigates by startFrom. 0, 7 and 8
				// open MainActivity on a cleared task. 1, 3 and 4 finish. 2 finishes with result
				// 20003. A value such as 5 or 6 matches no case, so the screen stays open.
				if (loginResponse.getLogInStatus() != 0) {
					int startFrom = arguments.getInt("startFrom", 0);
					Timber.tag(TAG).i("load from = "+startFrom);
					switch (startFrom) {
						case 0:
						case 8:
						case 7: {
							Intent intent = new Intent(activity, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							activity.startActivity(intent);
							activity.finishAffinity();
							break;
						}
						case 1: {
							activity.finish();
							break;
						}
						case 2:{
							activity.setResult(20003);
							activity.finish();
							break;
						}
						case 3:{
							activity.finish();
							break;
						}
						case 4:{
							activity.finish();
							break;
						}

					}
					System.out.println("-----------------------load from = "+startFrom);
				} else {
					String noCreditAlert = activity.getResources().getString(R.string.no_credit_alert);
					SolleDorUtils.showSimpleDialog(activity, this, noCreditAlert, null, getString(R.string.alert_ok), null, null, 10001);
				}
			} else if (data instanceof ErrorResponse) {
				Timber.tag(TAG).e("====Login failed");
				final ErrorResponse errorResponse = (ErrorResponse) data;
				String message = errorResponse.getErrorMessage();
				SolleDorUtils.showSimpleDialog(activity, this, activity.getResources().getString(R.string.error), message, getString(R.string.alert_ok), null, null, -10000);
			} else if (data instanceof BaseResponse) {
				final BaseResponse baseResponse = (BaseResponse) data;
				String message = baseResponse.getResultMessage();
				if(message == null || message.length() == 0) {
					message = baseResponse.getSuccessMessage();
				}
				SolleDorUtils.showSimpleDialog(activity, null, null, message, getString(R.string.alert_ok), null, null, -10000);
			}

		}
	}

	/**
	 * Only a case-insensitive "signup" selects the first branch of bindData. Any other value, such
	 * as "signin", goes to the second.
	 */
	String authMode = "signup";
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// The result is passed to the Facebook callback manager, which the login button was bound
		// to through setFragment(this). That is how the FacebookCallback registered in
		// onCreateView is triggered.
		super.onActivityResult(requestCode, resultCode, data);
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onAttach(Context context) {
		// The presenter is created here, before onCreate and onCreateView, so every later deliver
		// call has a handler wired to this fragment and the session.
		super.onAttach(context);
		presenter = new LoginMessageHandler(this, getSession());
	}
	/**
	 * Both fields are trimmed before use, so a password made only of spaces counts as empty. The
	 * request is stored in the requestParams field, where onRequestPermissionsResult can later add
	 * to it and resend it.
	 */
	private void signIn()
	{
		authMode = "signin";
		String email = signInEmailInput.getText().toString().trim();
		String password = signInPasswordInput.getText().toString().trim();
		if (email.length() == 0 || password.length() == 0) {
			SolleDorUtils.showSimpleDialog(activity, this, activity.getResources().getString(R.string.login_failed_title), activity.getResources().getString(R.string.empty_username_password_message), getString(R.string.alert_ok), null, null, -10000);
			return;
		}
		SolleDorUtils.hideKeyboard(activity, signInButton);

		requestParams = new Bundle();
		requestParams.putString("email", email);
		requestParams.putString("password", password);
		requestParams.putString("version", SolleDorUtils.getVersionName(activity));
		requestParams.putString("device_token", AppPrefs.getRegistrationId());
		selectedLanguage = getSession().getLanguageSelected();
		if (selectedLanguage != null)
			requestParams.putString("language_code", selectedLanguage.getCode());
		// The presenter replies through bindData, which hides the progress view that is shown
		// right after this call.
		presenter.deliver(109, requestParams);
		progressView.setVisibility(View.VISIBLE);
		Analytics.INSTANCE.trackSignIntoAccount("Email");
	}

	/**
	 * Validation runs in order: empty fields, then SolleDorUtils.isValidEmail, then a non-empty
	 * confirmation equal to the password. All three compare trimmed text, so "abc " and "abc"
	 * match.
	 */
	private void signUp()
	{
		authMode = "signup";
		String email = signUpEmailInput.getText().toString().trim();
		String password = signUpPasswordInput.getText().toString().trim();
		String confirmedPassword = signUpConfirmPasswordInput.getText().toString().trim();


		if (email.length() == 0 || password.length() == 0) {
			SolleDorUtils.showSimpleDialog(
					activity,
					this,
					activity.getResources().getString(R.string.login_failed_title),
					activity.getResources().getString(R.string.empty_username_password_message),
					getString(R.string.alert_ok),
					null,
					null,
					-10000);
			return;
		}

		if (!SolleDorUtils.isValidEmail(email)) {
			SolleDorUtils.showSimpleDialog(
					activity,
					this,
					activity.getResources().getString(R.string.login_failed_title),
					activity.getResources().getString(R.string.email_not_correct_message),
					getString(R.string.alert_ok),
					null,
					null,
					-10000);
			return;
		}

		if (confirmedPassword.length() == 0 || !password.equals(confirmedPassword)) {
			SolleDorUtils.showSimpleDialog(
					activity,
					this,
					activity.getResources().getString(R.string.password_confirm_failed_title),
					activity.getResources().getString(R.string.password_confirm_failed_message),
					getString(R.string.alert_ok),
					null,
					null,
					-10000);
			return;
		}

		SolleDorUtils.hideKeyboard(activity, clearSignUpButton);

		// Unlike sign-in, this uses a local Bundle rather than requestParams, sends no app
		// version, and sends the language under "language_id" from getId rather than
		// "language_code".
		Bundle b = new Bundle();
		b.putString("email", email);
		b.putString("password", password);
		b.putString("device_token", AppPrefs.getRegistrationId());

		selectedLanguage = getSession().getLanguageSelected();
		if (selectedLanguage != null)
			b.putString("language_id", selectedLanguage.getId());
		presenter.deliver(108, b);
		progressView.setVisibility(View.VISIBLE);
	}

	private void logCredentialError(GetCredentialException e) {
		Timber.tag(TAG).d("GetCredentialException %s", e.getMessage());
	}
	/**
	 * Called from the Credential Manager callback on the single-thread executor created in
	 * signInWithGoogle. It converts the returned credential data into a Google ID token and sends
	 * it on from that thread.
	 */
	private void handleCredentialResponse(GetCredentialResponse result) {
		GoogleIdTokenCredential credential;
		credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
		String googleIdToken = credential.getIdToken();
		sendGoogleToken(googleIdToken);
	}
	/**
	 * The OAuth access token goes out as "authorization_code" and the ID token as
	 * "identity_token", under code 135. Switching authMode to "signin" routes the reply through
	 * the sign-in branch of bindData. No progress view is shown for this request.
	 */
	private void sendAppleToken(String accessToken, String token) {
		authMode = "signin";
		requestParams = new Bundle();
		requestParams.putString("authorization_code", accessToken);
		requestParams.putString("identity_token", token);
		requestParams.putString("version", SolleDorUtils.getVersionName(activity));
		requestParams.putString("device_token", AppPrefs.getRegistrationId());
		selectedLanguage = getSession().getLanguageSelected();
		if (selectedLanguage != null)
			requestParams.putString("language_code", selectedLanguage.getCode());
		presenter.deliver(135, requestParams);
	}
	/**
	 * Sends the Google ID token under code 150 with the same version, device token and language
	 * fields as the other token logins.
	 */
	private void sendGoogleToken(String token) {
		authMode = "signin";
		requestParams = new Bundle();
		requestParams.putString("token", token);
		requestParams.putString("version", SolleDorUtils.getVersionName(activity));
		requestParams.putString("device_token", AppPrefs.getRegistrationId());
		selectedLanguage = getSession().getLanguageSelected();
		if (selectedLanguage != null)
			requestParams.putString("language_code", selectedLanguage.getCode());
		presenter.deliver(150, requestParams);
	}

	/**
	 * The Bundle becomes the fragment arguments that onCreate caches. Its "startFrom" int (default
	 * 0) decides where bindData navigates after a login.
	 */
	public static SignInFragment newInstance(Bundle b)
	{
		SignInFragment result = new SignInFragment();
		result.setArguments(b);
		return result;
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.sign_in_button:
			signIn();
			break;
		case R.id.sign_up_in_button:
			signUp();
			break;
		case R.id.forgot_password:
			showForgotPasswordDialog();
			break;
		case R.id.guest_login_button:
			{
				// The guest email is derived from the selected language code and stays empty when
				// no language is selected. The request uses code 109, the same as email sign-in,
				// and also lands in requestParams.
				selectedLanguage = getSession().getLanguageSelected();
				String email = "";
				if (selectedLanguage != null)
					email = SolleDorUtils.getGuestEmail(selectedLanguage.getCode());
				requestParams = new Bundle();
				requestParams.putString("email", email);
				requestParams.putString("password", "YOUR_GUEST_PASSWORD");
				requestParams.putString("version", SolleDorUtils.getVersionName(activity));
				requestParams.putString("device_token", AppPrefs.getRegistrationId());
				if (selectedLanguage != null)
					requestParams.putString("language_code", selectedLanguage.getCode());
				presenter.deliver(109, requestParams);
				progressView.setVisibility(View.VISIBLE);
				isGuestPreview = true;
				Amplitude.getInstance().logEvent("Guest Login");
				Analytics.INSTANCE.trackLaterTap();
			}
			break;
		// The two clear buttons empty their form and make it visible, so they open the sign-up or
		// sign-in form with blank fields.
		case R.id.clear_sign_up_button:
		{
			clearSignUpFields();
			Analytics.INSTANCE.trackCreateAccountTap();
		}
			break;
		case R.id.clear_sign_in_button:
		{
			clearSignInFields();
			Analytics.INSTANCE.trackLoginTap();
		}
			break;
		case R.id.sign_in_close_button:
			SolleDorUtils.hideKeyboard(activity, signInButton);
			signInFormView.setVisibility(View.GONE);
			break;
		case R.id.sign_up_close_button:
			SolleDorUtils.hideKeyboard(activity, signUpButton);
			signUpFormView.setVisibility(View.GONE);
			break;
		// Both ids close the Apple sign-up warning overlay, which the Apple sign-up button shows.
		case R.id.close_icon:
		case R.id.layout_close_icon:
			promptView.setVisibility(View.GONE);
			break;
		case R.id.apple_login_button:
			signInWithApple();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		activity = (SignUpActivity) getActivity();
		arguments = getArguments();
		callbackManager = CallbackManager.Factory.create();
		firebaseAuth = FirebaseAuth.getInstance();
	}
	private FirebaseAuth firebaseAuth;
	/**
	 * Firebase runs the Apple OAuth flow in its own activity, asking for the email and name
	 * scopes. On success, the credential is cast to OAuthCredential to read both tokens. On
	 * failure, the message is shown with code 10001, whose OK hides the progress view.
	 */
	private void signInWithApple() {

			firebaseAuth = FirebaseAuth.getInstance();

			OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
			provider.setScopes(new ArrayList<String>() {
				{
					add("email");
					add("name");
				}
			});



			firebaseAuth.startActivityForSignInWithProvider(getActivity(), provider.build())
					.addOnSuccessListener(
						new OnSuccessListener<AuthResult>() {
							@Override
							public void onSuccess(AuthResult authResult) {
								Log.d(TAG, "activitySignIn:onSuccess:" + authResult.getUser());
								String token = ((OAuthCredential) authResult.getCredential()).getAccessToken();
								String idToken = ((OAuthCredential) authResult.getCredential()).getIdToken();
								sendAppleToken(token, idToken);
								Analytics.INSTANCE.trackSignIntoAccount("AppleID");
								Timber.tag(TAG).i("====Login successfully from Apple");
							}
						})
					.addOnFailureListener(
						new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								Log.w(TAG, "activitySignIn:onFailure", e);
								String errorMessage = e.getMessage();
								SolleDorUtils.showSimpleDialog(
										activity, SignInFragment.this, activity.getResources().getString(R.string.error), errorMessage, getString(R.string.alert_ok), null, null, 10001);
							}
						});

	}
	/**
	 * A fresh random UUID is used as the nonce for each attempt. Filtering by authorized accounts
	 * is off, so accounts that have not signed in to the app before are offered too. When the
	 * request fails, the error is only logged, and the user sees no dialog.
	 */
	private void signInWithGoogle() {

		try {
			String ranNonce = UUID.randomUUID().toString();
			GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
					.setFilterByAuthorizedAccounts(false)
					.setServerClientId(getString(R.string.google_server_id))
					.setNonce(ranNonce)
					.build();

			GetCredentialRequest request = new GetCredentialRequest.Builder()
					.addCredentialOption(googleIdOption)
					.build();
			CredentialManager credentialManager = CredentialManager.create(context);
			credentialManager.getCredentialAsync(
					requireActivity(),
					request,
					null,
					Executors.newSingleThreadExecutor(),
					new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
						@Override
						public void onError(GetCredentialException e) {
							logCredentialError(e);
						}

						@Override
						public void onResult(GetCredentialResponse getCredentialResponse) {
							handleCredentialResponse(getCredentialResponse);
						}
					}
			);
		} catch (Exception ignored) {

		}

	}

	/**
	 * Binds all views and attaches their listeners. The Facebook callback is registered here, so
	 * it exists before any click can start a Facebook login.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.signin_fragment, container, false);
		signUpEmailInput = (TextInputEditText) view.findViewById(R.id.sign_up_email_edit_text);
		signUpPasswordInput = (TextInputEditText) view.findViewById(R.id.sign_up_password_edit_text);
		signUpConfirmPasswordInput = (TextInputEditText) view.findViewById(R.id.password_confirm);
		signUpButton = view.findViewById(R.id.sign_up_in_button);

		facebookSignInButton = view.findViewById(R.id.facebook_sign_in_button);
		googleSignInButton = view.findViewById(R.id.google_sign_in_button);
		googleSignInTextButton = view.findViewById(R.id.google_sign_in_text_button);

		signInFormView = view.findViewById(R.id.sign_in_form);
		signInCloseButton = view.findViewById(R.id.sign_in_close_button);

		signInButton = view.findViewById(R.id.sign_in_button);
		signInEmailInput = (TextInputEditText) view.findViewById(R.id.sign_in_email_edit_text);
		signInPasswordInput = (TextInputEditText) view.findViewById(R.id.sign_in_password_edit_text);
		forgotPasswordButton = view.findViewById(R.id.forgot_password);
		facebookButton = view.findViewById(R.id.facebook_sign_in_text_button);
		guestLoginButton = view.findViewById(R.id.guest_login_button);
		clearSignUpButton = view.findViewById(R.id.clear_sign_up_button);
		clearSignInButton = view.findViewById(R.id.clear_sign_in_button);
		signUpFormView = view.findViewById(R.id.sign_up_form);
		signUpCloseButton = view.findViewById(R.id.sign_up_close_button);
		facebookLoginButton = view.findViewById(R.id.facebook_sign_in_button3);
		promptView = view.findViewById(R.id.overlay);
		ImageView closePrompView = view.findViewById(R.id.close_icon);
		LinearLayoutCompat closePrompLayoutView = view.findViewById(R.id.layout_close_icon);
		AppCompatTextView appleLoginButton = view.findViewById(R.id.apple_login_button);
		progressView = view.findViewById(R.id.progress_layout);

		view.findViewById(R.id.apple_sign_up_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// When AppPrefs says to show the warning, the first tap only shows the overlay and
				// records it through setAppleSignupWarning(true). Otherwise the tap starts Apple
				// sign-in directly.
				if (AppPrefs.shouldShowAppleSignupWarning()) {
					promptView.setVisibility(View.VISIBLE);
					AppPrefs.setAppleSignupWarning(true);
				} else {
					signInWithApple();
				}
			}
		});

		view.findViewById(R.id.apple_sign_in_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				signInWithApple();
			}
		});

		guestLoginButton.setOnClickListener(this);
		clearSignUpButton.setOnClickListener(this);
		clearSignInButton.setOnClickListener(this);
		signUpCloseButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		signInCloseButton.setOnClickListener(this);
		signInButton.setOnClickListener(this);
		forgotPasswordButton.setOnClickListener(this);
		closePrompView.setOnClickListener(this);
		closePrompLayoutView.setOnClickListener(this);
		appleLoginButton.setOnClickListener(this);
		// setFragment routes the Facebook SDK's activity result to this fragment's
		// onActivityResult. The extra click listener logs out any current Facebook session when
		// the button is clicked.
		facebookLoginButton.setFragment(this);
		facebookLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				LoginManager.getInstance().logOut();
			}
		});

		// The two visible Facebook buttons do no login work of their own. They forward the click
		// to facebookLoginButton, and only the text button records an analytics event first.
		facebookSignInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				facebookLoginButton.performClick();
			}
		});

		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.INSTANCE.trackSignIntoAccount("Facebook");
				facebookLoginButton.performClick();
			}
		});

		facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Timber.tag(TAG).i("====Login successfully from Facebook");
				authMode = "signin";
				facebookLoginResult = loginResult;
				AccessToken accessToken = loginResult.getAccessToken();
				if (!loginResult.getRecentlyGrantedPermissions().contains("email")) {
					LoginManager.getInstance().logInWithReadPermissions(SignInFragment.this, Arrays.asList("public_profile", "email"));
				} else {
					requestParams = new Bundle();
					requestParams.putString("token", accessToken.getToken());
					requestParams.putString("version", SolleDorUtils.getVersionName(activity));
					requestParams.putString("device_token", AppPrefs.getRegistrationId());
					selectedLanguage = getSession().getLanguageSelected();
					if (selectedLanguage != null)
						requestParams.putString("language_code", selectedLanguage.getCode());
					presenter.deliver(110, requestParams);
				}
			}

			@Override
			public void onCancel() {
				Timber.tag(TAG).e("====Login failed");
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken != null) {
					GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							Timber.tag(TAG).d(response.toString());
							try {
								String email = object.getString("email");
								if (email != null && !email.isEmpty()) {
									authMode = "signin";
									requestParams = new Bundle();
									requestParams.putString("token", AccessToken.getCurrentAccessToken().getToken());
									requestParams.putString("version", SolleDorUtils.getVersionName(activity));
									requestParams.putString("device_token", AppPrefs.getRegistrationId());
									selectedLanguage = getSession().getLanguageSelected();
									if (selectedLanguage != null)
										requestParams.putString("language_code", selectedLanguage.getCode());
									presenter.deliver(110, requestParams);
								} else {
									LoginManager.getInstance().logOut();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					Bundle parameters = new Bundle();
					parameters.putString("fields", "id,email");
					request.setParameters(parameters);
					request.executeAsync();
				} else {
					SolleDorUtils.showSimpleDialog(
							activity,
							SignInFragment.this,
							activity.getResources().getString(R.string.error),
							getString(R.string.email_not_existed),
							getString(R.string.alert_ok),
							null,
							null,
							10001);
				}
			}

			@Override
			public void onError(FacebookException error) {
				Timber.tag(TAG).e("====Login failed");
				String errorMessage = error.getMessage();
				SolleDorUtils.showSimpleDialog(
						activity,
						SignInFragment.this,
						activity.getResources().getString(R.string.error),
						errorMessage,
						getString(R.string.alert_ok),
						null,
						null,
						10001);
			}
		});


		googleSignInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signInWithGoogle();
			}
		});
		googleSignInTextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.INSTANCE.trackSignIntoAccount("Google");
				signInWithGoogle();
			}
		});

		// The consent banner only shows while the Iubenda consent check reports none given. Its OK
		// button shows the overlay, starts the consent prompt and hides the banner, and onResume
		// hides the overlay again.
		consentOverlay = view.findViewById(R.id.consent_layout);
		consentBanner = view.findViewById(R.id.jus_consent);
		consentTextView = view.findViewById(R.id.consent);
		consentTextView.setText(Html.fromHtml(getString(R.string.just_consent)));
		consentButton = view.findViewById(R.id.consent_ok);
		consentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showConsent();
				consentBanner.setVisibility(View.GONE);
			}
		});
		if (!IubendaCMP.isConsentGiven()) {
			consentBanner.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode)
	{
		switch (requestCode) {
		case 10000:
			Timber.tag(TAG).d("====Login successfully");
			Intent intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
			break;
			case 10001:
				if (progressView != null)
					progressView.setVisibility(View.GONE);
	             break;
		default:
			break;
		}
	}
	@Override
	public void onNegativeButtonClicked(int requestCode)
	{
		switch (requestCode) {
		case 10008:
			Intent intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNeutralButtonClicked(int requestCode)
	{

	}

	/**
	 * Shared request Bundle that signIn, the guest login and the token logins each replace.
	 * onRequestPermissionsResult adds a device "UUID" and the language to whichever Bundle was
	 * built last, then delivers it again.
	 */
	private Bundle requestParams = new Bundle();
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Timber.tag(TAG).d("onRequestPermissionsResult + requestCode = "+requestCode);
        switch (requestCode) {
			case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == 0) {
						requestParams.putString("UUID", SolleDorUtils.getDeviceId2(activity));
                        selectedLanguage = getSession().getLanguageSelected();
                        if (selectedLanguage != null)
                            requestParams.putString("language_code", selectedLanguage.getCode());
                        presenter.deliver(109, requestParams);
                        progressView.setVisibility(View.VISIBLE);
                        isGuestPreview = true;
                    }
                } 
                break;
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == 0) {
					requestParams.putString("UUID", SolleDorUtils.getDeviceId2(activity));
                    selectedLanguage = getSession().getLanguageSelected();
                    if (selectedLanguage != null)
                        requestParams.putString("language_code", selectedLanguage.getCode());
                    presenter.deliver(110, requestParams);
                } else if(AccessToken.getCurrentAccessToken() != null) {
					//Revoke the facebook access token
					LoginManager.getInstance().logOut();
				}
                break;
            default:
                break;
        }
	}


    /**
     * Empties all three sign-up fields, then shows the sign-up form.
     */
    private void clearSignUpFields()
	{
		signUpEmailInput.getText().clear();
		signUpPasswordInput.getText().clear();
		signUpConfirmPasswordInput.getText().clear();
		signUpFormView.setVisibility(View.VISIBLE);
	}
    
	/**
	 * Empties both sign-in fields, then shows the sign-in form.
	 */
	private void clearSignInFields()
	{
		signInEmailInput.getText().clear();
		signInPasswordInput.getText().clear();
		signInFormView.setVisibility(View.VISIBLE);
	}

	/**
	 * The dialog's field is prefilled with the trimmed sign-in email, and the dialog cannot be
	 * dismissed by tapping outside it. Send delivers code 112 with the trimmed address as typed,
	 * with no format check, and an Integer 112 reply in bindData shows the success alert.
	 */
	private void showForgotPasswordDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

		alertDialog.setTitle(SolleDorApp.getAppContext().getString(R.string.forgot_password_title));

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_forgot_password, (ViewGroup) getView(), false);
		final EditText userInput = (EditText) dialogView.findViewById(R.id.edit_text_username);
		userInput.setText(signInEmailInput.getText().toString().trim());
		alertDialog.setView(dialogView);

		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(R.string.alert_send,
                new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						String emailAddy = userInput.getText().toString().trim();
						Bundle b = new Bundle();
						b.putString("email", emailAddy);
						selectedLanguage = getSession().getLanguageSelected();
						if (selectedLanguage != null)
							b.putString("language_code", selectedLanguage.getCode());
						presenter.deliver(112, b);
                    }
                });

		alertDialog.setNegativeButton(R.string.alert_cancel,
                new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int id)
					{
                        dialog.cancel();
                    }
                });
		alertDialog.create().show();
	}

	private void showResetPasswordSuccess()
	{
		SolleDorUtils.showAlertDialog(getContext(), getString(R.string.reset_password_sent_title), getString(R.string.reset_password_sent_message));
	}

    /**
     * Shows the consent overlay and hands the activity to Iubenda to ask for consent.
     */
    private void showConsent() {
		consentOverlay.setVisibility(View.VISIBLE);
		IubendaCMP.askConsent(activity);
	}

	@Override
	public void onResume() {
        super.onResume();
		consentOverlay.setVisibility(View.INVISIBLE);
        activity.setLoading(false);
	}
}
