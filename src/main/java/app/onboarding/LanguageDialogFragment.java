/*
 * Shows a bottom sheet listing the languages named in the popular_languages array, each with a
 * localized tours count, and preselects the user's saved language or English. onCreateView filters
 * the session's language list, fills each entry's label text, hands the list to a LanguageAdapter
 * and marks the saved choice in both the adapter and the session. Confirming dismisses the sheet
 * and posts a Position event on the default EventBus carrying the adapter's selected index. The
 * receiver must map that index against a list in the same order as this one.
 */
package app.onboarding;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.Language2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.event.Position;

import app.util.AppPrefs;

import org.greenrobot.eventbus.EventBus;

public class LanguageDialogFragment extends BottomSheetDialogFragment  implements  LanguageSelectListener{

    private RecyclerView recyclerView;
    private Button   confirmButton;
    private List<Language2> languages = new ArrayList();


    /**
     * Runs when the dialog is shown, after the sheet view exists. It finds the material
     * design_bottom_sheet view and sets its behavior state to 3.
     */
    private static void expandSheet(DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        View view = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        BottomSheetBehavior.from(view).setState(3);
    }

    /**
     * Left empty: the choice reaches the caller through the confirm button's event, not through
     * this callback.
     */
    @Override
    public void onLanguageSelected(int position) {

    }

    public SessionState getLanguageManager() {
        return SolleDorApp.getInstance().getAppState();
    }
    /**
     * Keeps each language whose name matches an entry in popular_languages, ignoring case, in the
     * order of the input list. For example, an entry named "English" is kept if the array holds
     * "english". A name listed twice in the array adds that language twice.
     */
    protected List<Language2> filterLanguages(List<Language2> languageList) {
        String[] supportedLanguages = getResources().getStringArray(R.array.popular_languages);
        ArrayList<Language2> populerLanguages = new ArrayList<>();
        for (Language2 nextLanguage : languageList) {
            for (String name : supportedLanguages) {
                if (nextLanguage.getName().equalsIgnoreCase(name)) {
                    populerLanguages.add(nextLanguage);
                }
            }
        }
        return populerLanguages;
    }


    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the dialog is shown, so the listener is in place for the first show.
        getDialog().setOnShowListener((dialog) -> expandSheet(dialog));

        languages = filterLanguages(getLanguageManager().getLanguageList());

        View view = inflater.inflate(R.layout.dialog_language_select, container, false);
         recyclerView = view.findViewById(R.id.recyclerView);
         confirmButton = (Button) view.findViewById(R.id.confirmButton);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        LanguageAdapter adapter = new LanguageAdapter(getContext(), languages,this);
        recyclerView.setAdapter(adapter);

        List<String> languageNameList = new ArrayList<>();

        for (Language2 next : languages) {

            // Codes xh, de, fr and pt-PT must match case exactly; the others ignore case. Any
            // other code falls back to "tours".
            String tourswd = next.getCode().equals("xh") ? "ukhenketho"
                    : next.getCode().equals("de") ? "touren"
                        : next.getCode().equals("fr") ? "visites"
                            : next.getCode().equals("pt-PT") ? "guias"
                                : next.getCode().equalsIgnoreCase("nl") ? "rondleidingen"
                                    : next.getCode().equalsIgnoreCase("ru-RU") ? "туры"
                                        : next.getCode().equalsIgnoreCase("it") ? "guide"
                                            : next.getCode().equalsIgnoreCase("es") ? "excursiones"
                                                : next.getCode().equalsIgnoreCase("ar-001") ? "\ufe9f\ufeee\ufefb\ufe95"
                                                    : "tours";
            // For a de entry with 12 tours this gives "(12 touren)".
            String tours = String.format("(%d %s)", next.getToursNumber(), tourswd);
            // zh-CN replaces the whole label with its own format string, not just the word.
            if (next.getCode().equalsIgnoreCase("zh-CN")) {
                tours = String.format("(共%d个导览)", next.getToursNumber());
            }

            // The name list is built in the same order as languages, so an index found in it is
            // also an index into languages and into the adapter.
            languageNameList.add(next.getName());
            next.setLangToShow(tours);
        }

        // An empty saved name, or one not among the filtered names, falls back to English.
        String  languageName = AppPrefs.getUserLanguageName();
        if (languageName.isEmpty() == true) {
            languageName = "English";
        } else if (languageNameList.indexOf(languageName) == -1) {
            languageName = "English";
        }

        int selectedIndex = languageNameList.indexOf(languageName);
        // If English is also missing, nothing is marked here. The adapter keeps its default first
        // row checked and the session selection is left as it was.
        if (selectedIndex != -1) {
            Language2 language = languages.get(selectedIndex);
            // The session selection changes as soon as the sheet opens, before the user confirms
            // anything.
            getLanguageManager().setLanguageSelected(language);
            adapter.setSelectedPosition(selectedIndex);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Position position = new Position();
                // Sends the adapter's index rather than a language. It is read at click time, so
                // the last tapped row wins.
                position.setPos(adapter.getSelectedPosition());
                LanguageDialogFragment.this.dismiss();
                EventBus.getDefault().post(position);

            }
        });






        return view;
    }






}
