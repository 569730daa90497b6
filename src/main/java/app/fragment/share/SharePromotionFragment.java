/*
 * Hosts two tabs in a FragmentTabHost built in onCreateView: the share-code screen
 * (ShareSwfFragment) first, and voucher redemption (VoucherFragment) second. The "loadTo" argument
 * picks the starting tab. A BannerList event on the EventBus later switches to the voucher tab,
 * which is how the post button in ShareSwfFragment moves the user across. Registering in onAttach
 * and unregistering in onDetach bracket that event delivery. If there is no network when the view
 * is built, a dialog appears, and its positive button opens the library tab.
 */
package app.fragment.share;

import app.util.SolleDorUtils;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.event.BannerList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SharePromotionFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

	private static final String TAG = "AudioGuide." + SharePromotionFragment.class.getSimpleName();

	/**
	 * Assigned in onCreateView; selectTabFromArguments and onEvent dereference it, so they depend
	 * on the view having been created.
	 */
	private FragmentTabHost tabHost;

	private int selectedTab = 0;

	/**
	 * Builds a custom tab indicator with an icon and a label; it is inflated without a parent
	 * because the tab widget attaches the returned view itself.
	 */
	private View createTabIndicator(Context context, int textResource, int imageResource) {

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.tab_main_layout, null);
		((ImageView) view.findViewById(R.id.tab_image)).setImageResource(imageResource);
		((TextView) view.findViewById(R.id.tab_text)).setText(textResource);
		return view;
	}

	/**
	 * Arguments are stored as given; the "loadTo" key is read later by selectTabFromArguments.
	 */
	public static SharePromotionFragment newInstance(Bundle arguments) {

		SharePromotionFragment sharePromotionFragment = new SharePromotionFragment();
		sharePromotionFragment.setArguments(arguments);
		return sharePromotionFragment;
	}

	private void selectTabFromArguments() {

		Bundle arguments = getArguments();
		if (arguments == null) {
			return;
		}

		// A missing key yields -1 and lands in the default branch. Example: loadTo=7 selects tab 1
		// (vouchers); 5, -1 or any other value selects tab 0 (sharing).
		int position = arguments.getInt("loadTo", -1);
		switch (position) {
			case 7:
				tabHost.setCurrentTab(1);
				break;
			case 5:
			default:
				tabHost.setCurrentTab(0);
				break;
		}
	}

	/** ISimpleDialogListener implementation */
	@Override
	public void onPositiveButtonClicked(int i) {

		// Reacts only to request code 10005 from the offline dialog in onCreateView; the isAdded
		// check avoids casting a null activity once the fragment is detached.
		if (i == 10005) {
			if (isAdded()) {
				((MainActivity) getActivity()).openLibraryTab();
			}
		}
	}

	@Override
	public void onNegativeButtonClicked(int i) {}

	@Override
	public void onNeutralButtonClicked(int i) {}

	@Override
	public void loadData() {}

	@Override
	public void bindData(Object object) {}

	@Override
	protected void resetMainUi() {

		super.resetMainUi();
		setMainBarVisible(false);
		// Show the option menu
		setHasOptionsMenu(true);
		setMainNavVisible(false);
		navigateTo(getString(R.string.menu_main_nav_share_swf));
	}

	@Override
	public void onAttach(Context context) {

		// Paired with the unregister in onDetach, so the subscription spans the whole attached
		// period.
		EventBus.getDefault().register(this);
		super.onAttach(context);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			default:
				break;

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

		// Removes every item, so no options appear even though resetMainUi enables the options
		// menu.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_share_coupon, container, false);
		((MainActivity) getActivity()).setHeaderHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
		tabHost = v.findViewById(android.R.id.tabhost);
		// setup must run before addTab; the child fragment manager swaps tab fragments into the
		// tabcontent container.
		tabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);
		tabHost.addTab(tabHost.newTabSpec("share").setIndicator(createTabIndicator(tabHost.getContext(), R.string.share_swf, R.drawable.icon_share_gift)),
					   ShareSwfFragment.class,
					   null);

		tabHost.addTab(tabHost.newTabSpec("promotion").setIndicator(createTabIndicator(tabHost.getContext(), R.string.title_redeem_coupon, R.drawable.icon_voucher)),
					   VoucherFragment.class,
					   null);
		tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		// Runs after both tabs are added, because setCurrentTab(1) needs the second tab to exist.
		selectTabFromArguments();

		// The offline dialog uses request code 10005, which onPositiveButtonClicked handles.
		if (!SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {
			SolleDorUtils.showSimpleMessageDialog(getActivity(), this, R.string.content_due_to_network_connection, 10005);
		}

		return v;
	}

	@Override
	public void onDetach() {

		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * MAIN thread mode runs the tab switch on the UI thread, whichever thread posted the event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BannerList message) {

		// Index 1 is the voucher tab, added second in onCreateView.
		tabHost.setCurrentTab(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		return false;
	}

	@Override
	public void onResume() {

		super.onResume();
		((MainActivity) getActivity()).showBackButton(false);
		loadData();
	}

	@Override
	public void onRefresh() {
		
		if (getActivity() == null ) {
			return;
		}
		// There is nothing to reload here, so a refresh only turns off the activity's refreshing
		// indicator, on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MainActivity) getActivity()).setRefreshing(false);
			}
		});
	}
}
