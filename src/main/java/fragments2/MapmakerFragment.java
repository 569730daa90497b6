/*
 * Hosts two tabs in a wrap-content view pager: the guidelines checklist and the explore list,
 * built by TabsAdapter through the child fragment manager. The hint text follows the selected tab,
 * and the button sends request 131 through an EmailLinkHandler presenter set up in onAttach. If no
 * network is available when the view is created, a dialog with code 10005 offers to open the
 * library tab. Responses come back through bindData as OK dialogs.
 */
package fragments2;

import app.adapter.TitledFragmentPagerAdapter;

import app.handler.EmailLinkHandler;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.widget.EnhancedWrapContentViewPager;

import app.util.SolleDorUtils;

import timber.log.Timber;

public class MapmakerFragment extends BaseFragment implements ISimpleDialogListener{
    private static final String logTag = "AudioTours." + MapmakerFragment.class.getSimpleName();

    private EnhancedWrapContentViewPager viewPager;
    private TabsAdapter tabsAdapter;
    private TabLayout tabLayout;
    private ArrayList<String> tabTitles;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the passed menu, so no action items show on this screen.
        menu.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created and registered here so the button listener set in onCreateView has a presenter
        // to deliver to.
        presenter = new EmailLinkHandler(this, getSession());
        presenter.onRegister();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; returning false passes each selection on.
        return false;
    }

    /**
     * Maps pager positions to new child fragments and titles; the titles are kept in titles2 for
     * getPageTitle.
     */
    private final class TabsAdapter extends TitledFragmentPagerAdapter {

        ArrayList<String> titles2;

        public TabsAdapter(FragmentManager fragmentManager, ArrayList<String> titles) {
            super(fragmentManager, titles);
            this.titles2 = titles;
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment current = null;
            // Position 0 builds a ChecklistFragment and position 1 an ExploreListFragment. Any
            // other position returns null, so the title list must hold no more than two entries.
            switch (position){
                case 0:
                    current = new ChecklistFragment();
                    break;
                case 1:
                    current = new ExploreListFragment();
                    break;
            }
            return current;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads titles2, so the position must fall within the list given to the constructor, 0
            // or 1 here.
            return titles2.get(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mapmaker, container, false);

        // Title order must match createFragment: index 0 is the guidelines checklist and index 1
        // is the explore list.
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.label_tour_making_guidelines));
        tabTitles.add(getString(R.string.label_explore));

        // The child fragment manager keeps the tab fragments owned by this fragment rather than by
        // the activity.
        tabsAdapter = new TabsAdapter(getChildFragmentManager(), tabTitles);

        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);

        viewPager.setAdapter(tabsAdapter);
        // Tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        TextView button = view.findViewById(R.id.button);
        TextView hintText = view.findViewById(R.id.hint);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the today label. Any other page shows the tomorrow label and logs
                // an analytics event each time it is selected.
                if(position == 0){
                    hintText.setText(R.string.label_today);
                }else{
                    hintText.setText(R.string.label_tomorrow);
                    Amplitude.getInstance().logEvent("Select Mapmaker Process tab");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the checklist header, this button sends request 131 without checking
                // login state.
                presenter.deliver(131, null);
            }
        });

        initTabs();

        // The offline check runs once per view creation, and the dialog's positive button is
        // handled under 10005 in onPositiveButtonClicked.
        if (!SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {
            // show internet dialog
            SolleDorUtils.showSimpleMessageDialog(getActivity(), this, R.string.message_no_network, 10005);
        }

        return view;
    }

    private void initTabs() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppBaseActivity)getActivity()).setBackButtonVisible(false);

        getSession().isLoggedIn();
    }

    @Override
    public void onRefresh() {
        // Returns early when detached. Otherwise it hides the activity's progress indicator on the
        // UI thread, which needs the host to be a MainActivity.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)getActivity()).showProgress(false);
            }
        });

    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Codes 10005 and 10017 open the library tab when the fragment is attached. Other codes do
        // nothing, including -10000 from bindData's dialogs.
        switch (requestCode){
            case 10005:
                if (isAdded()){
                    ((MainActivity)getActivity()).openLibraryTab();
                }
                break;
            case 10017:
                if(isAdded()){
                    ((MainActivity)getActivity()).openLibraryTab();
                }
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void loadData() {

    }

    @Override
    public void bindData(Object entity) {
        // Shows the error message, or the result message, in an OK dialog with code -10000. An
        // empty result message falls back to the success message, as in ChecklistFragment.
        if(entity instanceof ErrorResponse) {
            String errorMessage = ((ErrorResponse) entity).getErrorMessage();
            Timber.tag(logTag).e(errorMessage);
            SolleDorUtils.showSimpleDialog(getActivity(), null, null, errorMessage, getString(R.string.label_ok), null, null, -10000);
        }else if(entity instanceof BaseResponse){
            BaseResponse baseResponse = (BaseResponse)entity;
            String message = baseResponse.getResultMessage();
            if(message == null || message.length() == 0){
                message = baseResponse.getSuccessMessage();
            }
            SolleDorUtils.showSimpleDialog(getActivity(), null, null, message, getString(R.string.label_ok), null, null, -10000);
        }
    }

    @Override
    protected void resetMainUi() {
        super.resetMainUi();
    }
}
