/*
 * Shows a vertical list of guide profiles built from in-memory sample data, and resizes its
 * container when an event-bus intent asks for it. onCreateView inflates the layout, builds the
 * guide list and hands that same list object to ProfileAdapter. Follow clicks on itemListener then
 * change entries the adapter is already displaying, and notifyDataSetChanged redraws them. The
 * fragment registers with ApiClient.eventBus in onActivityCreated and unregisters in onDestroy.
 * Between those calls, onReceiveEventBus recomputes the container height when the resizing action
 * arrives.
 */
package app.guides;

import app.adapter.ProfileAdapter;
import app.broadcast.ApiClient;
import app.util.AppPrefs;
import app.util.FadeInImageListener;
import app.util.SolleDorUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;

import me.solledor.android.model.Guide;
import me.solledor.android.model.Tour;

import org.greenrobot.eventbus.Subscribe;

public class GuideListFragment extends BaseFragment {

    /**
     * Built as a field initializer, but guides and adapter are only read when a click arrives,
     * which happens after onCreateView has set both.
     */
    ProfileAdapter.ProfileViewHolder.ProfileClickListener itemListener = new ProfileAdapter.ProfileViewHolder.ProfileClickListener() {
        @Override
        public void onCardClick(View view, int position) {

        }

        @Override
        public void onFollowClick(View view, int position) {
            // Position must be a valid index into guides, the list the adapter renders; the null
            // check covers a null entry, not an out-of-range position.
            Guide guide = guides.get(position);
            if (guide == null) {
                return;
            }
            // Flips the flag in place, for example false to true. notifyDataSetChanged then
            // rebinds every visible row, not only the clicked one.
            guide.setFollowing(!guide.isFollowing());
            adapter.notifyDataSetChanged();
        }
    };
    RecyclerView recyclerView;
    ProfileAdapter adapter;
    List<Guide> guides;
    /**
     * The LinearLayout found in the inflated view, not the parent passed into onCreateView under
     * the same name; resizeContainer sizes this view.
     */
    LinearLayout container;

    public GuideListFragment() {

    }

    /**
     * Needs container and an attached activity, so it only works after onCreateView. The width is
     * the full display width. The height is the display height minus the overlay view height minus
     * 80 dp in pixels. For example, with a 1920 px display, an overlay height of 200 and 80 dp
     * converting to 240 px, the container gets 1480 px.
     */
    private void resizeContainer() {
        int widthScreen = SolleDorUtils.getDisplaySize(getActivity()).x;
        int heightScreen = SolleDorUtils.getDisplaySize(
                getActivity()).y - AppPrefs.getOverlayViewHeight() - SolleDorUtils.dipToPxInt(
                getContext(), 80);
        RelativeLayout.LayoutParams layoutParam =
                new RelativeLayout.LayoutParams(widthScreen, heightScreen);
        // The new params object replaces whatever params the view had, including any set in the
        // layout XML, so only width, height and these zero margins remain.
        layoutParam.setMargins(0, 0, 0, 0);
        container.setLayoutParams(layoutParam);
    }

