/*
 * Shows one author's profile: name, route count, countries, avatar, a follow toggle, and a pager
 * with About and Routes tabs. onCreateView binds the views and asks the presenter for the author
 * with code 149. The UserProfile2 that arrives in bindData is stored in the session as the current
 * author and drawn by applyAuthor, which also creates the pager the first time. A follow change is
 * shown on screen first and then sent to the presenter, whose Message2 reply can set the state
 * again. The chosen bio language is kept in languageCode and pushed into the pager when the user
 * confirms it in a bottom sheet.
 */
package app.routes;

import app.adapter.CategoryPickerAdapter;

import app.handler.AuthorHandler;
import app.handler.Message2;

import app.onboarding.LanguageSelectListener;

import app.broadcast.ApiClient;

import app.util.AppPrefs;
import app.util.Analytics;
import app.util.ImageLoader2;
import app.util.SolleDorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.AuthorDetailActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Country;
import me.solledor.android.model.UserProfile2;

public class AuthorDetailFragment extends BaseFragment {

    /**
     * onAttach requires the context to be an AuthorDetailActivity, because the cast throws
     * otherwise.
     */
    private AuthorDetailActivity activity;
    private String authorId;
    /**
     * The last profile applied; it is null until the first one arrives, so follow clicks do
     * nothing until then.
     */
    private UserProfile2 author;
    /**
     * Passed to the Routes page as its "value" argument; it is -1 when the argument is absent.
     */
    private int loadFrom;
    private TabLayout tabLayout;
    private ViewPager2 pager;
    private ShimmerFrameLayout shimmerLayout;
    private View contentView;
    private AppCompatTextView nameView;
    private TextView countriesView;
    private TextView routeCountView;
    private AppCompatImageView avatarView;
    private AppCompatImageView followIcon;
    private TextView followLabel;
    private LinearLayoutCompat followButton;
    private AuthorPagerAdapter pagerAdapter;
    private LinearLayoutCompat languageButton;
    private AppCompatTextView languageNameView;
    private AppCompatImageView languageIcon;
    private BottomSheetDialog languageDialog;
    /**
     * The bio language whose name and image are shown. It starts as "en" and is replaced in
     * onCreateView by the stored user language.
     */
    private String languageCode;

    public AuthorDetailFragment() {
        this.languageCode = "en";
    }

    private void updateFollowState(boolean following) {
        if (following) {
            followLabel.setText(R.string.following);
            followIcon.setImageResource(R.drawable.ic_follow_checked);
        } else {
            followLabel.setText(R.string.follow);
            followIcon.setImageResource(R.drawable.ic_follow_unchecked);
        }
    }

    /**
     * Sends code 149 with the author id; the reply is the UserProfile2 handled in bindData.
     */
    private void loadAuthor() {
        Bundle args = new Bundle();
        args.putString("id", authorId);
        presenter.deliver(149, args);
    }

