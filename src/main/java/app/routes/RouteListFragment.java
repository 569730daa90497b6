/*
 * Shows a vertical list of author profiles and lets the user open an author's details or toggle
 * following them. The profiles are built in code when the view is created, and one list is shared
 * by the adapter and the click listener, so a toggle made by the listener is seen by the adapter
 * on redraw. While the fragment is alive it listens on the app's EventBus for a resizing Intent
 * and then recomputes the container's size from the display size.
 */
package app.routes;

import app.adapter.GuideAdapter;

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

import app.broadcast.ApiClient;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Tour;
import me.solledor.android.model.UserProfile2;

import app.util.AppPrefs;
import app.util.FadeInImageListener;
import app.util.SolleDorUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * Screen fragment whose data comes from createSampleAuthors rather than loadData or bindData.
 */
public class RouteListFragment extends BaseFragment {

  RecyclerView recyclerView;
  LinearLayout container;
  /**
   * The same list object is handed to the adapter, so row positions in the adapter are indexes
   * into this list.
   */
  List<UserProfile2> authors;
  GuideAdapter adapter;

  @Override public void loadData() {

  }

  @Override public void bindData(Object object) {

  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment machinery adds the returned view to the parent
    // itself.
    View rootView = inflater.inflate(R.layout.fragment_guide_list, container, false);
    // The field shares its name with the parameter, so "this." is needed to store the view in the
    // field rather than overwrite the parameter.
    this.container = (LinearLayout) rootView.findViewById(R.id.container);
    //set Visibility MainBar
    setMainBarVisible(false);
    setMainDrawerEnabled(true);
    // Without this, onCreateOptionsMenu below is never called and the menu items from the host
    // would stay visible.
    setHasOptionsMenu(true);
    // Must run before the adapter is built, since the adapter receives this list.
    authors = createSampleAuthors();
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    // itemListener is a field initializer, so it is already set by the time onCreateView runs.
    adapter = new GuideAdapter(getContext(), authors, itemListener);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
    ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setAdapter(adapter);
    return rootView;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Paired with the unregister in onDestroy; registering the same subscriber again before that
    // would make EventBus throw, so a view recreated from the back stack does not register again.
    if (!ApiClient.eventBus.isRegistered(this)) {
      ApiClient.eventBus.register(this);
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Empties the options menu so this screen shows no items.
    menu.clear();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onDestroy() {
    ApiClient.eventBus.unregister(this);
    // The collection is static, so clearing it here resets state kept by FadeInImageListener
    // beyond this fragment's lifetime.
    FadeInImageListener.displayedUris.clear();
    super.onDestroy();

  }

  /**
   * EventBus delivers every posted Intent here; only the resizing action triggers work and any
   * other action is ignored.
   */
  @Subscribe public void onReceiveEventBus(Intent intent) {
    if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_RESIZING_HEIGHT")) {
      resizeContainer();
    }
  }

  private void resizeContainer() {
    // The container takes the full display width.
    int width = SolleDorUtils.getDisplaySize(getActivity()).x;
    // Example: display height 1920px, overlay height 300px, density 3 so 80dp is 240px, giving
    // 1920 - 300 - 240 = 1380px.
    int height = SolleDorUtils.getDisplaySize(getActivity()).y
        - AppPrefs.getOverlayViewHeight()
        - SolleDorUtils.dipToPxInt(getContext(), 80);

    // RelativeLayout.LayoutParams is used because the container's parent is expected to be a
    // RelativeLayout.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
    // Zeroing the margins drops any margins the layout file had set on the container.
    lp.setMargins(0, 0, 0, 0);
    container.setLayoutParams(lp);
  }

  GuideAdapter.GuideViewHolder.GuideClickListener itemListener =
      new GuideAdapter.GuideViewHolder.GuideClickListener() {
    @Override public void onCardClick(View view, int position) {
      // Opens a new AuthorDetailFragment through the base class on every click.
      AuthorDetailFragment authorDetailFragment = new AuthorDetailFragment();
      showMainFragment(authorDetailFragment);
    }

    @Override public void onFollowClick(View view, int position) {
      // position indexes the shared authors list, which is in the same order as the adapter's
      // rows.
      UserProfile2 author = authors.get(position);
      if (author == null) return;
      // Flips the flag on the shared object in place; notifyDataSetChanged then redraws every row
      // so the follow button shows the new state.
      author.setFollowing(!author.isFollowing());
      adapter.notifyDataSetChanged();
    }
  };

  /**
   * Builds four profiles and four tours, assigns the list to the field as well as returning it,
   * and onCreateView stores that same list again.
   */
  private List<UserProfile2> createSampleAuthors() {
    this.authors = new ArrayList<>();
    UserProfile2 profile1 = new UserProfile2();
    profile1.setId("5040");
    profile1.setName("Helen");
    profile1.setLastName("Morrow");
    profile1.setBio(
        "Helen Morrow is a writer and burrito enthusiast, splitting her time between London and Toronto."
            + " Her favourite activities include travel Scrabble and Googling obvious things."
            + " She aspires to eat brunch with Beyoncé by 2024.");
    profile1.setAvatarUrl(
        "https://cdn.example/public/users/avatars/000/005/040/medium/avatar_a.jpg");
    profile1.setRouteNumber(20);
    profile1.setRouteNew(3);
    profile1.setFollowing(false);

    UserProfile2 profile2 = new UserProfile2();
    profile2.setId("171");
    profile2.setName("Zed");
    profile2.setLastName("");
    profile2.setBio(
        "Zed is an independent Graffiti artist who has lived and painted in Johannesburg his whole "
            + "life. He does graffiti tours with the company Street Stories in the inner city. "
            + "He works in a variety of mediums and does commercial as well as private murals. "
            + " Zed has travelled Africa extensively and has many connections countrywide, he is "
            + "well known, knowledgeable and respected in the graffiti community. You can see some"
            + " of his work on instagram: @zed_murals");
    profile2.setAvatarUrl(
        "https://cdn.example/public/users/avatars/000/000/171/medium/P9130381.JPG");
    profile2.setRouteNumber(10);
    profile2.setRouteNew(5);
    profile2.setFollowing(false);

    UserProfile2 profile3 = new UserProfile2();
    profile3.setId("9743");
    profile3.setName("Lars");
    profile3.setLastName("Holm");
    profile3.setBio("Novelist living in Bergen Norway. Author of The Northern Lantern");
    profile3.setAvatarUrl(
        "https://cdn.example/public/users/avatars/000/009/743/medium/avatar_b.jpg");
    profile3.setRouteNumber(15);
    profile3.setRouteNew(7);
    profile3.setFollowing(true);

    UserProfile2 profile4 = new UserProfile2();
    profile4.setId("7738");
    profile4.setName("Mei");
    profile4.setLastName("Tan");
    profile4.setBio(
        "Mei Tan is a Singaporean girl and an occasional traveller - she loves exploring less popular cities off "
            + "the tourist map and hunting for street art. You can find more of her adventures over at traveller.example");
    profile4.setAvatarUrl(
        "https://cdn.example/public/users/avatars/000/007/738/medium/avatar_c.jpg");
    profile4.setRouteNumber(4);
    profile4.setRouteNew(2);
    profile4.setFollowing(false);

    // Tours differ only in image, title, vehicle type and theme list; the other values are the
    // same across the four.
    Tour tour1 = new Tour();
    tour1.setId("1");
    tour1.setImageUrl(
        "https://cdn.example/public/routes/images/000/000/598/app/forest_path_1920.jpg");
    tour1.setTitle("Route Hanoi test 1");
    tour1.setDescription("This route to help test. Developer use it to verify application");
    tour1.setDistance(1000);
    tour1.setDuration(2400);
    tour1.setState(0);
    tour1.setTypeOfVehicle(0);
    // Theme ids are passed as an int array, and its length differs per tour, from one to four
    // entries.
    tour1.setTypeOfTheme(new int[] { 1, 7 });
    tour1.setWishListed(false);

    Tour tour2 = new Tour();
    tour2.setId("1");
    tour2.setImageUrl(
        "https://cdn.example/public/cities/images/000/000/001/app/cape-town-signal-hill.jpg");
    tour2.setTitle("Route Hanoi test 2");
    tour2.setDescription("This route to help test. Developer use it to verify application");
    tour2.setDistance(1000);
    tour2.setDuration(2400);
    tour2.setState(0);
    tour2.setTypeOfVehicle(1);
    tour2.setTypeOfTheme(new int[] { 1, 7, 4, 3 });
    tour2.setWishListed(context, true, tour2);

    Tour tour3 = new Tour();
    tour3.setId("1");
    tour3.setImageUrl(
        "https://cdn.example/public/routes/images/000/000/043/app/Khayelitsha_Metrorail_Station1.jpg");
    tour3.setTitle("Route Hanoi test 3");
    tour3.setDescription("This route to help test. Developer use it to verify application");
    tour3.setDistance(1000);
    tour3.setDuration(2400);
    tour3.setState(0);
    tour3.setTypeOfVehicle(2);
    tour3.setTypeOfTheme(new int[] { 1, 7, 4 });
    tour3.setWishListed(false);

    Tour tour4 = new Tour();
    tour4.setId("1");
    tour4.setImageUrl(
        "https://cdn.example/public/cities/images/000/000/001/app/cape-town-signal-hill.jpg");
    tour4.setTitle("Route Hanoi test 4");
    tour4.setDescription("This route to help test. Developer use it to verify application");
    tour4.setDistance(1000);
    tour4.setDuration(2400);
    tour4.setState(0);
    tour4.setTypeOfVehicle(3);
    tour4.setTypeOfTheme(new int[] { 1 });
    tour4.setWishListed(false);

    // Each profile gets its own array, but all arrays hold the same four Tour objects, so a change
    // to one tour shows under every author.
    profile1.setRoutes(new Tour[] { tour1, tour2, tour3, tour4 });
    profile2.setRoutes(new Tour[] { tour1, tour2, tour3, tour4 });
    profile3.setRoutes(new Tour[] { tour1, tour2, tour3, tour4 });
    profile4.setRoutes(new Tour[] { tour1, tour2, tour3, tour4 });

    // The order of these adds fixes the row order, so position 0 is profile1 and position 3 is
    // profile4.
    authors.add(profile1);
    authors.add(profile2);
    authors.add(profile3);
    authors.add(profile4);
    return authors;
  }
}
