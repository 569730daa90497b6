/*
 * Settings screen where the user picks a distance unit and an app language, then confirms with OK.
 * The km and miles views act as a two-way toggle that only records the choice in the units field.
 * Nothing is saved until OK, which stores the unit, stores the language and then sends both to the
 * presenter for the signed-in user. The presenter, built in onAttach, also fetches the language
 * list when none is cached, and results come back through bindData. An updated profile from the
 * presenter makes bindData relaunch the app.
 */
package app.settings;

import app.handler.LanguageHandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LanguageList;
import me.solledor.android.model.UserProfile;

import app.util.AppPrefs;
import app.util.SolleDorUtils;
import app.onboarding.LanguageAdapter;
import app.onboarding.LanguageSelectListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for settings screen.
 *
 */
public class SettingsFragment extends BaseFragment {
    /**
     * Filtered languages shown by the adapter. onCreateView replaces this field, while bindData
     * refills the same object in place.
     */
    private List<Language2> languageList = new ArrayList<>();
    private MainActivity mainActivity;
    private LanguageAdapter languageAdapter;
    private AppCompatTextView kmButton;
    private AppCompatTextView milesButton;
    /**
     * Holds "km" or "miles" after the first setUnitSelection call. onCreateView always makes that
     * call, so the field is never empty by the time OK is tapped.
     */
    private String units = "";