    private void showContent() {
        shimmerLayout.hideShimmer();
        shimmerLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    private void onFollowClick(View view) {
        if (!getSession().isLoggedIn()) {
            // Users who are not signed in are sent to sign-up instead, and nothing is toggled.
            SolleDorUtils.startSignUpForResult(getActivity(), 1, 10015);
            return;
        }
        if (author == null) {
            return;
        }

        // The new state is shown at once, and sendFollow receives the previous state. So false,
        // meaning the author was not followed, sends code 118 with follow tracking, and true sends
        // code 164.
        boolean followed = !author.isFollowing();
        author.setFollowing(followed);
        updateFollowState(followed);
        sendFollow(!followed);
    }

    private void onLanguageClick(View view) {
        showLanguageDialog();
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        // Position 0 is the About tab and position 1 the Routes tab, matching AuthorPagerAdapter's
        // pages; any other position gets no label.
        switch (position) {
            case 0:
                tab.setText(getString(R.string.about));
                break;
            case 1:
                tab.setText(getString(R.string.routes));
                break;
        }
    }

    public static AuthorDetailFragment newInstance(Bundle args) {
        AuthorDetailFragment fragment = new AuthorDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void closeScreen() {
        // Finishing the host activity closes the whole author screen; nothing happens when the
        // fragment is detached.
        if (getActivity() == null) return;
        getActivity().finish();
    }

    /**
     * Finds the session author's bio language whose code equals languageCode and shows its name
     * and image, using the small avatar drawable while loading and on error. Only the first match
     * is used; with no match, the previous label and icon stay.
     */
    private void showAuthorLanguage() {
        UserProfile2 user = getSession().getCurrentAuthor();
        for (int i = 0; i < getSession().getCurrentAuthor().getBioLanguages().size(); i++) {
            if (user.getBioLanguages().get(i).getCode().equals(languageCode)) {
                languageNameView.setText(getSession().getCurrentAuthor().getBioLanguages().get(i).getName());
                Glide.with(context)
                        .load(getSession().getCurrentAuthor().getBioLanguages().get(i).getImage())
                        .placeholder(R.drawable.default_user_avatar_small) // Add a placeholder image
                        .error(R.drawable.default_user_avatar_small) // Add an error image
                        .into(languageIcon);
                break;
            }
        }
    }

    private void showLanguageDialog() {

        // Holding the pick in a one-element array lets the listener change it. The pick becomes
        // languageCode only on Done, so closing the sheet discards it.
        final String[] selectedCode = {languageCode};
        languageDialog = new BottomSheetDialog(activity);
        View bottomSheetView = getLayoutInflater().inflate(R.layout.select_language_popup, null);
        AppCompatImageView closeBtn = bottomSheetView.findViewById(R.id.closeButton);
        LinearLayoutCompat doneBtn = bottomSheetView.findViewById(R.id.doneBtn);
        RecyclerView recyclerView = bottomSheetView.findViewById(R.id.language_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list is the session author's bio languages, given the current code; the listener's
        // index refers to that same list.
        recyclerView.setAdapter(new CategoryPickerAdapter(getContext(), getSession().getCurrentAuthor().getBioLanguages(), languageCode, new LanguageSelectListener() {
            @Override
            public void onLanguageSelected(int index) {
                selectedCode[0] = getSession().getCurrentAuthor().getBioLanguages().get(index).getCode();
            }
        }));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageDialog.dismiss();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done applies the pick to the pager pages and to the language label before
                // dismissing the sheet.
                languageCode = selectedCode[0];
                pagerAdapter.setLanguage(languageCode);
                showAuthorLanguage();

                languageDialog.dismiss();
            }
        });
        languageDialog.setContentView(bottomSheetView);
        languageDialog.show();
    }

