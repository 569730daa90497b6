/*
 * Drives a search screen with a text box that shows live suggestions, recent searches, a nearby
 * shortcut and three result groups for countries, cities and routes. onAttach builds the
 * SearchHandler presenter, and onCreateView wires the views and adapters and then starts the
 * initial loads: recent searches from AppPrefs, a nearby request, and cached or fetched
 * suggestions. Requests go out through presenter.deliver with a numeric code and the argument
 * bundle. Replies come back into bindData, which branches on the response type and refills the
 * lists the adapters display, but only between onStart and onStop. Picking a city, country, route
 * or group header opens another fragment or activity, passing its query parameters in a Bundle.
 */
package me.solledor.android.fragment;

import app.adapter.CategoryAdapter;
import app.adapter.CityAdapter;
import app.adapter.PlaceAdapter;

import app.handler.SearchHandler;

import app.map.routes.CitySearchFragment;
import app.map.routes.CountryListFragment;
import app.map.routes.NearbyCityListFragment;
import app.map.routes.RouteFragment;
import app.map.routes.SearchResultsFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.model.Destination;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.Item;
import me.solledor.android.model.CitiesResponse;
import me.solledor.android.model.DataResponse;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.City2;

import app.util.AppPrefs;
import app.util.SolleDorUtils;

import timber.log.Timber;

/**
 * Relies on BaseFragment for presenter, context, getSession() and showMainFragment(); this class
 * sets presenter in onAttach and receives its replies in bindData.
 */
public class SearchFragment extends BaseFragment {

    private static final String TAG = "SolleDor." + SearchFragment.class.getSimpleName();

    // Adapters
    private CategoryAdapter countryAdapter;
    private CategoryAdapter cityAdapter;
    private CategoryAdapter routeAdapter;
    private CategoryAdapter recentAdapter;
    private CityAdapter cityResultAdapter;
    private PlaceAdapter suggestionAdapter;

    // Data lists
    private final List<Destination> countries = new ArrayList<>();
    private final List<Destination> cities = new ArrayList<>();
    private final List<Destination> routes = new ArrayList<>();
    private final List<Destination> recentSearches = new ArrayList<>();
    /**
     * Filled by CitiesResponse replies; entries are only appended, never cleared in this class.
     */
    private final List<City2> cityResults = new ArrayList<>();
    /**
     * savedSuggestions is the full pool, taken from the cached JSON or a DataResponse;
     * filteredSuggestions is the subset matching the current text.
     */
    private final List<Item> savedSuggestions = new ArrayList<>();
    private final List<Item> filteredSuggestions = new ArrayList<>();
    /**
     * Full, untrimmed lists from the last stats reply; the country and city lists are passed to
     * the list screens opened from the headers.
     */
    private final ArrayList<Destination> allCountries = new ArrayList<>();
    private final ArrayList<Destination> allCities = new ArrayList<>();
    private final ArrayList<Tour> allRoutes = new ArrayList<>();
    private View      closeButton;
    private EditText  searchInput;
    private ImageView clearIcon;
    private View      nearbyButton;
    private View      mapButton;
    private View      nearbyLabel;
    private View      recentSection;
    private View      clearButton;
    private View      citiesSection;
    private View      routesSection;
    private View      emptyState;
    private View      citiesSectionList;
    private View      countriesSection;
    private View      countryHeader;
    private View      cityHeader;
    private View      routeHeader;
    private AppCompatTextView countryTitle;
    private AppCompatTextView cityTitle;
    private AppCompatTextView routeTitle;
    /**
     * Set by a cast in onAttach, so attaching to any other activity type throws
     * ClassCastException.
     */
    private MainActivity activity;
    /**
     * The fragment's own argument bundle, not a copy; search() writes its query keys into it, so
     * later deliver calls carry those keys too.
     */
    private Bundle arguments;
    /**
     * Set in onStart and cleared in onStop; bindData drops every reply while it is false.
     */
    private boolean isStarted = false;
    /**
     * "nearby" after openNearby and "normal" after search(); bindData reads it to choose between a
     * dialog and the empty-state view when a stats reply has no results.
     */
    private String searchMode = "normal";
    /**
     * Read from the arguments in onAttach, or -1 when absent; in this class it is only logged on
     * back.
     */
    private int loadFrom;

