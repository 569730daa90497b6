/*
 * Redeems a typed code through a CouponHandler presenter. On submit, codes of 8 or more characters
 * go out as coupon requests (130) and shorter ones as share-code requests (124). bindData handles
 * three replies: a RouteDetails for coupons, a plain BaseResponse for an accepted share code, or
 * an ErrorResponse. A tour coupon with several languages opens a LanguageDialog, which resends 130
 * with the chosen language. The second RouteDetails then goes to a confirm dialog and on to
 * DownloadManagerActivity. requestType records which stage a reply belongs to.
 */
package app.fragment.share;

import dialogs.LanguageDialog;
import dialogs.RouteConfirmDialog;

import app.handler.CouponHandler;
import app.media.RouteDetailLoader;
import app.navigation.ActivityNavigator;
import app.util.Analytics;
import app.util.AppPrefs;
import app.util.SolleDorUtils;

import events2.SpanUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.settings.TourCreditsActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.Language2;
import me.solledor.android.model.RouteDetails;
import me.solledor.android.model.Tour;
import me.solledor.android.model.UserCredits;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

	private static final String TAG = "AudioGuide." + VoucherFragment.class.getSimpleName();

	private Button submitButton;
	private EditText codeInput;
	private AppCompatTextView infoText;
	private LinearLayout container;

	private AppBaseActivity activity;
	private Bundle arguments;

	// 0: nothing sent yet, 1: code submitted, 2: tour language chosen
	private int requestType = 0;

	//////////////////////////////////////////////////
	private void openDownloadManager() {
		// Reads the route that bindData stored in the session, so it must run after a RouteDetails
		// reply; it records the tour id as a redeemed download and opens the manager with
		// downloadType 2 and hasCoupon true.
		Tour currentRoute = getSession().getCurrentRoute();
		getSession().setSelectionRoute(currentRoute);
		AppPrefs.appendRedeemDownloadTour(currentRoute.getId());
		Bundle bundle = new Bundle();
		bundle.putInt("downloadType", 2);
		bundle.putBoolean("hasCoupon", true);
		Intent intent = new Intent(activity, DownloadManagerActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	private kotlin.Unit onHintClicked() {
		// The highlighted part of the hint opens the voucher code screen.
		ActivityNavigator.openVoucherCode(activity);
		return null;
	}

	private kotlin.Unit onDownloadConfirmed() {
		openDownloadManager();
		// Returns Unit.INSTANCE to satisfy the Kotlin function type that RouteConfirmDialog
		// expects.
		return kotlin.Unit.INSTANCE;
	}

	private void showLanguageChoice(RouteDetails routeDetails) {
		List<Language2> languages = routeDetails.getLanguages();
		// A choice is offered only when there are at least two languages: three languages open the
		// dialog, while a null list, an empty list or one language go straight to confirmation.
		if (languages != null && languages.size() > 1) {

			new LanguageDialog(requireContext(), languages, languageId -> {
				// Set before sending, so the next RouteDetails reply shows the confirm dialog and
				// a not-found error shows the failure dialog instead of redirecting.
				requestType = 2;
				Bundle args = new Bundle();
				// Reads the input again when the language is picked, normalized in the same way as
				// in onClick.
				args.putString("coupon_code", codeInput.getText().toString().trim().toLowerCase());
				args.putString("routeLanguageId", languageId);
				presenter.deliver(130, args);
			}).show();
		} else {
			showRouteConfirm(routeDetails.getRoute());
		}
	}

	private void showRouteConfirm(Tour route) {
		new RouteConfirmDialog(requireContext(), route, this::onDownloadConfirmed).show();
	}

	//////////////////////////////////////////////////
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		this.activity = (AppBaseActivity) context;
		this.presenter = new CouponHandler(this, this.getSession());
		// The handler is registered right after creation, before any request can be delivered.
		this.presenter.onRegister();
		arguments = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_redeem_coupon, container, false);

		this.container = layout.findViewById(R.id.main);
		this.codeInput = layout.findViewById(R.id.voucher_input);
		this.infoText = layout.findViewById(R.id.swf_hint);
		this.submitButton = layout.findViewById(R.id.submit_button);
		this.submitButton.setOnClickListener(this);

		setNeedsRefresh(true);

		return layout;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//** Make the highlighted part of the hint clickable */
		SpanUtils.setHighlightText(infoText, getString(R.string.redeem_coupon_info), this::onHintClicked);

		// The filter shows uppercase while typing; onClick lowercases the code before sending it.
		codeInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
	}

	@Override
	protected void onLoggedOutState() {
		super.onLoggedOutState();

		codeInput.setEnabled(false);
		submitButton.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {

		// Declining dialog 10015 or 10000 clears the input so a new code can be typed.
		switch (requestCode) {
			case 10015:
			case 10000:
				codeInput.setText("");
				break;

			default:
				break;
		}
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) { }

	@Override
	public void onPositiveButtonClicked(int requestCode) {

		// 10000 follows a credit grant and opens the tour credits screen, 10015 clears the input
		// and starts the download, 10001 clears the input after a failure, and 10017 opens the
		// library tab.
		switch (requestCode) {
			case 10017:
				if (isAdded()) {
					((MainActivity) getActivity()).openLibraryTab();
				}
				break;
			case 10015:
				codeInput.setText("");
				openDownloadManager();
				break;
			case 10000:
				if (isAdded()) {
					startActivity(new Intent(getActivity(), TourCreditsActivity.class));
				}
				break;

			case 10001:
				codeInput.setText("");
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		if (id == R.id.submit_button) {

			String code = codeInput.getText().toString().trim().toLowerCase();

			// Set to 1 even for an empty code; the first reply after a submit is always treated as
			// stage 1.
			requestType = 1;
			if (code.isEmpty()) {
				String title = activity.getResources().getString(R.string.lbl_voucher_code);
				String message = activity.getResources().getString(R.string.message_voucher_empty);
				// Request code -10000 matches no case in either button handler, so the dialog only
				// closes.
				SolleDorUtils.showSimpleDialog(activity, this, title, message, getString(R.string.action_ok), null, null, -10000);
			}
			else {
				Bundle args = new Bundle();
				// Length decides the request: "abcd1234" (8 characters) is sent as a coupon with
				// 130, while "ab12" (4 characters) is sent as a share code with 124.
				if (code.length() >= 8) {
					args.putString("coupon_code", code);
					presenter.deliver(130, args);
				}
				else {
					args.putString("swf_code", code);
					presenter.deliver(124, args);
				}
			}
		}
	}

	@Override
	public void bindData(Object object) {

		// Trimmed but not lowercased, so the analytics events record the uppercase text produced
		// by the input filter.
		String code = codeInput.getText().toString().trim();

		if (object instanceof RouteDetails) {

			RouteDetails routeDetails = (RouteDetails) object;
			Tour route = routeDetails.getRoute();
			List<UserCredits> creditsList = routeDetails.getRestrictCredits();
			// A reply with no route but restricted credits grants credits only: the message dialog
			// (10000, not cancelable) is shown, the credits are stored, and no tour flow follows.
			if (route == null && creditsList != null && !creditsList.isEmpty()) {
				SolleDorUtils.showSimpleDialogCancelable(activity,
														 this,
														 getString(R.string.title_dialog_message),
														 routeDetails.getSuccessMessage(),
														 null,
														 getString(R.string.action_ok),
														 null,
														 10000,
														 false);

				getSession().setRestrictCredits(creditsList);
				return;
			}

			// Stored before any dialog opens, because openDownloadManager reads the route back
			// from the session.
			getSession().setCurrentRoute(route);
			new RouteDetailLoader().execute(route);

			// Stage 1 is the first reply after a submit and may ask for a language; stage 2
			// follows a language choice and goes straight to confirmation.
			if (requestType == 1) {
				showLanguageChoice(routeDetails);
			}
			else {
				showRouteConfirm(route);
			}

			//** Log event of redeem coupon code */
			JSONObject property = new JSONObject();
			try {
				property.put("Coupon code", code);
				property.put("Results", "Success");
			} catch (JSONException e) {}
			Amplitude.getInstance().logEvent("Enter Voucher Code", property);
			//** log track checkout for coupon */
			if (route == null) {
				return;
			}
			// Checkout tracking needs a route, hence the null return just above.
			Analytics.INSTANCE.trackCheckout(route, routeDetails.getCouponType(), null);
		}

		else if (object instanceof BaseResponse && !(object instanceof ErrorResponse)) { //** User just redeemed a swf code */

			// Positive button request 10000 leads to the tour credits screen.
			SolleDorUtils.showSimpleDialog(activity,
										   this,
										   getString(R.string.lbl_swf_code),
										   ((BaseResponse) object).getSuccessMessage(),
										   getString(R.string.action_ok),
										   null,
										   null,
										   10000);

			//** Log event of redeem swf code */
			JSONObject property = new JSONObject();
			try {
				property.put("Swf code", code);
				property.put("Results", "Success");
			} catch (JSONException e) {}

			Amplitude.getInstance().logEvent("Enter Voucher Code", property);

			// The local count goes up by one instead of being fetched again from the server.
			getSession().setSwfCredits(getSession().getSwfCredits() + 1);
		}

		else if (object instanceof ErrorResponse) {

			ErrorResponse errorResponse = (ErrorResponse) object;
			int errorCode = errorResponse.getCode();

			// A numeric code of 10000 always shows the failure dialog. Otherwise a
			// "code_not_exist" or null error code opens the voucher code screen instead, but only
			// outside the language stage (requestType 2).
			if (errorCode != 10000) {
				if ("code_not_exist".equals(errorResponse.getErrorCode()) || errorResponse.getErrorCode() == null) {
					if (requestType != 2) {
						ActivityNavigator.openVoucherCode(activity);
						return;
					}
				}
			}

			String title = getString(R.string.lbl_redeem_failed);
			// Shows the server's error message under the redeem-failed title.
			SolleDorUtils.showSimpleDialog(activity, null, title, errorResponse.getErrorMessage(), getString(R.string.action_ok), null, null, 10001);
		}
	}

	@Override
	public void loadData() {
	}
}
