/*
 * Supplies the author screen's two pages: an AuthorInfoFragment built with the current language
 * code at position 0, and a RouteListFragment at position 1. The code is kept so that newly
 * created info pages get it, and setLanguage also pushes it into info pages that already exist.
 */
package app.routes;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.profile.AuthorInfoFragment;
import app.profile.RouteListFragment;

public class AuthorPagerAdapter extends FragmentStateAdapter {

    private final int loadFrom;
    private String languageCode;
    /**
     * A FragmentStateAdapter built from a fragment hosts its pages in that fragment's child
     * manager, which is why setLanguage searches there.
     */
    private final FragmentManager fragmentManager;
    /**
     * Holds the most recently created AuthorInfoFragment.
     */
    AuthorInfoFragment routesFragment;

    public AuthorPagerAdapter(@NonNull Fragment fragment, int loadFrom, String languageCode) {
        super(fragment);
        this.fragmentManager = fragment.getChildFragmentManager();
        this.loadFrom = loadFrom;
        this.languageCode = languageCode;
    }

    /**
     * The code is pushed into the live info fragment because notifyDataSetChanged keeps existing
     * fragments. If position 0 has not been created yet, it picks up the code when it is.
     */
    public void setLanguage(String languageCode) {
        this.languageCode = languageCode;
        for (Fragment f : fragmentManager.getFragments()) {
            if (f instanceof AuthorInfoFragment) {
                ((AuthorInfoFragment) f).setLanguageCode(languageCode);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        // Position 1 receives loadFrom as "value"; any other position gets a new info page with
        // the current code.
        if (position == 1) {
            Bundle args = new Bundle();
            args.putInt("value", loadFrom);
            fragment = RouteListFragment.newInstance(args);
            return fragment;
        } else {
            routesFragment = new AuthorInfoFragment(languageCode);
            return routesFragment;
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }

}
