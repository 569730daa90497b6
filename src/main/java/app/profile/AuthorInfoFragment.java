/*
 * Shows the current author's bio in one chosen language and a row of social-link icons, each of
 * which opens the author's page in a custom tab. The language code is kept both in a field and in
 * the fragment arguments, so a recreated fragment reads it back in onViewCreated. onViewCreated
 * looks up the views, and then bindAuthor reads the author from the shared app session and fills
 * them. setLanguageCode repeats that binding later for another language.
 */
package app.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.UserProfile2;

import app.util.SolleDorUtils;

public class AuthorInfoFragment extends Fragment {
    /**
     * Shared app state, fetched again on every bind; its current author is the only data source
     * for this screen.
     */
    private SessionState session;
    /**
     * Code matched against each bio entry's code. onViewCreated overwrites it from the arguments,
     * so the argument value wins after recreation.
     */
    private String languageCode;
    private ImageView facebookIcon;
    private ImageView blogIcon;
    private ImageView instagramIcon;
    private ImageView amazonIcon;
    private ImageView twitterIcon;
    private ImageView youtubeIcon;
    private ImageView tripadvisorIcon;
    private ImageView linkedinIcon;
    private ImageView tiktokIcon;
    private AppCompatTextView bioText;

    /**
     * For the framework, which recreates the fragment after a rotation or a process restore; the
     * language code then comes back from the arguments.
     */
    public AuthorInfoFragment() {
    }

    /**
     * Also writes the code into the arguments, which the framework keeps and restores, so a
     * recreated instance built through the empty constructor still finds it.
     */
    public AuthorInfoFragment(String languageCode) {
        this.languageCode = languageCode;
        Bundle args = new Bundle();
        args.putString("languageCode", languageCode);
        setArguments(args);
    }

    /**
     * Reads the author at call time, so a later call picks up a changed current author. The views
     * from onViewCreated must already be set.
     */
    private void bindAuthor() {
        session = SolleDorApp.getInstance().getAppState();
        UserProfile2 author = session.getCurrentAuthor();

        // Takes the first bio whose language code equals languageCode exactly, case included. If
        // none matches, bioText keeps the text it already had, such as the previous language's bio
        // after setLanguageCode.
        for (int i = 0; i < author.getBioLanguages().size(); i++) {
            if (languageCode.equals(author.getBioLanguages().get(i).getCode())) {
                bioText.setText(author.getBioLanguages().get(i).getBio());
                break;
            }
        }

        // TextUtils.isEmpty is true for both null and "", so an icon shows only for a URL with at
        // least one character, and GONE also frees its layout space. The same show-or-hide rule
        // repeats for each network below.
        if (!TextUtils.isEmpty(author.getFacebookUrl())) {
            facebookIcon.setVisibility(View.VISIBLE);
            // The lambda captures this author object, so a tap opens the URL it had when bound,
            // even if the session's current author changes later.
            facebookIcon.setOnClickListener((view) -> openFacebook(author, view));
        } else {
            facebookIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getBlogUrl())) {
            blogIcon.setVisibility(View.VISIBLE);
            blogIcon.setOnClickListener((view) -> openBlog(author, view));
        } else {
            blogIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getInstagramUrl())) {
            instagramIcon.setVisibility(View.VISIBLE);
            instagramIcon.setOnClickListener((view) -> openInstagram(author, view));
        } else {
            instagramIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getAmazonUrl())) {
            amazonIcon.setVisibility(View.VISIBLE);
            amazonIcon.setOnClickListener((view) -> openAmazon(author, view));
        } else {
            amazonIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getTwitterUrl())) {
            twitterIcon.setVisibility(View.VISIBLE);
            twitterIcon.setOnClickListener((view) -> openTwitter(author, view));
        } else {
            twitterIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getYoutubeUrl())) {
            youtubeIcon.setVisibility(View.VISIBLE);
            youtubeIcon.setOnClickListener((view) -> openYoutube(author, view));
        } else {
            youtubeIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getTripadvisorUrl())) {
            tripadvisorIcon.setVisibility(View.VISIBLE);
            tripadvisorIcon.setOnClickListener((view) -> openTripadvisor(author, view));
        } else {
            tripadvisorIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getLinkedinUrl())) {
            linkedinIcon.setVisibility(View.VISIBLE);
            linkedinIcon.setOnClickListener((view) -> openLinkedin(author, view));
        } else {
            linkedinIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(author.getTiktokUrl())) {
            tiktokIcon.setVisibility(View.VISIBLE);
            tiktokIcon.setOnClickListener((view) -> openTiktok(author, view));
        } else {
            tiktokIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the URL to the shared helper together with the host activity. Every open method below
     * works the same way with its own URL getter.
     */
    private void openFacebook(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getFacebookUrl());
    }

    private void openBlog(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getBlogUrl());
    }

    private void openInstagram(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getInstagramUrl());
    }

    private void openAmazon(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getAmazonUrl());
    }

    private void openTwitter(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getTwitterUrl());
    }

    private void openYoutube(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getYoutubeUrl());
    }

    private void openTripadvisor(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getTripadvisorUrl());
    }

    private void openLinkedin(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getLinkedinUrl());
    }

    private void openTiktok(UserProfile2 author, View view) {
        SolleDorUtils.openUrlInCustomTabFromActivity(getActivity(), author.getTiktokUrl());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_author_info, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        facebookIcon = view.findViewById(R.id.facebook_icon);
        blogIcon = view.findViewById(R.id.blog_icon);
        instagramIcon = view.findViewById(R.id.instagram_icon);
        amazonIcon = view.findViewById(R.id.amazon_icon);
        twitterIcon = view.findViewById(R.id.twitter_icon);
        youtubeIcon = view.findViewById(R.id.youtube_icon);
        tripadvisorIcon = view.findViewById(R.id.tripadvisor_icon);
        tiktokIcon = view.findViewById(R.id.tiktok_icon);
        linkedinIcon = view.findViewById(R.id.linkedin_icon);
        bioText = view.findViewById(R.id.bio_text);

        // Read here rather than trusting the field, because after recreation only the arguments
        // survive. requireArguments throws IllegalStateException if the fragment has no arguments.
        languageCode = requireArguments().getString("languageCode");
        bindAuthor();
    }

    /**
     * Call this only after onViewCreated, because bindAuthor writes to the views found there.
     * Updating the arguments as well keeps the new code across recreation.
     */
    public void setLanguageCode(String code) {
        languageCode = code;
        requireArguments().putString("languageCode", code);
        bindAuthor();
    }
}
