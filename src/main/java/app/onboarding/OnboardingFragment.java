/*
 * Shows one onboarding page whose title, subtitle, picture and background are picked by an integer
 * passed to newInstance. The integer travels in the arguments bundle under "image_res_id" and is
 * read into a field in onAttach. onCreateView then switches on it, so the arguments must be set
 * before the fragment is attached. Values 1 to 4 each pick a numbered set of resources, and any
 * other value leaves the layout's own content. Showing the page hides the host activity's toolbar.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;

import timber.log.Timber;

public class OnboardingFragment extends BaseFragment {

    private static final String TAG = "Tourbook." + OnboardingFragment.class.getSimpleName();
    private ImageView imageView;

    private Bundle arguments;

    /**
     * resId is used as a page number: onCreateView matches it against the literals 1 to 4.
     */
    public static OnboardingFragment newInstance(int resId) {
        OnboardingFragment fragment = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putInt("image_res_id", resId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void loadData() {
        // Only logs, because the page needs no data beyond its arguments.
        Timber.tag(TAG).d("%s", "[invalidate]:");
    }

    @Override
    public void bindData(Object o) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Read once here; onCreateView depends on this field being non-null.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        imageView = view.findViewById(R.id.imageView);
        TextView title = view.findViewById(R.id.titleText);
        TextView subtitle = view.findViewById(R.id.subtitleText);
        View background = (View) view.findViewById(R.id.contentContainer);


        // getInt returns 0 when the key is absent, and 0 matches no case below.
        int imageResId = arguments.getInt("image_res_id");

        switch (imageResId) {
            case 1:
                title.setText(R.string.title_screen_1);
                subtitle.setText(R.string.subtitle_screen_1);

                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.onboarding_1));
                background.setBackground(getResources().getDrawable(R.drawable.onboarding_background_1));

                break;
            case 2:
                title.setText(R.string.title_screen_2);
                subtitle.setText(R.string.subtitle_screen_2);

                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.onboarding_2));
                background.setBackground(getResources().getDrawable(R.drawable.onboarding_background_2));



                break;
            case 3:
                title.setText(R.string.title_screen_3);
                subtitle.setText(R.string.subtitle_screen_3);

                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.onboarding_3));
                background.setBackground(getResources().getDrawable(R.drawable.onboarding_background_3));

                break;
            case 4:
                title.setText(R.string.title_screen_4);
                subtitle.setText(R.string.subtitle_screen_4);

                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.onboarding_4));
                background.setBackground(getResources().getDrawable(R.drawable.onboarding_background_4));
                break;

        }

        return view;
    }


    /**
     * Hides the toolbar each time the page resumes. The cast throws if the host is not an
     * AppBaseActivity.
     */
    @Override
    public void onResume() {
        super.onResume();



        ((AppBaseActivity) getActivity()).setToolbarVisible(false);


    }




    /**
     * Stops the refresh indicator on the UI thread. This path needs a MainActivity host, while
     * onResume needs only an AppBaseActivity.
     */
    @Override
    public void onRefresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ((MainActivity) getActivity()).setRefreshing(false);
            }
        });
    }


}
