/*
 * Shows a settings screen with unit, autolock and lost-warning radio pairs saved to AppPrefs, rows
 * that open the about, support email and language screens, a version label and a Markdown about
 * blurb. onCreateView sets each radio from stored prefs before attaching listeners, and
 * onCheckedChanged then writes prefs when the user makes a change. A unit change by a user with a
 * stored id is also sent to the LanguageHandler presenter as request 122 with id and metric
 * params; the presenter is built and registered in onAttach.
 */
package app.settings;

import app.handler.LanguageHandler;

import app.route.TourDescriptionFragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.RenderProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;

import app.util.AppPrefs;
import app.util.SolleDorUtils;

import org.commonmark.node.Link;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as click, checked-change and simple-dialog listener at once; onCreateView wires the views
 * to this instance.
 */
public class SettingsFragment2 extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ISimpleDialogListener {

    private static final String TAG = SettingsFragment2.class.getSimpleName();
    private View helpView;
    private View supportView;
    private RadioButton kmRadio;
    private RadioButton milesRadio;
    private TextView versionText;
    /**
     * Reused for every request 122, so each send overwrites the same id and metric keys.
     */
    private Bundle params;
    private TextView userNameText;
    private RadioButton gpsOnRadio;
    private RadioButton gpsOffRadio;
    private RadioButton lostWarningsOnRadio;
    private RadioButton lostWarningsOffRadio;

    public SettingsFragment2() {
    }

    public static SettingsFragment2 newInstance() {
        SettingsFragment2 fragment = new SettingsFragment2();
        return fragment;
    }

    @Override
    public void bindData(Object object) {

    }

    @Override
    public void loadData() {

    }

