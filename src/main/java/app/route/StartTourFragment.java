/*
 * Shows the current route's playlist songs, with an open button only when the route has a playlist
 * link. Pressing the button starts the music service's token sign-in, whose reply reaches
 * onSpotifyAuthorized through the host activity. On a token, the route is read from the session
 * again and its link is opened in any app that handles it. loadData rereads the session's route on
 * each call, and bindData writes the error text of replies into the status line.
 */
package app.route;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import app.handler.StartTourMessageHandler;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.Tour;

import timber.log.Timber;

/**
 * First page of the start-tour panel: the tour's playlist. Opening it asks the music service's
 * sign-in first (request code 16, answered through StartTourActivity.onActivityResult), then
 * opens the playlist link.
 */
public class StartTourFragment extends BaseFragment {

    private static final String TAG = "SolleDor." + StartTourFragment.class.getSimpleName();
    /** Matched by StartTourActivity.onActivityResult. */
    public static final int REQUEST_SPOTIFY_AUTH = 16;

    private TextView songsText;
    private TextView statusText;
    private View openButton;

    public static StartTourFragment newInstance() {
        return new StartTourFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new StartTourMessageHandler(this, getSession());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_tour_music, container, false);
        songsText = view.findViewById(R.id.playlist_songs_text);
        statusText = view.findViewById(R.id.spotify_status_text);
        openButton = view.findViewById(R.id.open_playlist_button);
        openButton.setOnClickListener(v -> requestAuthorization());
        // This call fills the views just found; loadData returns early while songsText is still
        // null.
        loadData();
        return view;
    }

    @Override
    public void loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:");
        // A call before onCreateView, while the views are not yet found, does nothing.
        if (songsText == null) {
            return;
        }
        Tour tour = getSession().getCurrentRoute();
        // With no current route, the songs text is cleared and the button hidden; a route with an
        // empty link also hides the button.
        boolean hasPlaylist = tour != null && !TextUtils.isEmpty(tour.getPlaylistUrl());
        songsText.setText(tour != null ? tour.getPlaylistSongs() : null);
        openButton.setVisibility(hasPlaylist ? View.VISIBLE : View.GONE);
    }

    /** Error replies of the tour requests are shown under the playlist. */
    @Override
    public void bindData(Object data) {
        // Other data types, and data that arrives before the view exists, are ignored.
        if (data instanceof BaseResponse && statusText != null) {
            statusText.setText(((BaseResponse) data).getErrorMessage());
        }
    }

    private void requestAuthorization() {
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                getString(R.string.spotify_client_id), AuthorizationResponse.Type.TOKEN,
                getString(R.string.spotify_redirect_uri)).build();
        // The sign-in is started from the host activity, not the fragment, so its result goes to
        // the activity under REQUEST_SPOTIFY_AUTH; requireActivity throws when the fragment is
        // detached.
        AuthorizationClient.openLoginActivity(requireActivity(), REQUEST_SPOTIFY_AUTH, request);
    }

    /** With a token the playlist opens; an error is shown; a cancelled sign-in does nothing. */
    public void onSpotifyAuthorized(AuthorizationResponse response) {
        // A reply that arrives after the view is gone (statusText null) is dropped.
        if (response == null || statusText == null) {
            return;
        }
        switch (response.getType()) {
            case TOKEN:
                // Clears any earlier sign-in error before the playlist opens.
                statusText.setText(null);
                openPlaylist();
                break;
            case ERROR:
                statusText.setText(getString(R.string.spotify_sign_in_failed, response.getError()));
                break;
            default:
                break;
        }
    }

    private void openPlaylist() {
        // The route is read from the session when the reply comes in, not kept from loadData; no
        // route or an empty link opens nothing.
        Tour tour = getSession().getCurrentRoute();
        if (tour == null || TextUtils.isEmpty(tour.getPlaylistUrl())) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tour.getPlaylistUrl())));
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the link, the music service's download page opens
            // instead.
            AuthorizationClient.openDownloadSpotifyActivity(requireActivity());
        }
    }
}