    /**
     * Records the choice and paints the chosen view with the blue background and white text, and
     * the other with the plain background and black text.
     */
    private void setUnitSelection(boolean isKmOn) {
        if (isKmOn) {
            units = "km";
            kmButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.vmBlueMode));
            milesButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.vmBackground));
            kmButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.vmWhite));
            milesButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.vmBlack));
        } else {
            units = "miles";
            kmButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.vmBackground));
            milesButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.vmBlueMode));
            kmButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.vmBlack));
            milesButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.vmWhite));
        }
    }

    private void goHome() {
        showMainFragment(new AccountFragment());
    }

    /**
     * Skips the sync when the stored user id is null or empty. Reads unit and language from
     * AppPrefs, so it must run after saveUnits and selectLanguage have written them. Any stored
     * unit other than "km", compared ignoring case, is sent as "miles".
     */
    private void syncPreferences() {
        String userId = AppPrefs.getUserId();

        if (userId == null || userId.equalsIgnoreCase("")) {
          return;
        }

        String metric = AppPrefs.getUnit().equalsIgnoreCase("km") ? "km" : "miles";

        Bundle data = new Bundle();
        data.putString("id", userId);
        data.putString("language_code", AppPrefs.getUserLanguageCode());
        data.putString("metric", metric);
        presenter.deliver(122, data);
    }

    /**
     * Throws when no unit is chosen; the OK handler catches it, and the language is then not saved
     * either.
     */
    private void saveUnits() {
        if (TextUtils.isEmpty(units)) {
            throw new InvalidParameterException();
        }

        JSONObject properties = new JSONObject();
        // JSONObject.put with a non-null key and a String value does not throw, so this catch only
        // satisfies the checked exception.
        try {
            properties.put("Type", units);
        } catch (JSONException ex) {
        }

        Amplitude.getInstance().logEvent("Change Units", properties);

        // setUnitByUser marks the stored unit as an explicit user choice, alongside the unit
        // itself.
        AppPrefs.setUnit(units);
        AppPrefs.setUnitByUser(true);
    }

    /**
     * Rejects a null language or one whose code is null or empty; the OK handler catches the
     * exception. Otherwise it stores the name and code, empties the session's local route list,
     * then logs the choice with the screen name.
     */
    private void selectLanguage(Language2 language) {
        if (language == null) {
            throw new InvalidParameterException();
        }

        if (language.getCode() == null || language.getCode().equalsIgnoreCase("")) {
            throw new InvalidParameterException();
        }

        AppPrefs.setUserLanguageName(language.getName());
        AppPrefs.setUserLanguageCode(language.getCode());
        getSession().getLocalRoutes().clear();

        JSONObject properties = new JSONObject();
        try {
            properties.put("Selection", language.getName());
            properties.put("Screen", "Settings");
        } catch (JSONException ex) {}
        Amplitude.getInstance().logEvent("Select Language", properties);
    }

    /**
     * Marks in the adapter the first language whose code exactly matches the stored code. Nothing
     * is marked when no code matches or the list is empty.
     */
    private void highlightCurrentLanguage() {
        if (languageList.isEmpty()) {
            return;
        }

        String code = AppPrefs.getUserLanguageCode();
        for (int index = 0; index < languageList.size(); index++) {
            Language2 language = languageList.get(index);
            if (code.equals(language.getCode())) {
                languageAdapter.setSelectedPosition(index);
                break;
            }
        }
    }

    @Override
    public void loadData() {
        // do nothing
    }

    @Override
    public void bindData(Object object) {
        if (object == null) {
            return;
        }

        // Refills the list object that onCreateView passed to the adapter, notifies the adapter,
        // then marks the stored language again, since its position may differ in the new list.
        if (object instanceof LanguageList) {
            languageList.clear();
            languageList.addAll(filterByNames(getSession().getLanguageList()));

            languageAdapter.notifyDataSetChanged();
            highlightCurrentLanguage();
        }

        if (object instanceof UserProfile) {
            // relaunch the app after the profile has been updated
            Handler executor = new Handler();
            // The getActivity check covers the fragment leaving its activity within the 500 ms
            // delay. The launch intent for the app's own package, with NEW_TASK and CLEAR_TOP,
            // starts the app afresh after the current activity finishes.
            executor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(
                                getActivity().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().finish();
                        startActivity(intent);
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void resetMainUi() {
        navigateTo(getString(R.string.title_settings));
        setMainBarVisible(true);
        setHasOptionsMenu(true);
        mainActivity.setLoading(false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws ClassCastException. The presenter
        // is built here so it exists before onCreateView uses it.
        mainActivity = (MainActivity) context;
        presenter = new LanguageHandler(this, getSession());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        kmButton = view.findViewById(R.id.kmButton);
        milesButton = view.findViewById(R.id.mileButton);
        RecyclerView languageListView = view.findViewById(R.id.languageList);
        AppCompatButton cancelButton = view.findViewById(R.id.cancelButton);
        AppCompatButton okButton = view.findViewById(R.id.okButton);

        languageListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Languages come from the session list passed through filterByNames, and the adapter
        // receives this same list object.
        languageList = filterByNames(getSession().getLanguageList());
        // The callback ignores taps; OK reads the adapter's selected position instead.
        languageAdapter = new LanguageAdapter(getContext(), languageList, new LanguageSelectListener() {
            @Override
            public void onLanguageSelected(int position) {
                // do nothing
            }
        });
        languageAdapter.setLabelsVisible(false);

        // A fetch is requested only when the session itself has no languages and the device is
        // online. If the session has languages but the filter leaves none, nothing is requested
        // and the list stays empty.
        if (languageList.isEmpty()) {
            if (getSession().getLanguageList().isEmpty() && SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {
                if (presenter != null) {
                    presenter.deliver(133, null);
                }
            }
        } else {
            highlightCurrentLanguage();
        }

        languageListView.setAdapter(languageAdapter);

        kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment.this.setUnitSelection(true);
            }
        });

        milesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment.this.setUnitSelection(false);
            }
        });
         cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        // Order matters: saveUnits runs first, then selectLanguage, then syncPreferences, which
        // sends what the first two stored. Any exception, such as an empty unit, a bad language or
        // a selected position outside the list, skips the remaining steps and is only printed.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    saveUnits();
                    selectLanguage(languageList.get(languageAdapter.getSelectedPosition()));
                    syncPreferences();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Only the exact string "km" selects kilometres; any other stored value, such as "KM",
        // starts on miles.
        setUnitSelection(AppPrefs.getUnit().equals("km"));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow shows the account screen, the same as Cancel.
            case android.R.id.home:
                goHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