    /**
     * Hides the keyboard
     */
    private void hideKeyboard() {
        // getCurrentFocus() returns null when no view has focus; the exception that follows is
        // caught below, so the call then does nothing.
        try {
            if (getActivity() == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // isAcceptingText() is true while an editor is connected to the input method, which
            // serves here as the sign that the keyboard may be showing.
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each Tour to a Destination with the same id, title and image URL, keeping the order; an
     * empty source gives an empty list.
     */
    private List<Destination> toPlaces(List<Tour> source) {
        List<Destination> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            Tour e = source.get(i);
            Destination p = new Destination(e.getId(), e.getTitle(), e.getImageUrl());
            result.add(p);
        }
        return result;
    }

    private Destination toPlace(Tour e) {
        return new Destination(e.getId(), e.getTitle(), e.getImageUrl());
    }

    /**
     * The anonymous TypeToken subclass keeps the generic ArrayList<Item> type, which Gson needs in
     * order to build Item objects rather than maps.
     */
    private List<Item> parseSuggestions(String json) {
        return new Gson()
                .fromJson(json, new TypeToken<ArrayList<Item>>() {
                }.getType());
    }

    /**
     * Builds the header from the localized label followed by the current query in quotes, with
     * only the quoted part bold: for the query Rome the text is the label plus "Rome" in bold. The
     * city and route titles use the same pattern.
     */
    private void showCountryTitle() {
        SpannableStringBuilder builder;
        builder = new SpannableStringBuilder();
        builder.append(getString(R.string.countries));
        builder.append("\"" + searchInput.getText().toString() + "\"", new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        countryTitle.setText(builder, TextView.BufferType.SPANNABLE);
    }

    private void showCityTitle() {
        SpannableStringBuilder builder;
        builder = new SpannableStringBuilder();
        builder.append(getString(R.string.cities));
        builder.append("\"" + searchInput.getText().toString() + "\"", new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cityTitle.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Walks from the end of the stored array toward the start, skips empty entries, and keeps at
     * most five. The section is only made visible here, never hidden. recentSearches is cleared
     * first and then refilled.
     */
    private void loadRecentSearches() {
        String[] all = AppPrefs.getRecentSearches();
        int i = all.length - 1;
        int count = 0;
        recentSearches.clear();
        while (i > 0 && count < 5) {
            if (!TextUtils.isEmpty(all[i])) {
                Destination place = new Destination(all[i]);
                recentSearches.add(place);
                count++;
            }
            i--;
        }
        // The adapter is updated even when nothing was kept, so an earlier list is replaced by an
        // empty one.
        recentAdapter.setPlaces(recentSearches);
        if (recentSearches.size() > 0) {
            recentSection.setVisibility(View.VISIBLE);
        }
    }

    private void requestNearby() {
        // Asks the presenter for nearby data under code 137 with the fragment arguments; any reply
        // arrives in bindData.
        presenter.deliver(137, arguments);
    }

    private void loadSavedSuggestions() {
        String cached = AppPrefs.getAutoSuggestion();
        // With nothing cached, suggestions are requested under code 140 and the DataResponse reply
        // fills the pool and writes the cache; otherwise the cached JSON is parsed and replaces
        // the pool.
        if (TextUtils.isEmpty(cached)) {
            presenter.deliver(140, arguments);
        } else {
            savedSuggestions.clear();
            savedSuggestions.addAll(parseSuggestions(cached));
        }
    }

    private void showRouteTitle() {
        SpannableStringBuilder builder;
        builder = new SpannableStringBuilder();
        builder.append(getString(R.string.routes));
        builder.append("\"" + searchInput.getText().toString() + "\"", new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        routeTitle.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Hides the three result groups without clearing their data; the empty-state view and the
     * suggestions are left as they are.
     */
    private void hideResultSections() {
        countriesSection.setVisibility(View.GONE);
        citiesSectionList.setVisibility(View.GONE);
        routesSection.setVisibility(View.GONE);
    }

    // Clicks
    private void onCountryClick(int position) {
        // position indexes the shown list, so only the first three countries of a result can be
        // opened from here.
        Destination country = countries.get(position);
        openCountry(country.getId(), country.getName());
    }

    private void onCityClick(int position) {
        Destination city = cities.get(position);
        openCity(city.getId(), city.getName());
    }

    /**
     * Only the route id is handed over, through a Tour stored as the session's current route; the
     * intent itself carries just the source label.
     */
    private void onRouteClick(int position) {
        Destination route = routes.get(position);
        Bundle args = new Bundle();
        Tour dataity = new Tour();
        dataity.setId(route.getId());
        getSession().setCurrentRoute(dataity);
        Intent in = new Intent(context, RouteDetailActivity.class);
        in.putExtra("source", "Search Screen");
        startActivity(in);
    }

    private void onRecentClick(int position) {
        // setText fires afterTextChanged, which filters suggestions, and search() then clears them
        // again before the request goes out.
        searchInput.setText(recentSearches.get(position).getName());
        search();
    }

    private void onCityResultClick(int position) {
        City2 city = cityResults.get(position);
        openCity(city.getCityId(), city.getName());
    }

    private void onSuggestionClick(int position) {
        // The adapter's list may have changed since the row was bound, so a missing list or an
        // out-of-range position is ignored.
        if (suggestionAdapter == null || suggestionAdapter.getPlaces() == null) {
            return;
        }
        if (position >= suggestionAdapter.getPlaces().size()) {
            return;
        }
        Item data = suggestionAdapter.getPlaces().get(position);

        // City and Country suggestions are saved as recent searches and opened directly; any other
        // type fills the box with the suggestion's value and runs a normal search, which saves the
        // recent search itself.
        if (data.getType().equalsIgnoreCase("City")) {
            AppPrefs.addRecentSearch(data.getName());
            openCity(data.getCityId(), data.getName());
        } else if (data.getType().equalsIgnoreCase("Country")) {
            AppPrefs.addRecentSearch(data.getName());
            openCountry(data.getCountryId(), data.getName());
        } else {
            searchInput.setText(suggestionAdapter.getPlaces().get(position).getValue());
            search();
        }
    }

    /**
     * Opens the city search screen for the country, passing the same loadFrom value of 7 that
     * openCity uses.
     */
    private void openCountry(String countryId, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("country_id", countryId);
        bundle.putString("title", title);
        bundle.putInt("loadFrom", 7);
        showMainFragment(CitySearchFragment.newInstance(bundle));
    }

    private void openCity(String cityId, String title) {
        // Opens the route list for a city around the last known location, with a radius string of
        // 25000, the unit preference and the first page of 30 results (start 0, limit 30); the
        // city name serves as both the title and the q term.
        hideKeyboard();
        Bundle bundle = new Bundle();
        bundle.putInt("loadFrom", 7);
        bundle.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
        bundle.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
        bundle.putString("radius", "25000");
        bundle.putString("unit", AppPrefs.getUnit());
        bundle.putString("title", title);
        bundle.putString("city_id", cityId);
        bundle.putString("q", title);
        bundle.putString("start", "0");
        bundle.putString("limit", String.valueOf(30));

        showMainFragment(RouteFragment.newInstance(bundle));
    }

    private void openNearby() {
        // Setting the mode before leaving means that a later stats reply with no results shows the
        // no-nearby dialog rather than the empty-state view.
        searchMode = "nearby";
        hideKeyboard();
        Bundle bundle = new Bundle();
        bundle.putInt("loadFrom", 14);
        bundle.putString("q", getString(R.string.nearby));
        showMainFragment(RouteFragment.newInstance(bundle));
    }

    /**
     * The bundle becomes the fragment arguments and is read back in onAttach.
     */
    public static SearchFragment newInstance(Bundle params) {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(params);
        return fragment;
    }

    private void onBackPressed() {
        // Leaves the screen by popping the parent manager's back stack; both the close button and
        // the back button call this.
        Timber.tag(TAG).d("onBackImplement.loadFrom=" + loadFrom);
        getParentFragmentManager().popBackStack();
    }

    private void search() {
        // Resets the nearby mode, so an empty reply to this search shows the empty-state view.
        searchMode = "normal";
        clearSuggestions();
        // The raw text is stored even when it is empty, because pressing search on an empty box
        // also reaches here; loadRecentSearches skips empty entries.
        AppPrefs.addRecentSearch(searchInput.getText().toString());

        // Writes the query parameters into the fragment's argument bundle and sends it under code
        // 102; the StatsResponse reply is handled in bindData.
        arguments.putString("radius", "25000");
        arguments.putString("unit", AppPrefs.getUnit());
        arguments.putString("search_route", searchInput.getText().toString());
        arguments.putString("languages", getSession().getLanguageCode());
        arguments.putString("transports", getSession().getTransportFilterString());
        arguments.putString("lat",
                String.valueOf(getSession().getLastKnownLocation().getLatitude()));
        arguments.putString("lng",
                String.valueOf(getSession().getLastKnownLocation().getLongitude()));
        presenter.deliver(102, arguments);
    }

    private void clearSuggestions() {
        // Gives the adapter a new empty list; filteredSuggestions keeps its items until the next
        // filterSuggestions call clears and rebuilds it.
        suggestionAdapter.setPlaces(new ArrayList<>());
        emptyState.setVisibility(View.GONE);
    }

    private void clearResults() {
        // Empties both the shown lists and the full lists before a stats reply refills them, so
        // results from separate searches do not pile up.
        countries.clear();
        cities.clear();
        routes.clear();
        countryAdapter.setPlaces(countries);
        cityAdapter.setPlaces(cities);
        routeAdapter.setPlaces(routes);
        allCountries.clear();
        allCities.clear();
        allRoutes.clear();
    }

    private void filterSuggestions(String query) {
        // Empty text clears the list instead of matching every suggestion.
        if (TextUtils.isEmpty(query)) {
            clearSuggestions();
            return;
        }
        filteredSuggestions.clear();
        // count starts at 1 and the loop stops once it reaches 5, so at most four matches are
        // shown: the fourth match raises count to 5 and the loop breaks.
        int count = 1;
        for (int i = 0; i < savedSuggestions.size(); i++) {
            Item item = savedSuggestions.get(i);
            // Values are lowercased and hyphens become spaces before a substring test against the
            // lowercased query, so the value Saint-Tropez matches the query "saint t".
            String title = item.getValue().toLowerCase().replace("-", " ");
            if (title.contains(query.toLowerCase())) {
                filteredSuggestions.add(item);
                count++;
            }

            if (count >= 5) {
                break;
            }
        }

        suggestionAdapter.setPlaces(filteredSuggestions);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void bindData(Object data) {
        // Replies can arrive after the fragment is detached or stopped; isAdded guards the
        // getString and view calls, and isStarted drops replies outside onStart to onStop.
        if (!isAdded()) {
            return;
        }
        if (!isStarted) {
            return;
        }
        if (data instanceof ErrorResponse) {
            String msg = ((ErrorResponse) data).getErrorMessage();
            Timber.tag(TAG).e(msg);
            // The error is logged and shown in a simple dialog with an OK button, and the lists
            // keep their previous content.
            SolleDorUtils.showSimpleDialog(activity, null, null, msg, getString(R.string.ok), null, null, -10000);
        } else if (data instanceof StatsResponse) {
            StatsResponse d = (StatsResponse) data;
            clearResults();

            // Each group shows its first three items, and the header that opens the full list is
            // visible only when there are three or more: five countries give three rows plus the
            // header, while two countries give two rows and no header.
            if (d.getCountries().size() >= 3) {
                for (int i = 0; i < 3; i++) {
                    countries.add(d.getCountries().get(i));
                }
                countryHeader.setVisibility(View.VISIBLE);
            } else {
                countries.addAll(d.getCountries());
                countryHeader.setVisibility(View.GONE);
            }
            // The full list is kept for the header's list screen, however many items are shown.
            allCountries.addAll(d.getCountries());

            if (d.getCities().size() >= 3) {
                for (int i = 0; i < 3; i++) {
                    cities.add(d.getCities().get(i));
                }
                cityHeader.setVisibility(View.VISIBLE);
            } else {
                cities.addAll(d.getCities());
                cityHeader.setVisibility(View.GONE);
            }
            allCities.addAll(d.getCities());

            showCountryTitle();
            showCityTitle();
            showRouteTitle();
            // Routes arrive as Tour objects and are converted to Destination for the
            // CategoryAdapter, while allRoutes keeps the Tour form.
            if (d.getRoutes().size() >= 3) {
                for (int i = 0; i < 3; i++) {
                    routes.add(toPlace(d.getRoutes().get(i)));
                }
                routeHeader.setVisibility(View.VISIBLE);
            } else {
                routes.addAll(toPlaces(d.getRoutes()));
                routeHeader.setVisibility(View.GONE);
            }
            allRoutes.addAll(d.getRoutes());
            countryAdapter.setPlaces(countries);
            cityAdapter.setPlaces(cities);
            routeAdapter.setPlaces(routes);

            // show/hide groups
            countriesSection.setVisibility(countries.size() > 0 ? View.VISIBLE : View.GONE);
            citiesSectionList.setVisibility(cities.size() > 0 ? View.VISIBLE : View.GONE);
            routesSection.setVisibility(routes.size() > 0 ? View.VISIBLE : View.GONE);

            // Empty state
            if (countries.isEmpty() && cities.isEmpty() && routes.isEmpty()) {
                // Nearby mode shows a non-cancelable dialog that has only an OK button; normal
                // mode shows the inline empty-state view.
                if (searchMode.equalsIgnoreCase("nearby")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle("");
                    builder.setMessage(getString(R.string.no_nearby_tours));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.
                            OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                } else {
                    emptyState.setVisibility(View.VISIBLE);
                }
            } else {
                emptyState.setVisibility(View.GONE);
            }
        } else if (data instanceof CitiesResponse) {
            CitiesResponse d = (CitiesResponse) data;
            // City results are appended to what is already there, so repeated replies lengthen the
            // list.
            cityResults.addAll(d.getCities());
            cityResultAdapter.setPlaces(cityResults);
            citiesSection.setVisibility(cityResults.size() > 0 ? View.VISIBLE : View.GONE);
        } else if (data instanceof DataResponse) {
            DataResponse d = (DataResponse) data;
            // New items join the pool and the whole pool is cached as JSON, so on later visits
            // loadSavedSuggestions parses the cache instead of requesting again.
            savedSuggestions.addAll(d.getData());
            String json = new Gson().toJson(savedSuggestions);
            AppPrefs.saveAutoSuggestion(json);
        }
    }

    @Override
    protected void resetMainUi() {
        // Hides the activity's action bar and search field while this screen is shown; onPause
        // turns the action bar back on.
        activity.setActionBarVisible(false);
        activity.setSearchFieldVisible(false);
        activity.setContentVisible(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
        arguments = getArguments();
        // The presenter must exist before onCreateView, whose initial loads call
        // presenter.deliver.
        presenter = new SearchHandler(this, getSession());
        if (arguments != null) {
            loadFrom = arguments.getInt("loadFrom", -1);
        } else {
            loadFrom = -1;
        }
        // Logs a Search event with Amplitude each time the fragment attaches.
        Amplitude.getInstance().logEvent("Search");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_v2, container, false);

        // Search bar
        ImageView backButton = view.findViewById(R.id.btn_back);
        searchInput = view.findViewById(R.id.search_input);
        clearIcon = view.findViewById(R.id.clear_icon);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which clears the suggestions and swaps
                // the clear controls for the nearby label; the result groups are then hidden but
                // keep their data.
                searchInput.getText().clear();
                hideResultSections();
            }
        });
        countriesSection = view.findViewById(R.id.countriesSection);
        citiesSectionList = view.findViewById(R.id.citiesSection);
        routesSection = view.findViewById(R.id.routesSection);
        recentSection = view.findViewById(R.id.recentSection);
        clearButton = view.findViewById(R.id.clear_button);
        nearbyLabel = view.findViewById(R.id.nearby_label);
        nearbyButton = view.findViewById(R.id.nearbyButton);
        mapButton = view.findViewById(R.id.mapButton);
        citiesSection = view.findViewById(R.id.cities_section);
        emptyState = view.findViewById(R.id.empty_state);
        closeButton = view.findViewById(2131361937);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    hideKeyboard();
                }
                // Returning false leaves the action unconsumed, so default handling still runs
                // after the search.
                return false;
            }
        });
        LinearLayoutManager countryLM = new LinearLayoutManager(getContext());
        LinearLayoutManager cityLM = new LinearLayoutManager(getContext());
        LinearLayoutManager routeLM = new LinearLayoutManager(getContext());
        LinearLayoutManager recentLM = new LinearLayoutManager(getContext());
        LinearLayoutManager cityResultsLM = new LinearLayoutManager(getContext());
        LinearLayoutManager suggestionsLM = new LinearLayoutManager(getContext());
        RecyclerView countriesRecycler = view.findViewById(R.id.countriesRecycler);
        RecyclerView citiesRecycler = view.findViewById(R.id.citiesRecycler);
        RecyclerView routesRecycler = view.findViewById(R.id.routesRecycler);
        RecyclerView recentRecycler = view.findViewById(R.id.recentRecycler);
        RecyclerView citiesResultsRecycler = view.findViewById(R.id.citiesResultsRecycler);
        RecyclerView suggestionsRecycler = view.findViewById(R.id.suggestionsRecycler);

        countriesRecycler.setLayoutManager(countryLM);
        citiesRecycler.setLayoutManager(cityLM);
        routesRecycler.setLayoutManager(routeLM);
        recentRecycler.setLayoutManager(recentLM);
        citiesResultsRecycler.setLayoutManager(cityResultsLM);
        suggestionsRecycler.setLayoutManager(suggestionsLM);

        // The adapters must exist before loadRecentSearches and the text watcher run, since both
        // call setPlaces; each click callback indexes the list that its handler reads.
        countryAdapter = new CategoryAdapter(activity, countries, CategoryAdapter.CategoryType.COUNTRY, position -> onCountryClick(position));
        cityAdapter = new CategoryAdapter(activity, cities, CategoryAdapter.CategoryType.CITY, position -> onCityClick(position));
        routeAdapter = new CategoryAdapter(activity, routes, CategoryAdapter.CategoryType.ROUTE, position -> onRouteClick(position));
        recentAdapter = new CategoryAdapter(activity, recentSearches, CategoryAdapter.CategoryType.RECENT, position -> onRecentClick(position));
        cityResultAdapter = new CityAdapter(activity, cityResults, position -> onCityResultClick(position));
        suggestionAdapter = new PlaceAdapter(activity, filteredSuggestions, position -> onSuggestionClick(position));

        countriesRecycler.setAdapter(countryAdapter);
        citiesRecycler.setAdapter(cityAdapter);
        routesRecycler.setAdapter(routeAdapter);
        recentRecycler.setAdapter(recentAdapter);
        citiesResultsRecycler.setAdapter(cityResultAdapter);
        suggestionsRecycler.setAdapter(suggestionAdapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        nearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the nearby label, then switches to nearby mode and opens the nearby route
                // list.
                nearbyLabel.setVisibility(View.GONE);
                openNearby();
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openTourCodes();
            }
        });
        // The initial loads run only after the adapters are in place.
        loadRecentSearches();
        requestNearby();
        loadSavedSuggestions();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @SuppressLint("CheckResult")
            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text filters the suggestion pool and shows the clear controls; empty
                // text clears the suggestions and brings back the nearby label.
                if (s.length() > 0) {
                    filterSuggestions(s.toString());
                    clearIcon.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    nearbyLabel.setVisibility(View.GONE);
                } else {
                    clearSuggestions();
                    clearIcon.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                    nearbyLabel.setVisibility(View.VISIBLE);
                }
            }
        });
        // Posting defers focus and the keyboard request until the view is attached; getActivity()
        // is checked because the fragment may be gone by then.
        searchInput.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                searchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

