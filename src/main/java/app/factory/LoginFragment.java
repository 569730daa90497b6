/*
 * Runs a login screen that signs a user in with an email and password or with a Facebook token,
 * sends password-reset requests, and links to sign-up. Each user action builds a request Bundle
 * and passes it to the presenter through deliver with an integer code, and bindData branches on
 * the type of each result object it receives. A login result is stored in the session and prefs
 * and then triggers a profile request by user id; the profile result saves the user's details and
 * either leaves the screen or shows a dialog. Dialog button presses come back to
 * onPositiveButtonClicked by request code. The presenter is created in onAttach, and the host
 * activity and Facebook callback manager in onCreate, before onCreateView wires the views to them.
 */
package app.factory;

import app.handler.LoginHandler;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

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

import java.util.Arrays;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.LoginActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.UserProfile;
import me.solledor.android.model.BaseResponse;

import app.util.SolleDorUtils;
import app.util.AnalyticsTracker;
import app.util.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Serves as click listener for its own views and as listener for the simple dialogs it opens, so
 * each dialog outcome comes back here tagged with the request code it was shown with.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

    private static final String TAG = "SolleDor." + LoginFragment.class.getSimpleName();

    private TextView emailField;
    private TextView passwordField;
    private TextView forgotPasswordView;
    private TextView signUpLink;
    private Button loginButton;
    private Button signUpButton;
    private LoginButton facebookLoginButton;
    private View progressView;
    /**
     * Replaced with a new Bundle each time a login starts; onRequestPermissionsResult adds keys to
     * whichever bundle it currently holds and sends it again.
     */
    private Bundle requestBundle = new Bundle();
    /**
     * Set in onCreate by casting the host, so a host that is not a LoginActivity throws
     * ClassCastException, and any use before onCreate sees null.
     */
    private LoginActivity activity;
    private Language2 selectedLanguage;
    /**
     * Kept from the LoginResult2 branch of bindData because the later UserProfile branch reads its
     * log-in status to decide whether to leave the screen.
     */
    private LoginResult2 loginResponse;
    /**
     * Created in onCreate; onActivityResult forwards every result to it so the Facebook callback
     * registered in onCreateView receives the login outcome.
     */
    public CallbackManager callbackManager;
    /**
     * Holds the last Facebook LoginResult passed to onSuccess.
     */
    LoginResult loginResult;

    /**
     * Signs in with the email and password entered in the login form.
     */
    private void attemptLogin() {

        // Both values are trimmed, so a field holding only spaces counts as empty, and spaces
        // around a password are removed before sending.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // An empty field stops here with a dialog tagged 10000, which onPositiveButtonClicked
        // leaves to its default case, so pressing OK only closes it and no request is sent.
        if (email.length() == 0 || password.length() == 0) {
            SolleDorUtils.showSimpleDialog(activity, this,
                    activity.getResources().getString(2131952127),
                    activity.getResources().getString(2131951978),
                    getString(2131951751), null, null, 10000);
            return;
        }

        SolleDorUtils.hideKeyboard(activity, loginButton);

        // A fresh bundle drops any token key left by a Facebook attempt, so this request carries
        // only email, password, version, device token and, when set, language code.
        requestBundle = new Bundle();
        requestBundle.putString("email", email);
        requestBundle.putString("password", password);
        requestBundle.putString("version", SolleDorUtils.getVersionName(activity));
        requestBundle.putString("device_token", AppPrefs.getRegistrationId());

        // add language code to request
        selectedLanguage = getSession().getLanguageSelected();
        // With no selected language the language_code key is left out entirely rather than sent
        // empty.
        if (selectedLanguage != null)
            requestBundle.putString("language_code", selectedLanguage.getCode());

        // start Login using Username and password
        presenter.deliver(109, requestBundle);

        // show a progress dialog
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * The bundle becomes the fragment arguments; its startFrom int picks the route after login in
     * bindData, what the sign-up controls do, and whether the sign-up link is shown.
     */
    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows a dialog asking for the email to send a password reset to.
     */
    private void showForgotPasswordDialog() {

        // view inflater
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing the fragment view as parent with attachToRoot false lets the layout params
        // resolve without adding the dialog view to the fragment.
        View alertDialogView = inflater.inflate(2131558518, (ViewGroup) getView(), false);

        // email input text view
        final EditText emailEditText = (EditText) alertDialogView.findViewById(R.id.userEmail);
        // Prefills the dialog with the trimmed login email so the user does not have to type it
        // twice.
        emailEditText.setText(emailField.getText().toString().trim());

        // dialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), 2132017462);

        dialog.setTitle(SolleDorApp.getAppContext().getString(2131952553));
        dialog.setView(alertDialogView);
        // Not cancelable, so back presses and outside touches do nothing; only the two buttons
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setPositiveButton(2131951763, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The email is read at click time, so edits made inside the dialog are what gets
                // sent with request 112.
                String email = emailEditText.getText().toString().trim();
                Bundle request = new Bundle();
                request.putString("email", email);
                // Refreshes the shared selectedLanguage field as a side effect, the same way every
                // request builder here does.
                selectedLanguage = getSession().getLanguageSelected();
                if (selectedLanguage != null)
                    request.putString("language_code", selectedLanguage.getCode());
                presenter.deliver(112, request);
            }
        });

        dialog.setNegativeButton(2131951733, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog alertDialog = dialog.create();
        // A transparent window background lets the inflated layout draw its own background instead
        // of the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Loads nothing on its own; work starts only from user actions that call deliver.
     */
    @Override
    public void loadData() {
    }

    @Override
    public void bindData(Object data) {
        // Null-checked because progressView stays null until onCreateView has run; any result
        // hides the spinner before the type branches.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        // The branches are else-if, so each result is handled by the first matching type only, and
        // BaseResponse is reached only by results matching none of the earlier types.
        if (data instanceof LoginResult2) {
            Timber.tag(TAG).d("====Login successfully");
            // this data is loginResult response from Login request
            loginResponse = (LoginResult2) data;

            String username = loginResponse.getEmail();
            String token = loginResponse.getAccessToken();
            String userId = loginResponse.getUserId();
            String refreshToken = loginResponse.getRefreshToken();
            Timber.tag(TAG).d("login result = " + loginResponse.toString());

            // set the CurrentUsername
            getSession().setCurrentUsername(username);
            // Each value goes to both the session and AppPrefs, so later code can read it from
            // either.
            getSession().setCurrentToken(token);
            getSession().setCurrentUserId(userId);
            AppPrefs.setUserName(username);
            AppPrefs.setToken(token);
            AppPrefs.setUserId(userId);
            AppPrefs.setRefreshToken(refreshToken);
            // Marked after the credentials are saved, on every successful email or Facebook login.
            AppPrefs.markFirstTimeDone();

            // set user id for analytics
            if (SolleDorApp.getInstance().getAppState().isLoggedIn()) {
                // amplitude
                Amplitude.getInstance().setUserId(username);
                // The analytics user id is the email returned by the server, not the user id, and
                // it is set only when the app state already reports logged in.
                AnalyticsTracker.setUserId(username);
            }

            // Only a non-empty user id leads to the profile request; otherwise nothing more is
            // sent and the login screen stays open with progress hidden.
            if (userId != null && !userId.equalsIgnoreCase("")) {
                Bundle request = new Bundle();
                request.putString("id", userId);
                presenter.deliver(121, request);
            }
        } else if (data instanceof UserProfile) {
            UserProfile user = (UserProfile) data;
            Timber.tag(TAG).d("%s swf code %s and swf credits %s of user id %s", "[invalidate]", user.getSwfCode(), user.getSwfCredits(), user.getId());

            // Negative credits leave the session value unchanged, while zero is stored.
            if(user.getSwfCredits() >= 0){
                getSession().setSwfCredits(user.getSwfCredits());
            }

            if(user.getSwfCode() != null){
                getSession().setSwfCode(user.getSwfCode());
            }

            if(user.getRestrictCredit() != null) {
                getSession().setRestrictCredits(user.getRestrictCredit());
            }
            // save items to session
            getSession().setCurrentUserFirstName(user.getName());
            getSession().setCurrentUserLastName(user.getLastName());
            AppPrefs.setUserFirstName(user.getName());
            AppPrefs.setUserLastName(user.getLastName());
            AppPrefs.setUserAvatar(user.getAvatarUrl());
            AppPrefs.setUserSlug(user.getSlug());
            // The profile decides the unit only when the user has not chosen one; any metric other
            // than km in any letter case, including null, becomes miles, so "KM" gives km and "mi"
            // gives miles.
            if(!AppPrefs.isUnitByUser()) {
                if(user.getMetric() != null && user.getMetric().equalsIgnoreCase("km"))
                    AppPrefs.setUnit("km");
                else
                    AppPrefs.setUnit("miles");
            }

            // set user language
            if (user.getLanguage() != null) {
                // Name and code are saved only when the profile has a language, so earlier saved
                // values remain otherwise.
                String languageName = user.getLanguage().getName();
                String languageCode = user.getLanguage().getCode();
                AppPrefs.setUserLanguageName(languageName);
                AppPrefs.setUserLanguageCode(languageCode);
            }

            // log in status 0 shows a dialog instead of closing the login screen
            if (loginResponse.getLogInStatus() != 0) {
                // Missing arguments or a missing startFrom key both read as 0, which opens the
                // main activity.
                int loadFrom = getArguments() != null ? getArguments().getInt("startFrom", 0) : 0;

                Timber.tag(TAG).i("load from = " + loadFrom);

                // Values 0 and 7 open the main activity, 2 sets result 20003 for the caller, and
                // any other value falls through with no action before the finish below.
                switch (loadFrom) {
                    case 0:
                    case 7: // open the main activity
                        Intent intent = new Intent(activity, MainActivity.class);
                        // NEW_TASK with CLEAR_TOP clears activities above an existing main
                        // activity instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        break;
                    case 2: // return result to the caller
                        activity.setResult(20003);
                        break;
                }
                // Runs for every startFrom value, so the login screen always closes on this path.
                activity.finish();
            } else {
                // Shown with code 10001, whose positive button finishes the activity in
                // onPositiveButtonClicked, so the screen closes only after the user confirms.
                String msg = activity.getResources().getString(2131952637);
                SolleDorUtils.showSimpleDialog(activity, this, msg, null, getString(2131951751), null, null, 10001);
            }
        } else if (data instanceof ErrorResponse) {
            Timber.tag(TAG).e("====Login failed");
            ErrorResponse errorResponse = (ErrorResponse) data;
            // The server message is shown as-is as the dialog body under a fixed title.
            String errorMessage = errorResponse.getErrorMessage();

            // show dialog with message as Error Message and OK button
            SolleDorUtils.showSimpleDialog(activity, this,
                    activity.getResources().getString(2131952155),
                    errorMessage,
                    getString(2131951751), null, null, 10000);

        } else if (data instanceof BaseResponse) {
            BaseResponse base = (BaseResponse) data;
            String resultMsg = base.getResultMessage();
            // Falls back to the success message when the result message is null or empty.
            if(resultMsg == null || resultMsg.length()==0)
                resultMsg = base.getSuccessMessage();

            // A null listener with code -10000 means no callback runs for any button, so the
            // dialog only informs.
            SolleDorUtils.showSimpleDialog(activity, null, null, resultMsg, getString(2131951751), null, null, -10000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The boolean tells whether the Facebook SDK handled this result; it is only logged and
        // does not change control flow.
        boolean callback = callbackManager.onActivityResult(requestCode, resultCode, data);
        Timber.tag(TAG).e("====[onActivityResult]callback=" + callback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built in onAttach, which runs before onCreate and onCreateView, so presenter is ready
        // before any button can call deliver.
        presenter = new LoginHandler(this, getSession());
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Passes the current startFrom on to sign-up with pageNumber 5, then finishes so the
            // login screen is removed from the back stack.
            case R.id.signup_button:
                intent = new Intent(activity, SignUpActivity.class);
                int from = getArguments() != null ? getArguments().getInt("startFrom", 0) : 0;
                Bundle data = new Bundle();
                data.putInt("pageNumber", 5);
                data.putInt("startFrom", from);
                intent.putExtras(data);
                activity.startActivity(intent);
                activity.finish();
                break;
            case R.id.showSignup:
                // Defaults to -1 here, unlike elsewhere, so only an explicit startFrom of 0 opens
                // sign-up; for example arguments without the key skip the launch and just finish.
                if (getArguments() != null && getArguments().getInt("startFrom", -1) == 0) {
                    intent = new Intent(activity, SignUpActivity.class);
                    data = new Bundle();
                    data.putInt("pageNumber", 5);
                    intent.putExtras(data);
                    activity.startActivity(intent);
                }
                activity.finish();
                break;
            case R.id.ForgotPassword:
                showForgotPasswordDialog();
                break;
            case R.id.login_button:
                attemptLogin();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (LoginActivity) getActivity();

        // Must exist before onCreateView registers the Facebook callback with it.
        callbackManager = CallbackManager.Factory.create();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131558552, container, false);

        emailField = (TextView) rootView.findViewById(R.id.email);
        passwordField = (TextView) rootView.findViewById(R.id.password);
        forgotPasswordView = (TextView) rootView.findViewById(R.id.ForgotPassword);
        signUpLink = (TextView) rootView.findViewById(R.id.showSignup);
        loginButton = (Button) rootView.findViewById(R.id.login_button);
        signUpButton = (Button) rootView.findViewById(R.id.signup_button);
        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.login_facebook_button);

        progressView = rootView.findViewById(R.id.login_progress);

        // The Facebook button is not given this listener; it gets its own click listener and the
        // registered callback below.
        signUpLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        // Binds the Facebook login button to this fragment, so its login results are delivered to
        // this fragment's onActivityResult.
        facebookLoginButton.setFragment(this);

        //  making sure facebook has no previous login session
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logOut();
            }
        });

        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Timber.tag(TAG).i("====Login successfully from Facebook");
                // Stored before the permission check, so the field holds the latest result even
                // when a retry follows.
                LoginFragment.this.loginResult = loginResult;
                AccessToken accessToken = loginResult.getAccessToken();

                // ask again if the email permission was not granted
                if (!loginResult.getRecentlyGrantedPermissions().contains("email")){
                    // Requests public_profile and email again and returns, so no server request
                    // goes out until a later result passes this check through the same callback.
                    LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, Arrays.asList("public_profile", "email"));
                    return;
                }

                // start Login request
                requestBundle = new Bundle();
                // Facebook logins send the access token instead of email and password, under
                // request 110.
                requestBundle.putString("token", accessToken.getToken());
                requestBundle.putString("version", SolleDorUtils.getVersionName(activity));
                requestBundle.putString("device_token", AppPrefs.getRegistrationId());
                selectedLanguage = getSession().getLanguageSelected();
                if (selectedLanguage != null)
                    requestBundle.putString("language_code", selectedLanguage.getCode());

                presenter.deliver(110, requestBundle);
            }

            @Override
            public void onCancel() {
                Timber.tag(TAG).e("====[onCancel]Login failed");
                // Cancelling hides the spinner, then still tries to log in if a Facebook token
                // already exists.
                progressView.setVisibility(View.GONE);

                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken!=null){

                    GraphRequest request = GraphRequest.newMeRequest(accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject object, GraphResponse response) {
                                    Timber.tag(TAG).d(response.toString());
                                    try {
                                        // getString throws JSONException when the response has no
                                        // email field, so that case is caught below with no logout
                                        // and no request.
                                        String email = object.getString("email");
                                        // An empty email logs out of Facebook so the next press
                                        // starts with no session.
                                        if (email == null || email.isEmpty()){
                                            LoginManager.getInstance().logOut();
                                        } else {
                                            // start Login request
                                            requestBundle = new Bundle();
                                            // Reads the token again from the current access token
                                            // instead of the value checked before the Graph call.
                                            requestBundle.putString("token", AccessToken.getCurrentAccessToken().getToken());
                                            requestBundle.putString("version", SolleDorUtils.getVersionName(activity));
                                            requestBundle.putString("device_token", AppPrefs.getRegistrationId());
                                            selectedLanguage = getSession().getLanguageSelected();
                                            if (selectedLanguage != null)
                                                requestBundle.putString("language_code", selectedLanguage.getCode());

                                            presenter.deliver(110, requestBundle);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Only id and email are asked for, which is all this callback reads.
                    parameters.putString("fields", "id,email");
                    request.setParameters(parameters);
                    // Runs asynchronously; onCompleted runs later, after onCancel has already
                    // returned.
                    request.executeAsync();
                } else {
                    // With no token a generic error dialog is shown, tagged 10000 so OK only
                    // closes it.
                    SolleDorUtils.showSimpleDialog(activity, LoginFragment.this,
                            activity.getResources().getString(2131952155),
                            getString(2131952296),
                            getString(2131951751), null, null, 10000);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                Timber.tag(TAG).e("====[onError]Login failed");
                progressView.setVisibility(View.GONE);

                // The exception message is shown as the dialog body without changes.
                String exceptionMessage = exception.getMessage();
                // show dialog with message as Error Message and OK button
                SolleDorUtils.showSimpleDialog(activity, LoginFragment.this,
                        activity.getResources().getString(2131952155),
                        exceptionMessage,
                        getString(2131951751), null, null, 10000);
            }
        };

        // Callback registration
        facebookLoginButton.registerCallback(callbackManager, callback);

        int loadFrom = getArguments() != null ? getArguments().getInt("startFrom", 0) : 0;
        Timber.tag(TAG).i("load from = " + loadFrom);

        // INVISIBLE rather than GONE keeps the link's space in the layout, so only startFrom 5
        // hides it and the layout does not shift.
        if (loadFrom != 5) {
            signUpLink.setVisibility(View.VISIBLE);
        } else {
            signUpLink.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // 10001 closes the screen, 10008 opens the main activity with loadTo 7, 10024 resends the
        // reset request, and 10000 or any other code does nothing.
        switch (requestCode) {
            case 10001:
                activity.finish();
                break;
            case 10008:
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("loadTo", 7);
                activity.startActivity(intent);

                activity.finish();
                break;

            case 10024:
                // Uses the login form's email field, not the reset dialog's, trimmed the same way
                // as in attemptLogin.
                String email = emailField.getText().toString().trim();
                Bundle request = new Bundle();
                request.putString("email", email);
                selectedLanguage = getSession().getLanguageSelected();
                if (selectedLanguage != null)
                    request.putString("language_code", selectedLanguage.getCode());
                presenter.deliver(112, request);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Timber.tag(TAG).d("onRequestPermissionsResult + requestCode = " + requestCode);
        switch (requestCode) {
            case 15: // Facebook login

                // Proceeds only if the first result was granted and READ_PHONE_STATE is granted at
                // this moment, so both checks must pass.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    // get UUID
                    String uuid = SolleDorUtils.getDeviceId2(activity);
                    // Adds the device UUID to the bundle built by the last login attempt and sends
                    // that same bundle again.
                    requestBundle.putString("UUID", uuid);

                    // add language code to request
                    selectedLanguage = getSession().getLanguageSelected();
                    if (selectedLanguage != null)
                        requestBundle.putString("language_code", selectedLanguage.getCode());

                    // start Login using the Facebook token
                    presenter.deliver(110, requestBundle);
                } else {
                    // On denial any Facebook session is logged out so a later attempt starts
                    // fresh.
                    if (AccessToken.getCurrentAccessToken() != null)
                        LoginManager.getInstance().logOut();
                }
                break;
                case 14: // email login
                    // On denial for this code nothing happens, so the progress view keeps whatever
                    // state it had.
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // get UUID
                    String uuid = SolleDorUtils.getDeviceId2(activity);
                    // Reuses the email and password bundle last built by attemptLogin, now with
                    // UUID and language added.
                    requestBundle.putString("UUID", uuid);

                    // add language code to request
                    selectedLanguage = getSession().getLanguageSelected();
                    if (selectedLanguage != null)
                        requestBundle.putString("language_code", selectedLanguage.getCode());


                    // start Login using Username and password
                    presenter.deliver(109, requestBundle);

                    // show a progress dialog
                    progressView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Clears the host's loading state on every resume; the cast requires the host to be an
        // AppBaseActivity.
        super.onResume();
        ((AppBaseActivity) getActivity()).setLoading(false);

        // A session that is already logged in closes the login screen at once when it resumes.
        if (getSession().isLoggedIn())
            activity.finish();
    }

}