    /**
     * The presenter is created and registered on each attach, and params is reset here, so later
     * sends start from an empty bundle.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        presenter = new LanguageHandler(this, getSession());
        presenter.onRegister();
        params = new Bundle();

    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Each radio pair fires twice per switch, once for the button losing its check and once
        // for the one gaining it; every branch ignores the unchecked call, so switching from km to
        // miles writes the unit once.
        switch (button.getId()) {
            case R.id.radioKm:
                if (isChecked) {
                    AppPrefs.setUnit("km");
                }
                break;
            case R.id.radioMiles:
                if (isChecked) {
                    AppPrefs.setUnit("miles");
                }
                break;

            case R.id.radioGpsOn:
                if (isChecked) {
                    AppPrefs.setAutolock(true);
                }
                break;
            case R.id.radioGpsOff:
                if (isChecked) {
                    AppPrefs.setAutolock(false);
                }
                break;

            case R.id.radioLostWarningOn:
                if (isChecked) {
                    AppPrefs.setLostWarning(true);
                    // Both lost-warning branches log the same event name and are told apart only
                    // by the Type property.
                    final JSONObject eventProperties = new JSONObject();
                    try {
                        eventProperties.put("Type", "Turn On");
                        eventProperties.put("Screen", "Settings");
                    } catch (JSONException exception) {
                    }
                    Amplitude.getInstance().logEvent("Lost Warning Settings", eventProperties);
                }
                break;
            case R.id.radioLostWarningOff:
                if (isChecked) {
                    AppPrefs.setLostWarning(false);
                    final JSONObject eventProperties = new JSONObject();
                    try {
                        eventProperties.put("Type", "Turn Off");
                        eventProperties.put("Screen", "Settings");
                    } catch (JSONException exception) {
                    }
                    Amplitude.getInstance().logEvent("Lost Warning Settings", eventProperties);
                }
                break;
        }

        // Runs only for the unit button gaining its check, so one unit switch sends request 122
        // once.
        if (!isChecked || (button.getId() != R.id.radioKm && button.getId() != R.id.radioMiles)) {
            return;
        }
        // The stored unit is read back and reduced to two values: anything equal to "km" ignoring
        // case sends "km", and everything else sends "miles".
        AppPrefs.setUnitByUser(true);
        String metric = AppPrefs.getUnit();
        metric = metric.equalsIgnoreCase("km") ? "km" : "miles";
        String userId = AppPrefs.getUserId();
        // Signed-out users, whose stored id is null or empty, keep the choice locally and send
        // nothing.
        if (userId != null && !userId.equalsIgnoreCase("")) {
            if (params == null) {
                params = new Bundle();
            }
            params.putString("id", userId);
            params.putString("metric", metric);
            presenter.deliver(122, params);

        }
    }

    @Override
    public void onClick(View view) {
        // Only the support branch uses activity, as the sender for the email intent.
        FragmentActivity activity = getActivity();
        switch (view.getId()) {

            case R.id.help:
                showMainFragment(new AboutFragment());
                break;

            case R.id.support:
                final JSONObject appInfoProperties = new JSONObject();
                try {
                    appInfoProperties.put("Screen", "Settings");
                } catch (JSONException exception) {
                }
                Amplitude.getInstance().logEvent("Contact Support", appInfoProperties);
                // The subject carries a fixed app label, the device's Android release and the
                // stored user name; the body is empty.
                SolleDorUtils.sendEmail(activity, "support@audiotours.example", "AudioTours User Support (version: 13.1.2, Android: " + Build.VERSION.RELEASE + ", username: " + AppPrefs.getUserName() + ")", "");
                break;

            case R.id.user:
                showMainFragment(new LanguageFragment());
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing the menu removes any items added earlier, so this screen shows none.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings2, container, false);
        helpView = view.findViewById(R.id.help);
        supportView = view.findViewById(R.id.support);
        kmRadio = view.findViewById(R.id.radioKm);
        milesRadio = view.findViewById(R.id.radioMiles);
        versionText = (TextView) view.findViewById(R.id.version);
        userNameText = view.findViewById(R.id.user);
        gpsOnRadio = view.findViewById(R.id.radioGpsOn);
        gpsOffRadio = view.findViewById(R.id.radioGpsOff);
        lostWarningsOnRadio = view.findViewById(R.id.radioLostWarningOn);
        lostWarningsOffRadio = view.findViewById(R.id.radioLostWarningOff);
        // A failed lookup is logged and the version label keeps its layout text, so the screen
        // still opens.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (Exception e) {
            Timber.tag(TAG).e(e.getMessage(), e);
        }
        if (packageInfo != null) {
            final String versionNumber = String.format(getString(R.string.version_info), packageInfo.versionName);
            versionText.setText(versionNumber);
        }
        helpView.setOnClickListener(this);
        supportView.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        // set units button
        String unit = AppPrefs.getUnit();
        if (unit.equals("km")) {
            kmRadio.setChecked(true);
        } else {
            milesRadio.setChecked(true);
        }
        // set autolock button
        if (AppPrefs.isAutolock()) {
            gpsOnRadio.setChecked(true);
        } else {
            gpsOffRadio.setChecked(true);
        }

        if (AppPrefs.isLostWarningEnabled()) {
            lostWarningsOnRadio.setChecked(true);
        } else {
            lostWarningsOffRadio.setChecked(true);
        }

        // Listeners are attached only after the initial setChecked calls, so restoring stored
        // values neither rewrites prefs nor sends request 122.
        kmRadio.setOnCheckedChangeListener(this);
        milesRadio.setOnCheckedChangeListener(this);
        gpsOnRadio.setOnCheckedChangeListener(this);
        gpsOffRadio.setOnCheckedChangeListener(this);
        lostWarningsOnRadio.setOnCheckedChangeListener(this);
        lostWarningsOffRadio.setOnCheckedChangeListener(this);
        TextView aboutMarkdown = (TextView) view.findViewById(R.id.about_markdown);

        // Renders the about string as Markdown with inline HTML and clickable links; the custom
        // plugin below changes only how links look.
        final Markwon markwon = Markwon.builder(context)
                .usePlugin(MovementMethodPlugin.link())
                .usePlugin(HtmlPlugin.create())
                .usePlugin(new AbstractMarkwonPlugin() {

                    private Object createLinkSpan(MarkwonConfiguration configuration, RenderProps props) {
                        return new TourDescriptionFragment.NoUnderlineSpan();
                    }

                    @Override
                    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                        // Adds a factory for Link nodes that produces NoUnderlineSpan; the link
                        // color comes from the theme override below.
                        builder.appendFactory(Link.class, (configuration, props) -> createLinkSpan(configuration, props));
                    }

                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        builder.linkColor(ContextCompat.getColor(SettingsFragment2.this.getContext(), R.color.colorPrimary));
                    }
                })
                .build();


        markwon.setMarkdown(aboutMarkdown, getString(R.string.about_short_description));

        return view;
    }


    @Override
    public void onNegativeButtonClicked(int i) {

    }

    @Override
    public void onNeutralButtonClicked(int i) {

    }

    /**
     * Home is consumed without any action, so the host does not handle it either; all other items
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only code 10017 is handled, and only while the fragment is added, because getActivity
        // would be null otherwise.
        if (requestCode == 10017) {
            if (isAdded()) {
                ((MainActivity) getActivity()).openLibraryTab();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Precondition: the host must extend AppBaseActivity and the fragment must be attached;
        // the label keeps its previous text when no language name is stored.
        AppBaseActivity activity = (AppBaseActivity) getActivity();
        activity.setLoading(false);
        String userName = AppPrefs.getUserLanguageName();
        if (userName != null) {
            userNameText.setText(userName);
        }
    }

    @Override
    public void onRefresh() {
        // Nothing is reloaded here; the host's refreshing flag is only reset, and that reset is
        // always run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).setRefreshing(false);
            }
        });
    }
}
