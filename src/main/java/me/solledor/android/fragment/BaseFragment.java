/*
 * Abstract fragment base that subclasses extend to drive the host MainActivity's bars, title and
 * loading indicator, swap fragments into content_frame, and show a sign-up prompt based on the
 * session. A presenter, when a subclass sets one, is registered in onResume, then gets a 501
 * delivery and is unregistered in onDestroy. When needsRefresh is true, each resume shows or hides
 * the prompt and calls the onLoggedOutState or onLoggedInState hook. Subclasses implement loadData
 * and bindData and can use the shared image options and fade-in listener.
 */
package me.solledor.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import app.handler.BaseMessageHandler;
import app.util.FadeInImageListener;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.model.Language2;
import me.solledor.android.model.SessionState;

public abstract class BaseFragment extends Fragment {

	/**
	 * May stay null; every lifecycle use checks it first.
	 */
	protected BaseMessageHandler presenter;

	private boolean dataLoaded = false;
	/**
	 * Application context from SolleDorApp rather than the hosting activity; buildPromptText reads
	 * strings and colors through it.
	 */
	protected Context context = SolleDorApp.getAppContext();
	/**
	 * One placeholder serves for loading, empty URI and failure; images are cached in memory and
	 * on disk, and EXIF orientation is honored.
	 */
	protected DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_profile_placeholder)
			.showImageForEmptyUri(R.drawable.ic_profile_placeholder)
			.showImageOnFail(R.drawable.ic_profile_placeholder)
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();
	protected ImageLoadingListener imageLoadingListener = new FadeInImageListener();

	protected void showMainFragment(Fragment fragment) {
		if (fragment == null || getActivity() == null)
			return;

		// The cast assumes the host is MainActivity; any other host throws ClassCastException, as
		// in the other helpers below.
		MainActivity activity = (MainActivity) getActivity();

		activity.addFragment(fragment);
	}

	protected void replaceFragment(FragmentManager fm, Fragment fragment) {
		// Skips silently when the fragment is detached, since a transaction from it could fail.
		if (fragment == null || getActivity() == null || !isAdded())
			return;
		// commit can throw IllegalStateException after the host has saved its state; any exception
		// is logged and the replace is dropped.
		try {
			FragmentTransaction ft = fm.beginTransaction();

			// Not added to the back stack, so Back does not bring the replaced fragment back.
			ft.replace(R.id.content_frame, fragment);

			ft.commit();
		} catch (Exception e) {
			Log.e("replaceFragment", "Fragment transaction failed", e);
		}
	}

	public abstract void loadData();

	public abstract void bindData(Object object);

	protected void navigateTo(String fragmentTitle) {			
		if (getActivity() == null) {
			return;
		}	
		((MainActivity) getActivity()).setTitle2(fragmentTitle);
		
		// Hides the loading indicator that resetMainUi turns on.
		setMainLoading(false);
	}	
	
	public SessionState getSession() {
		return SolleDorApp.getInstance().getAppState();
	}
	
	// Keeps only the entries whose name appears in the configured language list
	protected List<Language2> filterByNames(List<Language2> payload) {
		final String[] languages2d = getResources().getStringArray(R.array.languages_list);
		List<Language2> filteredLanguages = new ArrayList<Language2>();				
		// An entry is kept once per configured name it matches, in payload order; for payload
		// [English, french] and list [French] the result is [french].
		for (Language2 language2 : payload) {
			for (String language : languages2d) {	
				if (language2.getName().equalsIgnoreCase(language)) {
					filteredLanguages.add(language2);
				}
			}
		}
		return filteredLanguages;
	}
	
	/**
	 * False by default; only when true does onResume update the sign-up prompt.
	 */
	protected boolean needsRefresh = false;
	
	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("onCreate", getClass().getName());
	}
		
	@Override
	public void onDestroy() {	
		if (presenter != null) {
			// The 501 message is delivered while the presenter is still registered, before
			// onUnregister.
			presenter.deliver(501, null);
			presenter.onUnregister();
		}
		super.onDestroy();
	}
		
	@Override
	public void onResume() {
		super.onResume();
		if (presenter != null) {
			presenter.onRegister();
		}
		if (needsRefresh) { 
			// The prompt shows when the session is not logged in.
			showSignUpPrompt(!getSession().isLoggedIn());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void showSignUpPrompt(boolean showPrompt) {				
		// The fragment's layout must contain sign_up_prompt and sign_up_prompt_text.
		View signupPrompt = getView().findViewById(R.id.sign_up_prompt);	
		if (showPrompt) {		
			buildPromptText();
			onLoggedOutState();
		} else {		
			onLoggedInState();
		}
		// The click listener is set either way; with GONE the view cannot be clicked.
		signupPrompt.setVisibility(showPrompt ? View.VISIBLE : View.GONE);
		signupPrompt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {																						
				launchSignUp();
			}
		});		
	}
	
    private void buildPromptText() {
    	TextView promptContainer = (AppCompatTextView) getView().findViewById(R.id.sign_up_prompt_text);
    	// Builds four words separated by plain spaces, colored black, white, black, white; the
    	// second and third words are lowercased and each span covers its whole word.
    	SpannableStringBuilder builder = new SpannableStringBuilder();
    	String sign = context.getString(R.string.sign);
    	SpannableString spannableString = new SpannableString(sign);
    	spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), 0, sign.length(), 0);
    	builder.append(spannableString);
    	builder.append(" ");
    	String up = context.getString(R.string.up).toLowerCase();
    	spannableString = new SpannableString(up);
    	spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.white)), 0, up.length(), 0);
    	builder.append(spannableString);
    	builder.append(" ");
    	String to = context.getString(R.string.to).toLowerCase();
    	spannableString = new SpannableString(to);
    	spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), 0, to.length(), 0);
    	builder.append(spannableString);
    	builder.append(" ");
    	String contribute = context.getString(R.string.contribute);
    	spannableString = new SpannableString(contribute);
    	spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.white)), 0, contribute.length(), 0);
    	builder.append(spannableString);   	
    	promptContainer.setText(builder, TextView.BufferType.SPANNABLE);        	
    }
    
    protected void launchSignUp() {    	
    	Intent signUp = new Intent(getContext(), SignUpActivity.class);
    	Bundle data = new Bundle();  	
    	// SignUpActivity receives startFrom with the value 8.
    	data.putInt("startFrom", 8);  	
    	signUp.putExtras(data);
		startActivity(signUp);
    }
    
    /**
     * Empty hooks for subclasses, called from showSignUpPrompt after the prompt text is built or
     * skipped.
     */
    protected void onLoggedOutState() {}
    
    protected void onLoggedInState() {}
    
    public void onReset() {}
    
    public void onRefresh() {}
    
    /**
     * Shows the action bar and content, hides spinner, nav icon and toolbar, turns the loading
     * indicator on and drops the options menu; navigateTo turns loading off again.
     */
    protected void resetMainUi() {
    	if (getActivity() == null)
    		return;
    	MainActivity activity = ((MainActivity) getActivity());
		activity.setActionBarVisible(true); 
		setMainBarVisible(false);
		setMainLoading(true);
		activity.setNavIconVisible(false);
		activity.setContentVisible(true);
		activity.setToolbarVisible(false);
		setHasOptionsMenu(false);
    }
    
    /**
     * Public entry that subclasses may override to add their own resets.
     */
    public void resetUi() {
    	resetMainUi();
    }
    
    protected void setMainBarVisible(boolean visible) {
		if (getActivity() == null)
			return;
		((MainActivity) getActivity()).setSpinnerVisible(visible);
	}
    
    protected void setMainNavVisible(boolean visible) {
		if (getActivity() == null)
			return;
		((MainActivity) getActivity()).setHomeUpEnabled(visible);
	}
	
	/**
	 * Forwards the flag to MainActivity.setNetworkState.
	 */
	protected void setMainLoading(boolean visible) {
		if (getActivity() == null)
			return;
		((MainActivity) getActivity()).setNetworkState(visible);
	}
	
	/**
	 * Forwards the flag to MainActivity.setLogoVisible.
	 */
	protected void setMainDrawerEnabled(boolean visible) {
		if (getActivity() == null)
			return;
		((MainActivity) getActivity()).setLogoVisible(visible);
	}
}
