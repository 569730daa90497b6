/*
 * Builds the about screen by turning parts of three localized strings into clickable links that
 * open web pages or store listings through ACTION_VIEW intents. Each setup method finds a text
 * view, wraps its string in a SpannableString, attaches an underline-free ClickableSpan and
 * enables LinkMovementMethod so taps reach the spans. onCreateView runs the three setups on each
 * newly inflated view. The up button shows the account screen.
 */
package app.settings;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;

/**
 * Fragment for about screen.
 *
 */
public class AboutFragment extends BaseFragment {
    private static final String TAG = "AudioTours." + AboutFragment.class.getSimpleName();

    /**
     * Two links live in one string: the first occurrence of the tour label and the last occurrence
     * of the listen-and-walk label. If the tour label starts at index 9 and is 4 characters long,
     * its span covers 9 to 13. Both labels must occur in the full string, because indexOf
     * returning -1 would hand setSpan a negative start.
     */
    private void setupCreateTourLinks(View view) {
        TextView textView = view.findViewById(R.id.textHowToCreate);

        String fullText = getString(R.string.create_a);
        String linkText = getString(R.string.tour);

        int startIndexLink1 = fullText.indexOf(linkText);
        int endIndexLink1 = startIndexLink1 + linkText.length();

        SpannableString spannableString = new SpannableString(fullText);

        // ACTION_VIEW lets the system pick which app opens the page.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://audiotours.example/create-audio-tours");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the span.
        spannableString.setSpan(clickableSpan1, startIndexLink1, endIndexLink1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String mid2 = getString(R.string.listen_walk);
        // lastIndexOf puts this span on the label's final occurrence when it appears more than
        // once.
        int startIndexLink2 = fullText.lastIndexOf(mid2);
        int endIndexLink2 = startIndexLink2 + mid2.length();
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://audiotours.example/walk?routes=latest");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        spannableString.setSpan(clickableSpan2, startIndexLink2, endIndexLink2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // Without LinkMovementMethod the text view does not route taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Color painted behind a link while it is being pressed.
        textView.setHighlightColor(Color.parseColor("#157EFB"));
    }

    private void setupPlayStoreLink(View view) {
        TextView textView = view.findViewById(R.id.solledorPlayStoreLink);

        String x = getString(R.string.solledor_for_android_on_google_play_store);
        String y = getString(R.string.play_store);
        SpannableString spannableString = new SpannableString(x);

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.audiotours&hl=en");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The span runs from 0 over as many characters as the store label has, so the label must
        // sit at the very start of the full string for the link to cover it exactly.
        spannableString.setSpan(clickableSpan1, 0, y.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.parseColor("#157EFB"));
    }

    private void setupAppStoreLink(View view) {
        TextView textView = view.findViewById(R.id.solledorAppStoreLink);

        String x = getString(R.string.solledor_for_iphone_on_the_app_store);
        String y = getString(R.string.app_store);
        SpannableString spannableString = new SpannableString(x);

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://itunes.apple.com/us/app/city-audio-tours/id000000000?ls=1&mt=8");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // Same rule as the Play Store link: the app store label must begin the full string.
        spannableString.setSpan(clickableSpan1, 0, y.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.parseColor("#157EFB"));
    }

    private void goHome() {
        showMainFragment(new AccountFragment());
    }

    @Override
    public void bindData(Object object) {
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the menu, so the about screen shows none.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Needed so that onCreateOptionsMenu above is called for this fragment.
        setHasOptionsMenu(true);
        setMainBarVisible(true);

        setupAppStoreLink(view);
        setupPlayStoreLink(view);
        setupCreateTourLinks(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow shows a new AccountFragment through goHome; other items go to
            // the base handling.
            case android.R.id.home:
                goHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the root view focusable in touch mode and gives it focus each time the screen
        // resumes. The host activity must be an AppBaseActivity for the cast that follows.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        ((AppBaseActivity) getActivity()).setLoading(false);
    }

    @Override
    public void onRefresh() {
        // Posting to the UI thread lets this be called from any thread. The host must be a
        // MainActivity for the cast inside.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).setRefreshingState(false);
            }
        });
    }
}
