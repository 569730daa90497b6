/*
 * Runs the route-list filter screen, where the user picks one sort order plus any number of
 * languages and transport types, each in its own collapsible section. onCreate reads the saved
 * filters from the shared SessionState, builds one checkbox row per option, and keeps the
 * on-screen choices in two 0/1 lists whose slots match row positions. Apply turns those lists back
 * into position indexes, stores them in SessionState, sends an analytics event and returns the
 * sort key as the "sort" result extra. onResume can open one section on entry, based on the "type"
 * extra.
 */
package me.solledor.android.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.Language2;
import me.solledor.android.model.SessionState;

import app.util.Analytics;
import app.util.ImageLoader2;
import app.util.SolleDorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Filter screen launched for a result. Callers pass "sort", "isShowRelevance", "isFirst" and
 * optionally "type" extras, and on apply receive RESULT_OK with a "sort" extra of "distance",
 * "rating" or "relevance".
 */
public class RouteListFilterActivity extends AppBaseActivity {

    TextView resetButton, applyButton;
    ImageView backButton, sortArrow, languageArrow, transportArrow;
    /**
     * sort options
     */
    RadioButton distanceRadio, ratingRadio, relevanceRadio;
    ExpandableLinearLayout sortLayout, languageLayout, transportLayout;
    View sortHeader, languageHeader, transportHeader, relevanceRow;
    View languageHeaderContainer, transportHeaderContainer;
    ScrollView scrollView;

    LinearLayout languageContainer, transportContainer;

    /**
     * One slot per language row in display order, 1 when ticked and 0 when not. populateLanguages
     * appends to it, so it must be empty before that method runs, or the new slots land after
     * stale ones.
     */
    List<Integer> languageChecked = new ArrayList<>();
    private List<Language2> languages;
    /**
     * Positions in the language list, not language codes, as read from SessionState and written
     * back on apply.
     */
    List<Integer> selectedLanguages;
    private SessionState sessionState;

    /**
     * Same 0/1 layout as languageChecked, one slot per row from buildTransportOptions.
     */
    List<Integer> transportChecked = new ArrayList<>();
    /**
     * Positions 0 to 6 in buildTransportOptions order, as read from SessionState.
     */
    List<Integer> selectedTransports;

    boolean isFirst = false;
    boolean isShowRelevance = false;


    /**
     * Must run before either populate method, since both read these lists to pre-tick rows.
     */
    private void loadSelectedFilters() {
        selectedLanguages = sessionState.getLanguageFilter();
        selectedTransports = sessionState.getTransportFilter();
    }

    /**
     * Builds a fresh list on every call. Its order is the contract for stored transport indexes:
     * position 3 is always "Boat Ride", so apply can map index 3 back to that name.
     */
    private List<Language2> buildTransportOptions() {
        List<Language2> list = new ArrayList<Language2>();

        Language2 lang = new Language2("0", "Walking", "0");
        lang.setResId(R.drawable.ic_walk);
        list.add(lang);

        lang = new Language2("1", "Cycle", "1");
        lang.setResId(R.drawable.ic_bike);
        list.add(lang);

        lang = new Language2("2", "Drive", "2");
        lang.setResId(R.drawable.ic_car);
        list.add(lang);

        lang = new Language2("3", "Boat Ride", "3");
        lang.setResId(R.drawable.ic_boat);
        list.add(lang);

        lang = new Language2("4", "Train Trip", "4");
        lang.setResId(R.drawable.ic_train);
        list.add(lang);

        lang = new Language2("5", "Run", "5");
        lang.setResId(R.drawable.ic_transport_run);
        list.add(lang);

        lang = new Language2("6", "Indoor", "6");
        lang.setResId(R.drawable.ic_indoor_new);
        list.add(lang);
        return list;
    }

