/*
 * Lists languages and applies the one the user taps. The list starts from the session's cached
 * languages. onResume asks the presenter for a fresh list when that cache is empty and the network
 * is available, and a LanguageList arriving in bindData replaces the list. A tap stores the choice
 * in AppPrefs and clears the session's local routes, then sends a profile update when a user id is
 * stored and the code is non-empty. When the resulting UserProfile2 arrives, bindData sets the
 * activity's locale and restarts the app from its launch intent after 500 ms.
 */
package app.settings;

import app.adapter.SelectableListAdapter;

import app.handler.LanguageListHandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LanguageList;
import me.solledor.android.model.UserProfile2;

import app.util.AppPrefs;
import app.util.SolleDorUtils;

import timber.log.Timber;

public class LanguageFragment extends BaseFragment {
    private static final String LOG_TAG = "TourApp." + LanguageFragment.class.getSimpleName();

    private RecyclerView languageList;
    private LinearLayoutManager layoutManager;
    private SelectableListAdapter languageAdapter;
    /**
     * itemClickListener indexes into this list by row position, so this list is replaced every
     * time the adapter's items are.
     */
    private List<Language2> languages = new ArrayList<Language2>();

    @Override
    public void loadData() {

    }

    /**
     * Handles two kinds of results. A LanguageList replaces the list; the log line reports its
     * size. A UserProfile2 means the language update finished.
     */
    @Override
    public void bindData(Object data) {
        if (data == null) {
            return;
        }
        if (data instanceof LanguageList) {
            LanguageList languageResult = (LanguageList) data;
            Timber.tag(LOG_TAG).d("invalidate result " + languageResult.getLanguages().size());
            languages = languageResult.getLanguages();
            languageAdapter.setItems(languages);
        }
        if (data instanceof UserProfile2) {
            // The row click already stored this code in AppPrefs, before the update was sent.
            String code = AppPrefs.getUserLanguageCode();
            ((MainActivity) getActivity()).setAppLocale(code);
            // The restart waits 500 ms and then checks getActivity again, because the fragment may
            // have been detached in the meantime.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // refresh content because locale has changed
                    if (getActivity() == null) {
                        return;
                    }
                    // Restarts from the package's launcher entry. The current activity is finished
                    // before the new one is started, and CLEAR_TOP clears any activities stacked
                    // above an existing instance of the target.
                    Intent mStartActivity = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().finish();
                    startActivity(mStartActivity);
                }
            }, 500);
        }
}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set up on attach so the presenter is in place before onResume can request the list.
        presenter = new LanguageListHandler(this, getSession());
        presenter.onRegister();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_languages, container, false);
        languageList = (RecyclerView) view.findViewById(R.id.language_list);
        layoutManager = new LinearLayoutManager(getContext());
        languageList.setLayoutManager(layoutManager);

        // Starts from the session's cached list passed through filterByNames; if that cache is
        // empty, onResume asks for a fresh list.
        languages = filterByNames(getSession().getLanguageList());
        // itemClickListener is a field initializer, and those run at construction, so it is
        // already set when the adapter is built here.
        languageAdapter = new SelectableListAdapter(getContext(), languages, itemClickListener);
        languageList.setAdapter(languageAdapter);

        setHasOptionsMenu(true);
        setMainBarVisible(true);
        return view;
    }

    private void navigateToHome() {
        showMainFragment(new AccountFragment());
    }

    /**
     * Saves the choice locally and clears the session's local routes on every tap, even when no
     * request follows because there is no user id or no code.
     */
    SelectableListAdapter.ItemRowHolder.ItemClickListener itemClickListener = new SelectableListAdapter.ItemRowHolder.ItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            Language2 ct = languages.get(pos);
            AppPrefs.setUserLanguageName(ct.getName());
            AppPrefs.setUserLanguageCode(ct.getCode());
            getSession().getLocalRoutes().clear();

            String userId = AppPrefs.getUserId();
            if (userId != null && !userId.equalsIgnoreCase("")) {
                if (ct.getCode() != null && !ct.getCode().equalsIgnoreCase("")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", userId);
                    bundle.putString("language_code", ct.getCode());
                    // update the user's profile language
                    presenter.deliver(122, bundle);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches only when the cached list is empty and a connection is up. If there is no
        // presenter yet, the method returns early and also skips the focus and overlay steps
        // below.
        if(getSession().getLanguageList().isEmpty() && SolleDorUtils.isNetworkConnectedOrConnecting(getContext())){
            if(presenter == null){
                return;
            }
            // request the language list
            presenter.deliver(133, null);
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        ((AppBaseActivity) getActivity()).setOverlayMode(false);
    }

    /**
     * Hides the activity's loading indicator through runOnUiThread, so it works even when called
     * off the main thread.
     */
    @Override
    public void onRefresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                ((MainActivity) getActivity()).showLoading(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The home item opens a new AccountFragment; other items fall through to the default
        // handling.
        if (id == android.R.id.home) {
            navigateToHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
