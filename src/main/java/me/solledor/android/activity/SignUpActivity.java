/*
 * Runs the first-launch onboarding: six slides in a ParallaxViewPager, going from a language
 * picker through four info steps to a sign-in page. A second pager of empty views exists only to
 * drive the dots indicator. onCreate sets the UI language from the intent or saved prefs, builds
 * both pagers and routes the Next button, while onPageSelected keeps the dots pager and the button
 * in step with the main pager. On slide 4 the first Next tap asks for location with request code
 * 12; onRequestPermissionsResult then forwards the result to the sign-in fragment, advances the
 * page and logs the outcome to Amplitude. Consent changes from the Iubenda CMP are passed to
 * Firebase Analytics while the listener registered in onPostCreate is live, until onDestroy
 * removes it.
 */
package me.solledor.android.activity;

import app.adapter.TitledFragmentPagerAdapter;
import app.onboarding.OnboardingFragment;
import app.onboarding.SignInFragment;
import app.onboarding.SignUpLanguageFragment;
import app.util.Analytics;
import app.util.AppPrefs;
import app.util.SolleDorUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.iubenda.iab.IubendaCMP;
import com.iubenda.iab.IubendaCMPChangeListener;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Language2;
import me.solledor.android.model.SessionState;
import me.solledor.android.widget.ParallaxViewPager;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Class taking the user through a walk-through upon a new install
 * 
 */
public class SignUpActivity extends AppBaseActivity implements IubendaCMPChangeListener {
    /**
     * Reference for logging / debugging
     */
    private static final String TAG = "SolleDor." + SignUpActivity.class.getSimpleName();

    // User state, languages, country
    protected SessionState userSession = SolleDorApp.getInstance().getAppState();

    /**
     * Its label and visibility are set per page in onPageSelected and onResume.
     */
    public Button nextButton;

    /**
     * Never shows real content; it is only moved to the main pager's index so the DotsIndicator
     * follows the slides.
     */
    private ViewPager introPager;

    private DotsIndicator dotsIndicator;

    private SlidesAdapter pagerAdapter;

    /**
     * Intent extras, read in onCreate and handed to the language and sign-in fragments; they are
     * read without a null check, so the launching intent is expected to carry extras.
     */
    private Bundle extras;

    private ParallaxViewPager mainPager;

    /**
     * The sign-in fragment of page 5; it is set only when the adapter creates that page and is
     * null before then.
     */
    private BaseFragment permissionFragment;

    /**
     * Result of the latest filtering on page 0; Next stays on page 0 while this list is empty.
     */
    private List<Language2> languages = new ArrayList<>();

    /**
     * Page asked for through the "pageNumber" extra; -1 means none, and then "startFrom" picks the
     * page in onAttachedToWindow.
     */
    private int startPage = -1;

    /**
     * Set on the first location request so Next on page 4 asks only once per activity instance and
     * afterwards just advances.
     */
    boolean locationRequested = false;