    /**
     * Rebuilds every language row from scratch and appends one languageChecked slot per row, so
     * callers clear languageChecked first.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void populateLanguages() {
        languageContainer.removeAllViews();

        for (int i = 0; i < languages.size(); i++) {
            Language2 language = languages.get(i);

            // Inflated with no parent, then attached through addView at the end of each pass.
            View view = getLayoutInflater().inflate(R.layout.layout_language_cell, null);
            TextView title = view.findViewById(R.id.text);
            ImageView image = view.findViewById(R.id.imageFlag);
            final CheckBox checkBox = view.findViewById(R.id.checkBox);
            ImageLoader2.loadImage(RouteListFilterActivity.this, language.getImage(), image);

            // Substring checks in a fixed order, and the first match picks which count from the
            // session totals is shown. For example, a code "fr" lands on getFr, giving "Name (12)"
            // if that total is 12. A code matching none of the checks is shown with a count of 0.
            if (language.getCode().contains("zh")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getZhCN()));
            } else if (language.getCode().contains("ru")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getRuRU()));
            } else if (language.getCode().contains("nl")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getNl()));
            } else if (language.getCode().contains("fr")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getFr()));
            } else if (language.getCode().contains("en")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getEn()));
            } else if (language.getCode().contains("de")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getDe()));
            } else if (language.getCode().contains("es")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getEs()));
            } else if (language.getCode().contains("ar")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getAr()));
            } else if (language.getCode().contains("pt")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getPt()));
            } else if (language.getCode().contains("xh")) {
                title.setText(String.format("%s (%d)", language.getName(), sessionState.getTotalLanguages().getXh()));
            } else {
                title.setText(String.format("%s (0)", language.getName()));
            }

            // Copy of the loop index that the click listener captures, so each row writes only to
            // its own slot.
            int index = i;
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        languageChecked.set(index, 0);
                    } else {
                        checkBox.setChecked(true);
                        languageChecked.set(index, 1);
                    }
                }
            });

            // Pre-ticks the row if its position is in the saved filter, and adds this row's slot,
            // which must stay in step with the index used by the listener above.
            if (selectedLanguages.contains(i)) {
                checkBox.setChecked(true);
                languageChecked.add(1);
            } else {
                languageChecked.add(0);
            }

            languageContainer.addView(view);
        }
    }

    /**
     * Same row-building scheme as populateLanguages, fed by buildTransportOptions. It appends to
     * transportChecked, so that list must be cleared before a rebuild.
     */
    private void populateTransports() {
        transportContainer.removeAllViews();

        List<Language2> list = buildTransportOptions();
        for (int i = 0; i < list.size(); i++) {
            Language2 language = list.get(i);
            View view = getLayoutInflater().inflate(R.layout.layout_language_cell, null);
            TextView title = view.findViewById(R.id.text);
            // Matches on parts of the English option names ("Walk" matches "Walking"), so these
            // checks must track the names in buildTransportOptions. The visible label comes from
            // SolleDorUtils.getRouteTypeLabel, not the raw name.
            if (language.getName().contains("Walk")) {
                title.setText(String.format("%s (%d)", SolleDorUtils.getRouteTypeLabel(this, language.getName())
                        , sessionState.getTotalTransports().getWalk()));
            } else if (language.getName().contains("Cycle")) {
                title.setText(String.format("%s (%d)", SolleDorUtils.getRouteTypeLabel(this, language.getName()),
                        sessionState.getTotalTransports().getCycle()));
            } else if (language.getName().contains("Drive")) {
                title.setText(String.format("%s (%d)", SolleDorUtils.getRouteTypeLabel(this, language.getName()),
                        sessionState.getTotalTransports().getDrive()));
            } else if (language.getName().contains("Boat")) {
                title.setText(String.format("%s (%d)", SolleDorUtils.getRouteTypeLabel(this, language.getName()),
                        sessionState.getTotalTransports().getBoat()));
            } else if (language.getName().contains("Train")) {
                title.setText(String.format("%s (%d)", SolleDorUtils.getRouteTypeLabel(this, language.getName()),
                        sessionState.getTotalTransports().getTrain()));
            } else if (language.getName().contains("Run")) {
                title.setText(String.format("%s (%d)", SolleDorUtils.getRouteTypeLabel(this, language.getName()),
                        sessionState.getTotalTransports().getRun()));
            } else if (language.getName().contains("Indoor")) {
                title.setText(String.format("%s (%d)", SolleDorUtils.getRouteTypeLabel(this, language.getName()),
                        sessionState.getTotalTransports().getIndoor()));
            } else {
                title.setText(String.format("%s (0)", SolleDorUtils.getRouteTypeLabel(this, language.getName())));
            }

            final CheckBox checkBox = view.findViewById(R.id.checkBox);
            ImageView image = view.findViewById(R.id.imageFlag);
            image.setImageResource(language.getResId());

            int index = i;
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        transportChecked.set(index, 0);
                    } else {
                        checkBox.setChecked(true);
                        transportChecked.set(index, 1);
                    }
                }
            });

            // The saved filter holds positions, so position i here matches the index that apply
            // later uses to look up the transport name.
            if (selectedTransports.contains(i)) {
                checkBox.setChecked(true);
                transportChecked.add(1);
            } else {
                transportChecked.add(0);
            }

            transportContainer.addView(view);
        }
    }

    /**
     * Opens the section by simulating a header tap. The isExpanded check matters because the
     * header click toggles, so an already open section would otherwise collapse.
     */
    private void openLanguageSection() {
        if (!languageLayout.isExpanded()) {
            languageHeader.performClick();
        }
    }

    private void openSortSection() {
        if (!sortLayout.isExpanded()) {
            sortHeader.performClick();
        }
    }

    private void openTransportSection() {
        if (!transportLayout.isExpanded()) {
            transportHeader.performClick();
        }
    }

    @Override
    public void onScreenReady() {

    }

    /**
     * Rotates a view between two angles over 300 ms. Section listeners use 0 to 90 degrees on open
     * and 90 back to 0 on close.
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(8));
        return animator;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Has to come before super.onCreate and setContentView, since window features can't be
        // requested once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        sessionState = SolleDorApp.getInstance().getAppState();
        languages = sessionState.getLanguageList();
        setContentView(R.layout.activity_route_list_filter);

        // May be null. Only "rating" and, when relevance is shown, "relevance" pre-select a radio
        // here.
        String sort = getIntent().getStringExtra("sort");

        isFirst = getIntent().getBooleanExtra("isFirst", false);
        isShowRelevance = getIntent().getBooleanExtra("isShowRelevance", false);
        applyButton = findViewById(R.id.apply);
        resetButton = findViewById(R.id.reset);
        backButton = findViewById(R.id.back);

        distanceRadio = findViewById(R.id.distanceRadio);
        ratingRadio = findViewById(R.id.ratingRadio);
        relevanceRadio = findViewById(R.id.relevanceRadio);
        relevanceRow = findViewById(R.id.relevance_row);

        sortHeader = findViewById(R.id.sort_header);
        languageHeader = findViewById(R.id.language_header);
        transportHeader = findViewById(R.id.transport_header);
        languageHeaderContainer = findViewById(R.id.language_header_container);
        transportHeaderContainer = findViewById(R.id.transport_header_container);
        languageContainer = findViewById(R.id.language_container);
        transportContainer = findViewById(R.id.transport_container);
        scrollView = findViewById(R.id.scrollView);

        languageArrow = findViewById(R.id.language_indicator);
        transportArrow = findViewById(R.id.transport_indicator);


        // The three radios keep themselves mutually exclusive by hand: ticking one unticks the
        // other two. Unticking fires this listener with isChecked false, which does nothing, so
        // the calls don't loop.
        ratingRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    distanceRadio.setChecked(false);
                    relevanceRadio.setChecked(false);
                }
            }
        });


        distanceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    ratingRadio.setChecked(false);
                    relevanceRadio.setChecked(false);
                }
            }
        });

        relevanceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    ratingRadio.setChecked(false);
                    distanceRadio.setChecked(false);
                }
            }
        });
        if ("rating".equals(sort)) {
            ratingRadio.setChecked(true);
        }
        // With relevance hidden, a "relevance" sort value is ignored and that radio is never
        // ticked here.
        if (!isShowRelevance) {
            relevanceRow.setVisibility(View.GONE);
        } else {
            relevanceRow.setVisibility(View.VISIBLE);
            if ("relevance".equals(sort)) {
                relevanceRadio.setChecked(true);
            }
        }
        sortArrow = findViewById(R.id.sort_indicator);

        sortLayout = findViewById(R.id.sort_expandable);
        languageLayout = findViewById(R.id.langauge_expandable);
        transportLayout = findViewById(R.id.transport_expandable);

        // Order matters: the saved filters must be loaded before the rows are built, because the
        // rows read them to pre-tick their checkboxes.
        loadSelectedFilters();
        populateLanguages();
        populateTransports();

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Resets to distance sort, which unticks the other radios through their listeners. It
        // empties the saved-filter lists and both state lists before rebuilding the rows, so all
        // rows come back unticked and each state list gets exactly one fresh slot per row.
        // SessionState is only updated if apply is pressed after this.
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                distanceRadio.setChecked(true);

                selectedLanguages.clear();
                selectedTransports.clear();
                languageChecked.clear();
                transportChecked.clear();

                populateLanguages();
                populateTransports();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Rebuilds the filters from the 0/1 lists: with languageChecked [0,1,1],
                // selectedLanguages becomes [1,2].
                selectedLanguages.clear();
                selectedTransports.clear();

                for (int i = 0; i < languageChecked.size(); i++) {
                    if (languageChecked.get(i) == 1) {
                        selectedLanguages.add(i);
                    }
                }

                for (int i = 0; i < transportChecked.size(); i++) {
                    if (transportChecked.get(i) == 1) {
                        selectedTransports.add(i);
                    }
                }
                sessionState.setLanguageFilter(selectedLanguages);
                sessionState.setTransportFilter(selectedTransports);

                // Resolves the chosen positions to codes, which assumes the session language list
                // is in the same order as when the rows were built.
                List<Language2> languages = SolleDorApp.getInstance().getAppState().getLanguageList();

                List<String> applyLanguages = new ArrayList<>();
                for (int i = 0; i < selectedLanguages.size(); i++) {
                    applyLanguages.add(languages.get(selectedLanguages.get(i)).getCode());
                }

                // Index-to-name mapping that relies on buildTransportOptions order. For example,
                // selectedTransports [0,4] gives ["Walking", "Train Trip"].
                List<Language2> transports = buildTransportOptions();

                List<String> apply = new ArrayList<>();
                for (int i = 0; i < selectedTransports.size(); i++) {
                    apply.add(transports.get(selectedTransports.get(i)).getName());
                }

                Intent intent = new Intent();
                // If relevance is ticked it wins. Otherwise, unless distance is ticked, the result
                // is "rating", including the case where no radio is ticked.
                String type = distanceRadio.isChecked() ? "distance" : "rating";
                if (relevanceRadio.isChecked()) {
                    type = "relevance";
                }
                JSONObject obj = new JSONObject();
                // If a put fails, the error is logged and the event is still tracked with whatever
                // fields were already added.
                try {
                    obj.put("Apply Language Filter", applyLanguages);
                    obj.put("Apply Sort Filter", type);
                    obj.put("Apply Transport Filter", apply);
                } catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
                Analytics.INSTANCE.trackSortFilter(obj);
                // Only the sort key goes back to the caller. The language and transport choices
                // travel through SessionState.
                intent.putExtra("sort", type);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Each header toggles its own section. The open* helpers reuse these clicks, so the
        // handlers must stay toggles for those helpers to work.
        sortHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (sortLayout.isExpanded()) {
                    sortLayout.collapse();
                } else {
                    sortLayout.expand();
                }
            }
        });

        languageHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (languageLayout.isExpanded()) {
                    languageLayout.collapse();
                } else {
                    languageLayout.expand();
                }
            }
        });

        transportHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (transportLayout.isExpanded()) {
                    transportLayout.collapse();
                } else {
                    transportLayout.expand();
                }
            }
        });

        // The pre-open and pre-close callbacks turn the section's arrow so its angle matches the
        // section's expanded state.
        sortLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreClose() {
                createRotateAnimator(sortArrow, 90f, 0f).start();
            }

            @Override
            public void onPreOpen() {
                createRotateAnimator(sortArrow, 0f, 90f).start();
            }
        });
        languageLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreClose() {
                createRotateAnimator(languageArrow, 90f, 0f).start();
            }

            @Override
            public void onPreOpen() {
                createRotateAnimator(languageArrow, 0f, 90f).start();
            }
        });
        transportLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreClose() {
                createRotateAnimator(transportArrow, 90f, 0f).start();
            }

            @Override
            public void onPreOpen() {
                createRotateAnimator(transportArrow, 0f, 90f).start();
            }
        });

        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The "type" extra names a section to open: "language" and "sort" open those sections, and
        // any other non-null value opens transport. Opening is posted to the scroll view so it
        // runs after layout. The extra stays on the intent, so each resume runs this again, but
        // the isExpanded checks keep an already open section open.
        String type = getIntent().getStringExtra("type");
        if (type != null) {
            if (type.equals("language")) {
                scrollView.post(this::openLanguageSection);

            } else if (type.equals("sort")) {

                scrollView.post(this::openSortSection);

            } else {

                scrollView.post(this::openTransportSection);

            }
        }

    }


}
