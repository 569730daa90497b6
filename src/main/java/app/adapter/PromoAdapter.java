/*
 * Renders a list of promo cards, choosing one of four layouts from each card's adType: social
 * links, competition social links, a username entry and an audio trailer. The trailer and username
 * holders store their views in adapter fields rather than in themselves, so bind code and player
 * callbacks act on the views of the most recently created holder of each kind. The trailer plays a
 * bundled audio asset through a static MediaPlayer, and while it plays a Handler reposts a
 * runnable every 500 ms to move the seek bar and show the remaining time. Social taps and username
 * submissions go to OnPromoActionListener, while slider taps go straight to the hosting activity
 * through the static context.
 */
package app.adapter;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.model.AdvertCard;
import app.util.Analytics;
import app.util.SolleDorUtils;
import validation.EmailValidator;

public class PromoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AdvertCard> items;
    private OnPromoActionListener listener;
    /**
     * Stays null until createPlayer runs from a trailer holder's constructor or bind, so
     * startProgressUpdates needs a trailer row to have been created first.
     */
    private Handler handler = null;
    /**
     * Static, so every instance sees the context from the latest constructor call. It is cast to
     * MainActivity for the session, assets and tab switching, so it must be that activity.
     */
    private static Context context;
    /**
     * Slider, playback and time views are assigned by the latest TrailerViewHolder constructor and
     * read by bind, the tick runnable and the player callbacks.
     */
    private View sliderView;

    /**
     * This is static, so a newer adapter, holder or bind replaces it. A bind releases the previous
     * player first; a new holder does not.
     */
    private static MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private View playButton;
    private AppCompatImageView playIcon;
    private AppCompatTextView timeText;
    /**
     * Input and icons are assigned by the latest UsernameViewHolder constructor.
     */
    private EditText usernameInput;
    private AppCompatImageView editIcon, saveIcon;

    /**
     * Empty means no username has been set through setUsername; bind then falls back to the
     * session's current username.
     */
    private String selectedUsername = "";

    public PromoAdapter(Context context, List<AdvertCard> items, OnPromoActionListener onPromoActionListener) {
        PromoAdapter.context = context;
        this.items = items;
        this.listener = onPromoActionListener;
    }

    public void release() {

    }

    /**
     * Reposts itself every 500 ms and stops when the static player is null or when
     * stopProgressUpdates removes the pending post.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * The first tick comes after 500 ms, not immediately.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 500);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Shows remaining rather than elapsed time: with a duration of 90000 ms at position 30000 the
     * text is the formatting of 60000 ms. The seek bar's max is set to the duration in onPrepared,
     * so progress is in milliseconds too.
     */
    private void updateProgress(int currentPosition, int duration) {
        timeText.setText(SolleDorUtils.formatDurationMs((duration - currentPosition), false));
        seekBar.setProgress(currentPosition);
    }

    public interface OnPromoActionListener {
        void onUsernameSubmit(String username);

        void onSocialLinkClick(String url);
    }

    /**
     * Rebinds every row so the username row shows the new value and the matching icon.
     */
    public void setUsername(String username) {
        this.selectedUsername = username;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Unknown adType values fall back to 0, the social links layout; a null adType throws, as
        // a String switch does on null.
        AdvertCard item = items.get(position);
        switch (item.adType) {
            case "newLetter":
                return 2;
            case "competition":
                return 1;
            case "publisher":
                return 3;
            default:
                return 0;

        }
    }

    @Override
    public int getItemCount() {
        // Same result as size(): an empty list yields 0.
        if (items.isEmpty()) return 0;
        return items.size();
    }

    /**
     * The save icon shows only when a selection exists and equals the given text; e.g. a stored
     * selection and identical text show save, while different text or an empty selection shows
     * edit.
     */
    private void updateSelectedState(String username) {
        if (selectedUsername.isEmpty() || !username.equals(selectedUsername)) {
            editIcon.setVisibility(View.VISIBLE);
            saveIcon.setVisibility(View.GONE);
        } else {
            editIcon.setVisibility(View.GONE);
            saveIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each trailer bind releases the current player, then builds a new player and handler,
        // replacing those from the holder constructor. It then re-attaches listeners to the
        // adapter's current view fields.
        if (holder instanceof TrailerViewHolder) {
            // Ticks are stopped before release so the runnable doesn't query the player being
            // released, and the play icon is reset because the replacement player starts paused.
            if (mediaPlayer != null) {
                stopProgressUpdates();
                mediaPlayer.release();
                SolleDorUtils.setImageResourceSafe(playIcon, 2131231275);
            }
            // createPlayer also replaces the handler, which is why stopProgressUpdates has to run
            // above: afterwards removeCallbacks would target the new handler and miss a tick
            // queued on the old one.
            mediaPlayer = createPlayer();
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the tick loop's setProgress calls arrive with fromUser
                    // false, so they don't feed back into seekTo.
                    if (fromUser && mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exceptions from the player are printed and swallowed; a throw from pause or
                    // start skips the icon change that follows it.
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            stopProgressUpdates();
                            // show the play icon
                            SolleDorUtils.setImageResourceSafe(playIcon, 2131231275);
                        } else {
                            // Logged on every start, including a resume after pause.
                            Amplitude.getInstance().logEvent("Play Trailer");
                            mediaPlayer.start();
                            startProgressUpdates();
                            // show the pause icon
                            SolleDorUtils.setImageResourceSafe(playIcon, 2131231258);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            sliderView.setOnClickListener(PromoAdapter::onSliderClicked);
        }
        if (holder instanceof UsernameViewHolder) {
            // Shows the chosen username if one was set, otherwise the session's current one read
            // through MainActivity.
            if (!selectedUsername.isEmpty()) {
                usernameInput.setText(selectedUsername);
            }else{
                usernameInput.setText(((MainActivity) context).session.getCurrentUsername());
            }
            // Icon state is computed from the text as set, before any watcher is attached.
            updateSelectedState(usernameInput.getText().toString());
            usernameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Icons change only while the text is a valid email, so an invalid address
                    // leaves the previous icon state in place.
                    if (EmailValidator.isValidEmail(charSequence.toString())) {
                        updateSelectedState(charSequence.toString().trim());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            ((UsernameViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Submits only a valid email that isn't the guest address; otherwise the tap
                    // does nothing.
                    if (EmailValidator.isValidEmail(usernameInput.getText().toString()) && !usernameInput.getText().toString().equals("android-guest@app.example")) {
                        listener.onUsernameSubmit(usernameInput.getText().toString());
                    }
                }
            });
        }
    }

    /**
     * Logs the learn-more event before switching the activity to its create tab.
     */
    private static void onSliderClicked(View view) {
        Analytics.INSTANCE.trackLearnMore("Social Slider");
        openMainSlider();
    }

    /**
     * Static and callable without an adapter, but it depends on the static context set by a
     * constructor and on that context being MainActivity.
     */
    public static void openMainSlider() {
        ((MainActivity) context).openCreateTab();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Set up the ViewHolder.
        switch (viewType) {
            // Cases match the values from getItemViewType; any other view type returns null.
            case 0:
                View socialView = LayoutInflater.from(parent.getContext())
                        .inflate(2131558532, parent, false);
                return new SocialLinksViewHolder(socialView, listener);
            case 1:

                View compeititionView = LayoutInflater.from(parent.getContext())
                        .inflate(2131558533, parent, false);
                return new CompetitionSocialViewHolder(compeititionView, listener);
            case 2:
                View usernameView = LayoutInflater.from(parent.getContext())
                        .inflate(2131558531, parent, false);
                return new UsernameViewHolder(usernameView, listener);
            case 3:
                View trailerView = LayoutInflater.from(parent.getContext())
                        .inflate(2131558530, parent, false);
                return new TrailerViewHolder(trailerView, listener);
        }
        return null;
    }

    /**
     * Creates a fresh handler and player, attaches the completion and prepared listeners, then
     * loads and prepares the bundled asset synchronously. If any step in the try block throws, the
     * exception is printed and the player is still returned, unprepared.
     */
    private MediaPlayer createPlayer() {
        handler = new Handler();
        MediaPlayer mediaPlayer = new MediaPlayer();
        // below line is use to set the audio
        // stream type for our media player.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

// Reset the image resource when finished.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                SolleDorUtils.setImageResourceSafe(playIcon, 2131231275);
                // Rewinds so the next tap on play starts from the beginning.
                mediaPlayer.seekTo(0);
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Sets the seek bar's range to the duration in milliseconds, matching the
                // positions the tick loop passes to setProgress.
                seekBar.setMax(mediaPlayer.getDuration());
                timeText.setText(SolleDorUtils.formatDurationMs((mediaPlayer.getDuration()), false));
            }
        });

        // try and catch block to set our data source to our media player.
        try {
            // Look for the file in the "assets/audio" folder
            AssetFileDescriptor afd = ((MainActivity) context).getAssets().openFd("audio/Publishers-Intro.mp3");
            // below line is use to set the asset
            // as the data source of our media player.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns, because the player no
            // longer needs it afterwards.
            afd.close();
            // below line is use to prepare
            // our media player.
            mediaPlayer.prepare();
        } catch (Exception e) {
            // this block of code is printing any exception.
            e.printStackTrace();
        }

        return mediaPlayer;
    }

    /**
     * Each of the four social icons sends a fixed profile address to the listener; taps on other
     * ids are ignored. Its wiring and addresses match SocialLinksViewHolder; only the inflated
     * layout differs.
     */
    public static class CompetitionSocialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnPromoActionListener listener;

        public CompetitionSocialViewHolder(View view, OnPromoActionListener listener) {
            super(view);
            this.listener = listener;
            LinearLayoutCompat container = (LinearLayoutCompat) view.findViewById(R.id.container);

            AppCompatImageView instagram = (AppCompatImageView) view.findViewById(R.id.instagram);
            AppCompatImageView facebook = (AppCompatImageView) view.findViewById(R.id.facebook);
            AppCompatImageView tiktok = (AppCompatImageView) view.findViewById(R.id.tiktok);
            AppCompatImageView youtube = (AppCompatImageView) view.findViewById(R.id.youtube);
            // Set onClick listeners for each image view
            instagram.setOnClickListener(this);
            facebook.setOnClickListener(this);
            tiktok.setOnClickListener(this);
            youtube.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.instagram:
                    listener.onSocialLinkClick("https://www.instagram.com/sampletours/");
                    break;
                case R.id.facebook:
                    listener.onSocialLinkClick("https://www.facebook.com/sampletours");
                    break;
                case R.id.tiktok:
                    listener.onSocialLinkClick("https://www.tiktok.com/@sampletours");
                    break;
                case R.id.youtube:
                    listener.onSocialLinkClick("https://www.youtube.com/@SampleTours");
                    break;
            }
        }
    }

    /**
     * Social icons forward fixed profile addresses to the listener, one per icon.
     */
    public static class SocialLinksViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnPromoActionListener listener;

        public SocialLinksViewHolder(View view, OnPromoActionListener onPromoActionListener) {
            super(view);
            this.listener = onPromoActionListener;
            LinearLayoutCompat container = (LinearLayoutCompat) view.findViewById(R.id.container);

            AppCompatImageView instagram = (AppCompatImageView) view.findViewById(R.id.instagram);
            AppCompatImageView facebook = (AppCompatImageView) view.findViewById(R.id.facebook);
            AppCompatImageView tiktok = (AppCompatImageView) view.findViewById(R.id.tiktok);
            AppCompatImageView youtube = (AppCompatImageView) view.findViewById(R.id.youtube);
            // Set onClick listeners for each image view
            instagram.setOnClickListener(this);
            facebook.setOnClickListener(this);
            tiktok.setOnClickListener(this);
            youtube.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.instagram:
                    listener.onSocialLinkClick("https://www.instagram.com/sampletours/");
                    break;
                case R.id.facebook:
                    listener.onSocialLinkClick("https://www.facebook.com/sampletours");
                    break;
                case R.id.tiktok:
                    listener.onSocialLinkClick("https://www.tiktok.com/@sampletours");
                    break;
                case R.id.youtube:
                    listener.onSocialLinkClick("https://www.youtube.com/@SampleTours");
                    break;
            }

        }
    }

    /**
     * Non-static so its constructor can store views in the adapter's fields; only container stays
     * on the holder, and bind reaches it through the cast holder.
     */
    public class UsernameViewHolder extends RecyclerView.ViewHolder {

        LinearLayoutCompat container;

        public UsernameViewHolder(View view, OnPromoActionListener onPromoActionListener) {
            super(view);

            usernameInput = (EditText) view.findViewById(R.id.edt_username);
            container = (LinearLayoutCompat) view.findViewById(2131362682);
            editIcon = (AppCompatImageView) view.findViewById(R.id.edit);
            saveIcon = (AppCompatImageView) view.findViewById(R.id.save);
        }
    }

    /**
     * Non-static so it can set the adapter's static player and view fields. Its constructor
     * creates a player first and then stores its views in the adapter fields that bind and the
     * player callbacks read.
     */
    public class TrailerViewHolder extends RecyclerView.ViewHolder {
        private final Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                    handler.postDelayed(this, 500);
                }
            }
        };

        public TrailerViewHolder(View view, OnPromoActionListener onPromoActionListener) {
            super(view);
            LinearLayoutCompat container = (LinearLayoutCompat) view.findViewById(R.id.container);
            mediaPlayer = createPlayer();
            sliderView = view.findViewById(R.id.slider_holder);
            playButton = view.findViewById(R.id.loadable_root);
            playIcon = (AppCompatImageView) view.findViewById(R.id.play_button);
            seekBar = (SeekBar) view.findViewById(R.id.seekbar);
            timeText = (AppCompatTextView) view.findViewById(R.id.timer_text);

        }

        /**
         * Repeats the adapter's player setup and likewise replaces the shared handler; it reads
         * the static context through the outer class.
         */
        private MediaPlayer createPlayer() {
            handler = new Handler();
            MediaPlayer mediaPlayer = new MediaPlayer();
            // below line is use to set the audio
            // stream type for our media player.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

// Reset the image resource when finished.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    SolleDorUtils.setImageResourceSafe(playIcon, 2131231275);
                    mediaPlayer.seekTo(0);
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    seekBar.setMax(mediaPlayer.getDuration());
                    timeText.setText(SolleDorUtils.formatDurationMs((mediaPlayer.getDuration()), false));
                }
            });

            // try and catch block to set our data source to our media player.
            try {
                // Look for the file in the "assets/audio" folder
                AssetFileDescriptor afd = ((MainActivity) PromoAdapter.context).getAssets().openFd("audio/Publishers-Intro.mp3");
                // below line is use to set the asset
                // as the data source of our media player.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // below line is use to prepare
                // our media player.
                mediaPlayer.prepare();
            } catch (Exception e) {
                // this block of code is printing any exception.
                e.printStackTrace();
            }

            return mediaPlayer;
        }

        /**
         * Same remaining-time display as the adapter's updateProgress, used by this holder's own
         * runnable.
         */
        private void updateProgress(int currentPosition, int duration) {
            timeText.setText(SolleDorUtils.formatDurationMs((duration - currentPosition), false));
            seekBar.setProgress(currentPosition);
        }
    }

    /**
     * Replaces the list reference without copying and rebinds every row.
     */
    public void setItems(List<AdvertCard> cards) {
        items = cards;
        notifyDataSetChanged();
    }
}
