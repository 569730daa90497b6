/*
 * Supplies four ViewPager2 pages, each a new CategoryFragment whose arguments hold an int under
 * "object" equal to the page position plus one. For example, page 0 gets 1 and page 3 gets 4.
 */
package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import me.solledor.android.fragment.CategoryFragment;

public class TabPagerAdapter extends FragmentStateAdapter {
    public TabPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("object", position + 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