// Заголовки
        countryHeader = view.findViewById(R.id.headerCountries);
        cityHeader = view.findViewById(R.id.headerCities);
        routeHeader = view.findViewById(R.id.headerRoutes);

        countryTitle = view.findViewById(R.id.textCountryTitle);
        cityTitle = view.findViewById(R.id.textCityTitle);
        routeTitle = view.findViewById(R.id.textRouteTItle);

        countryHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("q", searchInput.getText().toString());
                // Passes the full country list from the last stats reply, not just the three rows
                // shown.
                bundle.putParcelableArrayList("data", allCountries);
                CountryListFragment fragment = CountryListFragment.newInstance(bundle);
                showMainFragment(fragment);
            }
        });
        cityHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("q", searchInput.getText().toString());
                bundle.putParcelableArrayList("data", allCities);
                NearbyCityListFragment fragment = NearbyCityListFragment.newInstance(bundle);
                showMainFragment(fragment);
            }
        });
        routeHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the query is passed; the route list screen receives no route data from
                // here.
                Bundle bundle = new Bundle();
                bundle.putString("q", searchInput.getText().toString());
                SearchResultsFragment fragment = SearchResultsFragment.newInstance(bundle);
                showMainFragment(fragment);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Restores the action bar hidden by resetMainUi before another screen takes over.
        activity.setActionBarVisible(true);
        activity.setContentVisible(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Set before super.onStart, so replies are accepted from this point on.
        isStarted = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        // From here on bindData ignores replies until the next onStart.
        isStarted = false;
        super.onStop();
    }
}