    /**
     * Asks for fine location only if it is not granted yet, using request code 12, which
     * onRequestPermissionsResult uses to move past slide 4. Both branches make the same request,
     * one through the Activity method and one through ActivityCompat.
     */
    private void requestLocationPermission() {
        locationRequested = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
            }
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat
                .requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 12);
    }

    // True when the location permission still has to be requested
    private boolean hasLocationPermission() {
        // Below Q the answer rests on fine location alone: false once it is granted, true
        // otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return ContextCompat
                        .checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED;
                } else {
                    return false;
                }
            return true;
        } else {
            // On Q and later only coarse location is checked, so a granted coarse permission makes
            // this false even when fine location was never granted.
            return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED;
        }
    }

    private void scrollToPage(final int page) {
        // Only indexes of the six slides, 0 to 5, are scrolled to; anything else is ignored.
        if (page < 0 || page > 5)
            return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The Handler is created on the main thread, and the zero-delay post queues the
                // scroll behind the work already waiting there rather than running it at once; the
                // null check covers a pager that is not set yet.
                new android.os.Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mainPager == null)
                            return;

                        mainPager.setCurrentItem(page, true);
                    }
                }, 0);
            }
        });
    }

    public void setLanguage(String languageToLoad) {
        // Applies the locale three ways: as the JVM default, on the base context's resources and
        // through Lingver for this activity. onCreate calls it before setContentView so the layout
        // inflates in that language.
        Locale locale = SolleDorUtils.toLocale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(
            config, getBaseContext().getResources().getDisplayMetrics()
        );
        Lingver.getInstance().setLocale(this, locale);
    }

    /**
     * Keeps only the languages listed in the languages array resource
     * 
     */
    protected List<Language2> filterLanguages(List<Language2> languages) {
        // Names are compared case-insensitively with each resource entry, and the output keeps the
        // input order; e.g. input [A, B] with the array [b] gives [B]. A language matching two
        // entries is added twice, and an empty input gives an empty list.
        String sp[] = getResources().getStringArray(R.array.languages);
        List<Language2> fl2 = new ArrayList<Language2>();
        for (Language2 original : languages) {
            for (String spanishLanguage : sp) {
                if (original.getName().equalsIgnoreCase(spanishLanguage)) {
                    fl2.add(original);
                }
            }
        }
        return fl2;
    }

    public void onAcceptClick(View v) {
        // Records acceptance with the CMP, then closes the activity.
        IubendaCMP.accept();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A "pageNumber" extra takes precedence over "startFrom". Example: no pageNumber and
        // startFrom 2 scrolls to page 5, the sign-in slide; 7 scrolls to page 0; any other value,
        // including the default 0, leaves the pager where it is.
        if (startPage != -1) {
            scrollToPage(startPage);
        } else {
            final int startFrom = extras.getInt("startFrom", 0);
            switch (startFrom) {
                case 1:
                case 2:
                case 3:
                case 8:
                    scrollToPage(5);
                    break;
                case 7:
                    scrollToPage(0);
                    break;
            }
        }
    }

    @Override
    public void onConsentChanged() {
        // Only grants go into the map: purpose 4 enables analytics storage and purpose 5 the three
        // ad consent types. A type whose purpose is off is left out of the map rather than set to
        // DENIED.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        if (IubendaCMP.isPurposeEnabled(4)) {
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        }
        if (IubendaCMP.isPurposeEnabled(5)) {
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        }
        FirebaseAnalytics.getInstance(this).setConsent(consentSettings);
    }

    @Override
    public void onCreate(final Bundle current) {
        super.onCreate(current);

        // The first-run flag is set as soon as the activity is created, before any slide is done;
        // the title and fullscreen window settings below come before setContentView because
        // requestWindowFeature is refused once content is set.
        AppPrefs.markFirstTimeDone();

        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FULL_SCREEN
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        extras = getIntent().getExtras();

        String language = extras.getString("language_code");
        // A missing or empty "language_code" falls back to the saved user language.
        if (language == null || language.isEmpty()) {
            language = AppPrefs.getUserLanguageCode();
        }
        setLanguage(language);

        setContentView(R.layout.sign_up_parent_layout);
        // One tab id per slide; the count of six must match SlidesAdapter and PlaceholderAdapter.
        // The cast below holds because the list was created as an ArrayList.
        List<String> slideIds = new ArrayList<>();
        slideIds.add("1");
        slideIds.add("2");
        slideIds.add("3");
        slideIds.add("4");
        slideIds.add("5");
        slideIds.add("6");

        pagerAdapter = new SlidesAdapter(getSupportFragmentManager(), (ArrayList<String>) slideIds);

        startPage = getIntent().getExtras().getInt("pageNumber", -1);

        mainPager = (ParallaxViewPager) findViewById(R.id.onboarding_pager);
        mainPager.setAdapter(pagerAdapter);
        // This listener keeps introPager, the dots and the Next button in step with the main
        // pager.
        ViewPager.OnPageChangeListener pcl = new PageChangeListener();
        mainPager.addOnPageChangeListener(pcl);

        introPager = (ViewPager) findViewById(R.id.onboarding_carousel_pager);
        introPager.setAdapter(new PlaceholderAdapter());

        dotsIndicator = (DotsIndicator) findViewById(R.id.dots_indicator);
        dotsIndicator.attachTo(introPager);

        nextButton = (Button) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // On page 4 the first tap that finds permission missing requests it and returns,
                // and onRequestPermissionsResult then does the advancing. Page 0 has no break and
                // falls through to default only when at least one language passes the filter. On
                // page 5 the button is hidden by onPageSelected.
                final int currentPage = mainPager.getCurrentItem();
                switch (currentPage) {
                    case 4: {
                        if (!locationRequested && hasLocationPermission()) {
                            requestLocationPermission();
                            return;
                        }
                        break;
                    }
                    case 0:
                        // User must select one language
                        languages = filterLanguages(userSession.getLanguageList());
                        if (languages.isEmpty()) {
                            return;
                        }
                    default:
                        break;
                }
                mainPager.setCurrentItem(currentPage + 1, true);
            }
        });
        setLoading(false);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onPostCreate so the CMP no longer calls back into a
        // destroyed activity.
        IubendaCMP.unregisterChangeListener(this);
        super.onDestroy();
    }

    public void onOptionsClick(View v) {
        IubendaCMP.openTcfPreferences(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        IubendaCMP.registerChangeListener(this);
        setLoading(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The sign-in fragment receives every result, including those for its own requests, before
        // the page moves.
        if (permissionFragment != null) {
            permissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Example: a grant or a denial on slide 4 moves to slide 5; the bound check keeps the
        // pager from passing the last of the six slides.
        if (requestCode == 12) {
            int itemNumber = mainPager.getCurrentItem() + 1;
            if (itemNumber < mainPager.getAdapter().getCount()) {
                mainPager.setCurrentItem(itemNumber, true);
            }
        }
        // Logging runs for every request code. A denial with no rationale to show logs two events,
        // "Denied" and then "Denied & Never ask again". A JSONException is only logged, and the
        // event is still sent with the fields put so far.
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                JSONObject params = new JSONObject();
                try {
                    params.put("Type", "Denied");
                    params.put("Screen", "Sign Up Screen");
                    params.put("Precise", "false");
                } catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
                Amplitude.getInstance().logEvent("Location Permission", params);
                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                if (!showRationale) {
                    JSONObject paramsr = new JSONObject();
                    try {
                        paramsr.put("Type", "Denied & Never ask again");
                        paramsr.put("Screen", "Sign Up Screen");
                        paramsr.put("Precise", "false");
                    } catch (JSONException e) {
                        Timber.tag(TAG).e(e, e.getMessage());
                    }
                    Amplitude.getInstance().logEvent("Location Permission", paramsr);
                }
            } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
                JSONObject params = new JSONObject();
                try {
                    params.put("Type", "Allowed");
                    params.put("Screen", "Sign Up Screen");
                    params.put("Precise", "false");
                } catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
                Amplitude.getInstance().logEvent("Location Permission", params);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // introPager mirrors the main pager, so this checks for slide 4. After returning from the
        // permission dialog or the settings screen, the label becomes plain Next once a request
        // was made or the permission is no longer needed.
        if (introPager != null && introPager.getCurrentItem() == 4) {
            if (locationRequested || !hasLocationPermission()) {
                nextButton.setText(getString(R.string.onboarding_next_step_button));
            } else {
                nextButton.setText(getString(R.string.onboarding_next_step_allow_location_button));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onError() {
        // Relies on page 5 having been created; before that permissionFragment is null and this
        // call throws.
        permissionFragment.onRefresh();
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Moving the dots pager to the same index is what moves the DotsIndicator.
            introPager.setCurrentItem(position, true);
            switch (position) {
                case 0:
                    nextButton.setText(getString(R.string.onboarding_welcome_next_step_button));
                    nextButton.setVisibility(View.VISIBLE);
                    dotsIndicator.setVisibility(View.VISIBLE);
                    Analytics.INSTANCE.trackWelcomeStep();
                    break;
                case 1:
                    nextButton.setText(getString(R.string.onboarding_next_step_button));
                    dotsIndicator.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    Analytics.INSTANCE.trackDestinationsStep();
                    break;
                case 2:
                    nextButton.setText(getString(R.string.onboarding_next_step_button));
                    dotsIndicator.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    Analytics.INSTANCE.trackStorytellersStep();
                    break;
                case 3:
                    nextButton.setText(getString(R.string.onboarding_next_step_button));
                    dotsIndicator.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    Analytics.INSTANCE.trackGpsAutoplayStep();
                    break;
                case 4:
                    // The label here depends only on the permission check and does not look at
                    // locationRequested.
                    if (hasLocationPermission()) {
                        nextButton.setText(getString(R.string.onboarding_next_step_allow_location_button));
                    } else {
                        nextButton.setText(getString(R.string.onboarding_next_step_button));
                    }
                    dotsIndicator.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    Analytics.INSTANCE.trackLocationAccessStep();
                    break;
                default:
                    // Page 5, the sign-in slide, hides the button and the dots.
                    dotsIndicator.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Gives the DotsIndicator six empty pages, one dot per slide; its count must stay equal to the
     * slide count.
     */
    private final class PlaceholderAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = new View(SignUpActivity.this);
            container.addView(view, 0);
            return view;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /******************************************************** 
     * 
     * CLASS - SLIDES ADAPTER
     * 
     ********************************************************/
    private final class SlidesAdapter extends TitledFragmentPagerAdapter {

        public SlidesAdapter(FragmentManager newFragment, ArrayList<String> tabIds) {
            super(newFragment, tabIds);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 5 is also kept in permissionFragment for forwarding permission results; a
            // position outside 0 to 5 yields null. The welcome step is tracked both here and in
            // onPageSelected.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = SignUpLanguageFragment.newInstance(extras);
                    Analytics.INSTANCE.trackWelcomeStep();
                    break;
                case 1:
                    fragment = OnboardingFragment.newInstance(1);
                    break;
                case 2:
                    fragment = OnboardingFragment.newInstance(2);
                    break;
                case 3:
                    fragment = OnboardingFragment.newInstance(3);
                    break;
                case 4:
                    fragment = OnboardingFragment.newInstance(4);
                    break;
                case 5:
                    fragment = SignInFragment.newInstance(extras);
                    permissionFragment = fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 6;
        }
    }
}
