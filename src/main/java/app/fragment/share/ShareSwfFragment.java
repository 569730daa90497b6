/*
 * Shows the user's share code from the session and offers three actions: copy a share link, send a
 * share text through the system chooser, or post a BannerList event that the parent tab host
 * answers by switching to the voucher tab. onAttach creates a UserInfoHandler presenter.
 * onRefresh, called on every resume, asks that presenter for the profile (request 121) only when
 * no code is cached. The result comes back through bindData, which stores the code, credits and
 * unit preference. In the logged-out state the code is cleared and the actions are disabled.
 */
package app.fragment.share;

import app.handler.UserInfoHandler;
import app.util.AppPrefs;
import app.util.SolleDorUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.UserProfile;
import me.solledor.android.model.event.BannerList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ShareSwfFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

	private static final String TAG = "AudioGuide." + ShareSwfFragment.class.getSimpleName();

	private AppBaseActivity activity;
	private Bundle extras;

	private LinearLayout container;

	private TextView title, swfCodeView;
	private AppCompatImageView copyButton;
	private LinearLayoutCompat postEventButton, shareOtherButton;

	/**
	 * put can throw only for a null key or an invalid number, so the empty catch still lets the
	 * event be logged.
	 */
	private void logShareEvent (String platform) {
		JSONObject property = new JSONObject();
		try {
			property.put("Type", platform);
		} catch (JSONException e) {}
		Amplitude.getInstance().logEvent("Share SWF Code", property);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// Assumes the host activity is an AppBaseActivity; any other host causes a
		// ClassCastException here.
		this.activity = (AppBaseActivity) context;
		this.extras = new Bundle();

		// The presenter field is inherited; bindData receives whatever this handler delivers.
		this.presenter = new UserInfoHandler(this, this.getSession());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_share_latest, container, false);

		this.container = v.findViewById(R.id.share_layout);
		this.title = v.findViewById(R.id.msg);

		TextView desc = v.findViewById(R.id.instruction);
		SpannableString instructionText = new SpannableString(getString(R.string.instruction_share_swf));
		// The underline and normal style spans cover the whole instruction string, from 0 to its
		// length.
		instructionText.setSpan(new UnderlineSpan(), 0, instructionText.length(), 0);
		instructionText.setSpan(new StyleSpan(Typeface.NORMAL), 0, instructionText.length(), 0);
		desc.setText(instructionText);

		this.swfCodeView = v.findViewById(R.id.swf_code);
		// Shows the cached code immediately; it may be empty until bindData supplies one.
		this.swfCodeView.setText(getSession().getSwfCode());

		this.shareOtherButton = v.findViewById(R.id.share_other);
		this.shareOtherButton.setOnClickListener(this);

		this.postEventButton = v.findViewById(R.id.share_post);
		this.postEventButton.setOnClickListener(this);

		this.copyButton = v.findViewById(R.id.copy);
		this.copyButton.setOnClickListener(this);

		setNeedsRefresh(true);

		return v;
	}

	@Override
	protected void onLoggedOutState() {
		super.onLoggedOutState();

		// The copy button loses only its clickability, while the two share buttons also get the
		// disabled background.
		this.swfCodeView.setText("");
		this.copyButton.setClickable(false);
		this.postEventButton.setClickable(false);
		this.postEventButton.setBackgroundResource(R.drawable.button_fill_disable);
		this.shareOtherButton.setClickable(false);
		this.shareOtherButton.setBackgroundResource(R.drawable.button_fill_disable);
	}

	@Override
	public void onResume() {
		super.onResume();
		Timber.tag(TAG).i("[onResume]:");

		onRefresh();
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		Bundle args = null;
		String uid = AppPrefs.getUserId();
		// args stays null unless there is a non-empty user id and a logged-in session, and a null
		// args blocks the request below.
		if (uid != null && !uid.equalsIgnoreCase("") && getSession().isLoggedIn()) {
			args = new Bundle();
			args.putString("id", uid);
		}
		if (!SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {
			return;
		}
		// Fetches only while the session has no code, so once bindData stores a code, later
		// resumes send nothing; getSwfCode must return non-null for equalsIgnoreCase.
		if (getSession().getSwfCode().equalsIgnoreCase("") && presenter != null && args != null) {
			presenter.deliver(121, args);
		}
	}

	@Override
	public void loadData() {

		Timber.tag(TAG).d("%s", "[invalidate]:");
	}

	@Override
	protected void resetMainUi() {

		super.resetMainUi();
		activity.showBackButton(false);
	}

	@Override
	public void bindData(Object object) {

		if (object instanceof UserProfile) {

			UserProfile userProfile = (UserProfile) object;
			Timber.tag(TAG).d("%s swf code %s and swf credits %s of user id %s", "[invalidate]", userProfile.getSwfCode(), userProfile.getSwfCredits(), userProfile.getId());
			// Negative credit values leave the session's previous count untouched; for example, -1
			// is skipped and 0 is stored.
			if (userProfile.getSwfCredits() >= 0) {
				getSession().setSwfCredits(userProfile.getSwfCredits());
			}
			// A null code keeps both the session code and the text view as they were.
			if (userProfile.getSwfCode() != null) {
				getSession().setSwfCode(userProfile.getSwfCode());
				this.swfCodeView.setText(userProfile.getSwfCode());
			}
			if (userProfile.getRestrictCredit() != null) {
				getSession().setRestrictCredits(userProfile.getRestrictCredit());
			}
			// The profile sets the unit only if the user never chose one; "km" in any case (e.g.
			// "KM") gives km, while null or any other value gives miles.
			if (!AppPrefs.isUnitByUser()) {

				if (userProfile.getMetric() != null &&  userProfile.getMetric().equalsIgnoreCase("km")) {
					AppPrefs.setUnit("km");

				}
				else {
					AppPrefs.setUnit("miles");
				}
			}
		}
		else if (object instanceof ErrorResponse) {
			Timber.tag(TAG).e("====get user infor error");
			((ErrorResponse) object).getErrorMessage();
			// The error dialog uses request code 10000, whose positive button opens the library
			// tab in onPositiveButtonClicked.
			SolleDorUtils.showSimpleDialog(activity, this, null, getString(R.string.title_error_refresh), getString(R.string.action_ok), null, null, 10000);
		}
	}

	@Override
	public void onClick(View view) {
		// The link and the share text are built up front for every button; the share text inserts
		// the link into the text_share_post template.
		String swfCode = getSession().getSwfCode();
		String promotionLink = "https://audio-tours.example/share/" + swfCode;
		String shareText = String.format(getString(R.string.text_share_post), promotionLink);
		switch (view.getId()) {
			case R.id.copy:
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// Only the bare link goes to the clipboard, not the longer share text.
				ClipData clip = ClipData.newPlainText(getString(R.string.share_label), "https://audio-tours.example/share/" + swfCode);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getContext(), getString(R.string.share_label), Toast.LENGTH_SHORT).show();
				break;

			case R.id.share_post:
				// SharePromotionFragment subscribes to BannerList and switches to its voucher tab.
				EventBus.getDefault().post(new BannerList());

				break;

			case R.id.share_other:

				String title = getString(R.string.lbl_share);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				// The chooser lets the user pick the target app; only this path logs a share
				// event, with type "Other".
				startActivity(Intent.createChooser(sendIntent, title));
				logShareEvent("Other");
				break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int i) { }

	@Override
	public void onNeutralButtonClicked(int i) { }

	@Override
	public void onPositiveButtonClicked(int i) {

		// The isAdded check keeps getActivity non-null before the cast.
		if (i == 10000 && isAdded()) {
			((MainActivity) getActivity()).openLibraryTab();
		}
	}
}
