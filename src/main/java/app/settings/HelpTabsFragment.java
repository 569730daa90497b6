/*
 * Hosts a two-tab help screen. A TabLayout is bound to a pager whose adapter creates FaqFragment
 * at position 0 and SettingsFragment2 at position 1, with tab labels taken from two string
 * resources. The options menu is emptied while this screen is shown. The home item replaces this
 * screen with a new AccountFragment through showMainFragment.
 */
package app.settings;

import app.adapter.TitledFragmentPagerAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.widget.EnhancedWrapContentViewPager;

public class HelpTabsFragment extends BaseFragment {

    private FaqPagerAdapter pagerAdapter;
    private EnhancedWrapContentViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void resetMainUi() {
        navigateTo(getString(R.string.help_support));
        setMainNavVisible(false);
        setHasOptionsMenu(true);
        setMainBarVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.faq_title));
        titles.add(getString(R.string.contact_title));

        // The child fragment manager ties the page fragments to this fragment, because they are
        // nested inside it.
        pagerAdapter = new FaqPagerAdapter(getChildFragmentManager(), titles);
        viewPager = view.findViewById(R.id.pager);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates the tabs from the adapter's pages and labels them through
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clearing the menu removes items contributed by the activity or other fragments;
        // resetMainUi's setHasOptionsMenu call is what makes this callback run.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The home item opens a new AccountFragment instead of going back; any other item falls
        // through to the default handling.
        if (id == android.R.id.home) {
            navigateToHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void navigateToHome() {
        showMainFragment(new AccountFragment());
    }

    @Override
    public void loadData() {

    }

    @Override
    public void bindData(Object data) {

    }

    /**
     * createFragment handles only positions 0 and 1 and returns null for any other position.
     * titles4 keeps the same list that was given to the base class and feeds getPageTitle.
     */
    private final class FaqPagerAdapter extends TitledFragmentPagerAdapter {
        ArrayList<String> titles4;
        public FaqPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
            super(fm, titles);
            titles4 = titles;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return FaqFragment.newInstance();
                case 1:
                    return SettingsFragment2.newInstance();
                default:
                    return null;
            }
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // The position indexes straight into the titles, in the order they were added in
            // onCreateView: FAQ first, then contact.
            return titles4.get(position);
        }
    }
}