    /**
     * Writes the new list into the guides field and also returns it, so each call replaces the
     * previous list. It creates four guides.
     */
    private List<Guide> createSampleGuides() {
        guides = new ArrayList<>();
        Guide guide1 = new Guide();
        guide1.setId("1");
        guide1.setName("Drama");
        guide1.setBio("Mira Tamsin is a writer and burrito enthusiast, splitting her time between London and Toronto. Her favourite activities include travel Scrabble and Googling obvious things. She aspires to eat brunch with Beyoncé by 2024.");
        guide1.setImageUrl(
                "https://media.example/public/users/avatars/000/005/040/medium/guide_1.jpg");
        guide1.setRouteNumber(20);
        guide1.setRouteNew(3);

        guide1.setFollowing(false);
        guide1.setType(1);
        Guide guide2 = new Guide();
        guide2.setId("2");
        guide2.setName("Historical");
        guide2.setBio(
                "Rook is an independent Graffiti artist who has lived and painted in Johannesburg his whole life. He does graffiti tours with the company Past Experiences in the inner city. He works in a variety of mediums and does commercial as well as private murals.  Rook has travelled Africa extensively and has many connections countrywide, he is well known, knowledgeable and respected in the graffiti community. You can see some of his work on instagram: @example_artist");
        guide2.setImageUrl(
                "https://media.example/public/users/avatars/000/000/171/medium/guide_2.jpg");
        guide2.setRouteNumber(10);
        guide2.setRouteNew(5);
        guide2.setFollowing(false);
        guide2.setType(0);
        Guide guide3 = new Guide();
        guide3.setId("3");
        guide3.setName("Art");
        guide3.setBio("Novelist living in Bergen Norway. Author of The Silent Fjord");
        guide3.setImageUrl(
                "https://media.example/public/users/avatars/000/009/743/medium/guide_3.jpg");
        guide3.setRouteNumber(15);
        guide3.setRouteNew(7);
        guide3.setFollowing(true);
        guide3.setType(3);
        Guide guide4 = new Guide();
        guide4.setId("4");
        guide4.setName("Food & Drink");
        guide4.setBio("Lena Orvik is a Singaporean girl and an occasional traveller - she loves exploring less popular cities off the tourist map and hunting for street art. You can find more of her adventures over at traveller.example");
        guide4.setImageUrl(
                "https://media.example/public/users/avatars/000/007/738/medium/guide_4.jpg");
        guide4.setRouteNumber(4);
        guide4.setRouteNew(2);
        guide4.setFollowing(false);
        guide4.setType(7);
        Tour tour1 = new Tour();
        tour1.setId("1");
        tour1.setImageUrl(
                "https://media.example/public/routes/images/000/000/598/app/forest_path_1920.jpg");
        tour1.setTitle("Route Hanoi test 1");
        tour1.setDescription(
                "This route to help test. Developer use it to verify application");
        tour1.setDistance(1000);
        tour1.setDuration(2400);
        tour1.setState(0);
        tour1.setTypeOfVehicle(0);
        tour1.setTypeOfTheme(new int[]{1, 7});

        tour1.setWishListed(false);

        Tour tour2 = new Tour();
        tour2.setId("1");
        tour2.setImageUrl(
                "https://media.example/public/cities/images/000/000/001/app/cape-town-signal-hill.jpg");
        tour2.setTitle("Route Hanoi test 2");
        tour2.setDescription(
                "This route to help test. Developer use it to verify application");
        tour2.setDistance(1000);
        tour2.setDuration(2400);
        tour2.setState(0);
        tour2.setTypeOfVehicle(1);
        tour2.setTypeOfTheme(new int[]{1, 7, 4, 3});

        tour2.setWishListed(true);
        Tour tour3 = new Tour();
        tour3.setId("1");
        tour3.setImageUrl(
                "https://media.example/public/routes/images/000/000/043/app/Khayelitsha_Metrorail_Station1.jpg");
        tour3.setTitle("Route Hanoi test 3");
        tour3.setDescription(
                "This route to help test. Developer use it to verify application");
        tour3.setDistance(1000);
        tour3.setDuration(2400);
        tour3.setState(0);
        tour3.setTypeOfVehicle(2);
        tour3.setTypeOfTheme(new int[]{1, 7, 4});

        tour3.setWishListed(false);
        Tour tour4 = new Tour();
        tour4.setId("1");
        tour4.setImageUrl(
                "https://media.example/public/cities/images/000/000/001/app/cape-town-signal-hill.jpg");
        tour4.setTitle("Route Hanoi test 4");
        tour4.setDescription(
                "This route to help test. Developer use it to verify application");
        tour4.setDistance(1000);
        tour4.setDuration(2400);
        tour4.setState(0);
        tour4.setTypeOfVehicle(3);
        tour4.setTypeOfTheme(new int[]{1});

        tour4.setWishListed(false);

        // All four guides hold the same four Tour instances, so a change made to a tour through
        // one guide shows under every guide.
        guide1.setRoutes(new Tour[]{tour1, tour2, tour3, tour4});
        guide2.setRoutes(new Tour[]{tour1, tour2, tour3, tour4});
        guide3.setRoutes(new Tour[]{tour1, tour2, tour3, tour4});
        guide4.setRoutes(new Tour[]{tour1, tour2, tour3, tour4});

        // Insertion order is display order, because the adapter and onFollowClick both index this
        // list by position.
        guides.add(guide1);
        guides.add(guide2);
        guides.add(guide3);
        guides.add(guide4);

        return guides;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void bindData(Object object) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Greenrobot EventBus throws if the same subscriber is registered twice, so the check
        // keeps a repeated onActivityCreated on this instance from failing.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this screen shows none. The callback only
        // fires because onCreateView calls setHasOptionsMenu(true).
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // parent itself.
        View view = inflater.inflate(R.layout.fragment_guide_list, container, false);
        this.container = (LinearLayout) view.findViewById(R.id.ll_container);
        setMainBarVisible(false);
        setMainDrawerEnabled(true);
        setHasOptionsMenu(true);
        // Must run before the adapter is created, since the adapter is given this exact list and
        // later clicks change it in place.
        guides = createSampleGuides();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_profiles);
        adapter = new ProfileAdapter(getContext(), guides, itemListener);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated. Once unregistered, resize intents no
        // longer reach this fragment after it is destroyed.
        ApiClient.eventBus.unregister(this);
        // displayedUris is static on FadeInImageListener, so clearing it affects every user of
        // that class, not just this screen.
        FadeInImageListener.displayedUris.clear();
        super.onDestroy();
    }

    /**
     * With the default thread mode, the handler runs on the posting thread. Because
     * resizeContainer changes view params, the intent should be posted from the main thread.
     */
    @Subscribe
    public void onReceiveEventBus(Intent intent) {
        String action = intent.getAction();
        // The intent must carry an action, because a null from getAction would throw on this call.
        // Any other action is ignored.
        if (action.equals("me.solledor.android.service.task.action.BROADCAST_RESIZING_HEIGHT")) {
            resizeContainer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