    @SuppressLint("StringFormatMatches")
    private void applyAuthor(UserProfile2 author) {
        // A null profile is ignored and leaves the screen unchanged.
        if (author == null) return;

        // The profile is stored in the session first, because showAuthorLanguage, sendFollow and
        // the language sheet all read the author from there.
        getSession().setCurrentAuthor(author);
        this.author = author;
        activity.setTitle2(author.getFullName());
        nameView.setText(author.getFullName());
        // The route count is the size of the author's route list, formatted into the
        // published-routes string.
        routeCountView.setText(
                String.format(getString(R.string.published_routes_format),
                        author.getRoutes().size()));
        updateFollowState(author.isFollowing());
        ImageLoader2.loadImage(requireContext(), author.getAvatarUrl(),
                avatarView);

        // Country names are joined with " • " between them, so France and Spain give "France •
        // Spain"; with no countries, the line is hidden.
        Country[] countries = author.getCountries();
        if (countries == null || countries.length == 0) {
            countriesView.setVisibility(View.GONE);
        } else {
            countriesView.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (Country country : countries) {
                if (!sb.toString().isEmpty())
                    sb.append(" • ");

                sb.append(country.getName());
            }
            countriesView.setText(sb.toString());
        }
        showAuthorLanguage();

        // The pages read the session's author, so they are made once it has arrived.
        if (pagerAdapter == null) {
            pager.setAdapter(pagerAdapter = new AuthorPagerAdapter(this, loadFrom, languageCode));
            new TabLayoutMediator(tabLayout, pager, this::configureTab).attach();
        }
        // Later profiles, for example after a refresh, reuse the existing adapter and only notify
        // it.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing if the session author has no id. A status of true sends code 164. False sends
     * code 118, records a follow in analytics and calls the host activity's showAuthPrompt with
     * "Follow".
     */
    private void sendFollow(Boolean status) {
        String id = getSession().getCurrentAuthor().getId();
        if (id != null) {
            Bundle extra = new Bundle();
            if (status) {
                extra.putString("author_id", id);
                Message2 message = new Message2();
                message.code = 164;
                message.data = extra;
                // Both requests go straight to the presenter's handleMessage rather than through
                // deliver.
                presenter.handleMessage(message);
            } else {
                extra.putString("author_id", id);
                Message2 message = new Message2();
                message.code = 118;
                message.data = extra;
                presenter.handleMessage(message);
                Analytics.INSTANCE.trackPublisherFollow("Publisher Profile Screen", getSession().getCurrentAuthor().getFullName());
                ((AppBaseActivity) getActivity()).showAuthPrompt(true, "Follow");
            }
        }
    }

    @Override
    public void loadData() {

    }

    //<editor-fold desc="Event">
    @Override
    public void bindData(Object data) {

        // A profile is drawn and then replaces the shimmer placeholder with the content view.
        if (data instanceof UserProfile2) {
            applyAuthor((UserProfile2) data);
            showContent();
            return;
        } else if (data instanceof Message2) {
            Message2 message = (Message2) data;
            // For follow replies, 164 marks the author as followed, 118 leaves the state shown at
            // click time in place, and any other code marks the author as not followed.
            if (message.requestMessage == 164) {
                author.setFollowing(true);
                updateFollowState(true);
            } else {
                if (message.requestMessage != 118) {
                    author.setFollowing(false);
                    updateFollowState(false);
                }
            }
        }

    }

    @Override
    protected void resetMainUi() {
        super.resetMainUi();
        setMainBarVisible(true);
        // The main bar title is taken from nameView, so it shows whatever name has been applied so
        // far.
        navigateTo(nameView.getText().toString());

        ((MainActivity) getActivity()).setContentVisible(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (AuthorDetailActivity) context;
        Bundle arguments = getArguments();
        presenter = new AuthorHandler(this, getSession());

        if (arguments != null) {
            this.authorId = arguments.getString("author_id");
            // loadFrom defaults to -1 when the key or the whole bundle is absent.
            this.loadFrom = arguments.getInt("loadFrom", -1);
        } else {
            this.loadFrom = -1;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any menu items already added, so this screen contributes none.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_author_detail, container, false);
        // The stored user language overrides the constructor's "en" default before any author data
        // is shown.
        languageCode = AppPrefs.getUserLanguageCode();
        shimmerLayout = view.findViewById(R.id.shimmer_view_container);
        contentView = view.findViewById(R.id.content);
        nameView = view.findViewById(R.id.nameText);
        routeCountView = view.findViewById(R.id.routeCountText);
        countriesView = view.findViewById(R.id.countriesText);
        avatarView = view.findViewById(R.id.avatarView);
        followIcon = view.findViewById(R.id.followIcon);
        followLabel = view.findViewById(R.id.followLabel);
        followButton = view.findViewById(R.id.followButton);
        followButton.setOnClickListener(this::onFollowClick);
        languageButton = view.findViewById(R.id.languageButton);
        languageButton.setOnClickListener(this::onLanguageClick);
        languageNameView = view.findViewById(R.id.languageName);
        languageIcon = view.findViewById(R.id.languageIcon);
        tabLayout = view.findViewById(R.id.navigationTab);
        pager = view.findViewById(R.id.viewPager);
        // The request starts as soon as the views exist; the content stays hidden until bindData
        // calls showContent.
        loadAuthor();
        return view;
    }

    @Override
    public void onDestroy() {
        ApiClient.eventBus.unregister(this);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeScreen();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Taking focus in touch mode lets the fragment's view receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();


    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh fetches the profile again, and applyAuthor then reuses the existing pager.
        loadAuthor();
    }
    //</editor-fold>
}
