/*
 * Drives the sign-up language step: it shows the currently selected language in a picker row,
 * opens LanguageDialogFragment from that row and applies the choice the dialog posts back on the
 * EventBus. Languages come from the session list filtered by filterByNames. While that list is
 * empty, a progress bar replaces the content; onResume asks the LanguageListHandler presenter to
 * fetch when the device is online, and bindData then reloads. Picking a language different from
 * the saved one stores its name and code in AppPrefs, sets it on the SignUpActivity and recreates
 * that activity; picking the saved language changes only the session. The fragment registers with
 * the EventBus in onCreate and unregisters in onDestroy.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LanguageList;
import me.solledor.android.model.event.Position;

import app.handler.BaseMessageHandler;
import app.handler.LanguageListHandler;
import app.util.AppPrefs;
import app.util.SolleDorUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SignUpLanguageFragment extends BaseFragment implements View.OnClickListener, LanguageSelectListener {

    private static final String TAG = "Tourbook." + SignUpLanguageFragment.class.getSimpleName();
    /**
     * Set in onAttach from the context and again in onCreate from getActivity. The continue button
     * relies on it.
     */
    private SignUpActivity activity;

    private View contentContainer;
    private View continueButton;


    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    private View languagePicker;
     TextView nameText;
     TextView langText;
     ImageView flagImage;

    private Bundle arguments;

    /**
     * Replaced, not refilled, on each loadLanguages call. Position events index into whichever
     * list is current.
     */
    private List<Language2> languages = new ArrayList();

    public static SignUpLanguageFragment newInstance(Bundle arguments) {
        SignUpLanguageFragment fragment = new SignUpLanguageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Fills the picker row with the same fields a LanguageAdapter row shows, using the same
     * placeholder while loading and when the image fails.
     */
    private void bindSelectedLanguage(Language2 language){
        nameText.setText(language.getName());
        langText.setText(language.getLangToShow());
        Glide.with(context).load(language.getImage())
                .placeholder(R.drawable.ic_user_placeholder_circle)
                .error(R.drawable.ic_user_placeholder_circle)
                .into(flagImage);
    }

    private void loadLanguages() {
        // Runs from onCreateView and again from bindData once a list arrives, so it can run on a
        // view that is already built.
        languages = filterByNames(getSession().getLanguageList());

        // An empty list hides the content but keeps its space, and shows the spinner until
        // bindData calls back.
        if (languages.isEmpty())
        {
            contentContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }else{
            List<String> languageNameList = new ArrayList<>();

            for (Language2 next : languages) {

                // Here only xh, de, nl and ar-001 get their own word. Every other code shows
                // "tours", including the codes the dialog translates.
                String tourswd = next.getCode().equals("xh") ? "ukhenketho"
                        : next.getCode().equals("de") ? "touren"
                        : next.getCode().equalsIgnoreCase("nl") ? "rondleidingen"
                        : next.getCode().equalsIgnoreCase("ar-001") ? "\ufe9f\ufeee\ufefb\ufe95"
                        : "tours";
                String tours = String.format("(%d %s)", next.getToursNumber(), tourswd);

                languageNameList.add(next.getName());
                next.setLangToShow(tours);

            }

            // A new adapter is set on every load, so a reload resets the list's check mark to its
            // default first row.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            LanguageAdapter adapter = new LanguageAdapter(getContext(), languages,this);
            recyclerView.setAdapter(adapter);

            // Fall back to English when no saved language is set or it is not in the list
            String languageName = AppPrefs.getUserLanguageName();
            if (languageName.isEmpty() == true) {
                languageName = "English";
            } else if (languageNameList.indexOf(languageName) == -1) {
                languageName = "English";
            }

            // The saved language is bound and put in the session without writing prefs. Without
            // English in the list, the first row stands in, as in the list's own selection.
            Language2 language = languages.get(Math.max(0, languageNameList.indexOf(languageName)));
            bindSelectedLanguage(language);
            getSession().setLanguageSelected(language);

            contentContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLanguageSelected(int position) {
        // Hides the inline list first, leaving the picker row visible.
        recyclerView.setVisibility(View.GONE);
        final Language2 nextLanguage = languages.get(position);

        getSession().setLanguageSelected(nextLanguage);
        System.out.println("-------------" + getSession().getLanguageSelected().getName());

        // The old name is read before the new one is written; the comparison below depends on that
        // order.
        String  savedLanguageName = AppPrefs.getUserLanguageName();;
        AppPrefs.setUserLanguageName(nextLanguage.getName());
        AppPrefs.setUserLanguageCode(nextLanguage.getCode());

        // Check selected language name against prefs; return if matched, else relaunch
        if (savedLanguageName.equals(nextLanguage.getName())) {
            return;
        }


        // Only a real change is logged, with the chosen name and the Welcome screen. If a put
        // fails, the error is logged and the event is still sent with whatever params were already
        // set.
        JSONObject params = new JSONObject();
        try {
            params.put("Selection",nextLanguage.getName());
            params.put("Screen","Welcome");
        } catch (JSONException e) {
            Timber.tag(TAG).e(e,e.getMessage());
        }
        Amplitude.getInstance().logEvent("Select Language", params);


        // setLanguage runs before recreate, so the activity receives the code before it is
        // rebuilt.
        String langCode = nextLanguage.getCode();
        ((SignUpActivity) getActivity()).setLanguage(langCode);



        ((SignUpActivity) getActivity()).recreate();



    }

    @Override
    public void loadData() {
    }

    @Override
    public void bindData(Object o) {
        // Any result other than a LanguageList is ignored. The list is reloaded from the session,
        // not from the result object, which serves only for its size in the log.
        if (o == null) {
            return;
        }

        if (o instanceof LanguageList) {
            LanguageList ll = (LanguageList)o;
            Timber.tag(TAG).d( "invalidate result " + ll.getLanguages().size());
            loadLanguages();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Throws if the host is not a SignUpActivity.
        activity = (SignUpActivity)context;
        presenter = new LanguageListHandler(this, getSession());
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and released in onDestroy, so Position events arrive for the whole
        // fragment lifetime, including while its view is gone.
        EventBus.getDefault().register(this);

        activity = (SignUpActivity) getActivity();
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_language, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        languagePicker  = view.findViewById(R.id.languagePicker);
        continueButton = view.findViewById(R.id.continueButton);
        contentContainer = view.findViewById(R.id.contentContainer);

        nameText     = view.findViewById(R.id.nameText);
        langText     = view.findViewById(R.id.langText);
        flagImage    = view.findViewById(R.id.flagImage);

        // Runs before any listener is set. With an empty list it only shows the spinner.
        loadLanguages();


        languagePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageDialogFragment dialog = new LanguageDialogFragment();
                // The dialog's result comes back through onEvent, not through a listener.
                dialog.show(getChildFragmentManager(), dialog.getTag());
            }
        });


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's own next button, so this step advances the same way
                // that control does.
                activity.nextButton.callOnClick();
            }
        });



        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe
    public void onEvent(Position event) {
        // The index comes from the dialog's list but is read against this fragment's list, so the
        // two lists must hold the same languages in the same order.
        final Language2 nextLanguage = languages.get(event.getPos());
        getSession().setLanguageSelected(nextLanguage);
        String  savedLanguageName = AppPrefs.getUserLanguageName();;
        System.out.println("---onEvent----------" + getSession().getLanguageSelected().getCode());
        System.out.println("---onEvent----------" + getSession().getLanguageSelected().getName());

        AppPrefs.setUserLanguageName(nextLanguage.getName());
        AppPrefs.setUserLanguageCode(nextLanguage.getCode());

        // Check selected language name against prefs; return if matched, else relaunch
        if (savedLanguageName.equals(nextLanguage.getName())) {
            return;
        }


        // Unlike onLanguageSelected, this path logs no analytics event.
        String langCode = nextLanguage.getCode();
        ((SignUpActivity) getActivity()).setLanguage(langCode);

        ((SignUpActivity) getActivity()).recreate();

    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Asks for a fetch only when the session has no languages and a network is connected or
        // connecting. Without a presenter, nothing happens.
        if (getSession().getLanguageList().isEmpty() && SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {
            if (presenter == null) {
                return;
            }
            BaseMessageHandler handler = (BaseMessageHandler) presenter;
            handler.deliver(133, null);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // When the menu is hidden, the inline list is collapsed, so it is closed the next time the
        // page is shown.
        if (!menuVisible) {

            if (recyclerView!= null && recyclerView.getVisibility() == View.VISIBLE)
            {
                recyclerView.setVisibility(View.GONE);
            }

        }
        super.setMenuVisibility(menuVisible);
    }






}
