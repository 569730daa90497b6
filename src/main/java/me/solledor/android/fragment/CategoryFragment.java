package me.solledor.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import me.solledor.android.R;

/**
 * One page of the tutorial (TabPagerAdapter): the "object" argument is its page number, 1 to 4,
 * and the page shows that line of the player's controls with the number.
 */
public class CategoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        int page = getArguments() != null ? getArguments().getInt("object", 1) : 1;
        ((TextView) rootView.findViewById(R.id.category_page)).setText(getString(R.string.tutorial_page, page));
        ((TextView) rootView.findViewById(R.id.category_text)).setText(getResources().getStringArray(R.array.tutorial_lines)[page - 1]);
        return rootView;
    }
}
