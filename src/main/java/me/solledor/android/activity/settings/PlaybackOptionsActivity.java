/*
 * Shows four playback switches (autolock, lost warning, pause chime, background play), each set
 * from AppPrefs and paired with an icon tinted blue when on and grey when off. The stored state is
 * applied before any change listener is attached, so filling in the switches at startup writes no
 * preference and logs no event. Each listener then writes the new value to AppPrefs and retints
 * its icon. Three listeners also log an Amplitude event, while the background-play switch posts a
 * SettingToggleEvent on the shared ApiClient event bus instead. The caller names its source screen
 * through createIntent, and that value sets the events' Screen property.
 */
package me.solledor.android.activity.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.model.event.SettingToggleEvent;

import app.broadcast.ApiClient;

import app.util.AppPrefs;

import org.json.JSONObject;

public class PlaybackOptionsActivity extends AppBaseActivity {

    /**
     * Builds the launch intent with the source screen stored under "loadFrom". The listeners later
     * compare it with "Player", so a caller on the player screen must pass exactly that string to
     * be reported as Player.
     */
    public static Intent createIntent(Context context, String from){
        Intent i = new Intent(context, PlaybackOptionsActivity.class);
        i.putExtra("loadFrom", from);
        return i;
    }

    /**
     * The lint warning about plain Switch widgets is suppressed because the switches below are
     * looked up as android.widget.Switch.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings_playback_options);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is cleared because the visible title is shown in the separate
        // toolbar_title TextView set below.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Declared final so the anonymous listeners can read it when they build the Screen
        // property of their events.
        final  String loadFrom = getIntent().getStringExtra("loadFrom");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow acts like the system back button.
                onBackPressed();
            }
        });

        TextView text_title = findViewById(R.id.toolbar_title);
        text_title.setText(getString(R.string.label_playback_options));

        final Switch switch_autolock = findViewById(R.id.switch_autolock);
        final Switch switch_lostwarning = findViewById(R.id.switch_lostwarning);
        final Switch switch_pausechime = findViewById(R.id.switch_pausechime);
        final Switch switch_backgroundplay = findViewById(R.id.switch_backgroundplay);

        final AppCompatImageView lostwarning_icon = findViewById(R.id.lostwarning_icon);
        final AppCompatImageView autolock_icon = findViewById(R.id.autolock_icon);
        final AppCompatImageView pausechime_icon = findViewById(R.id.pausechime_icon);

        // Each of the four blocks below syncs one switch and its icon with its stored flag:
        // checked with the blue tint when true, unchecked with the grey tint otherwise. SRC_IN
        // replaces the icon's colours but keeps its shape.
        final AppCompatImageView music_background_play = findViewById(R.id.music_background_play);
        if(AppPrefs.isMusicBackground()) {
            switch_backgroundplay.setChecked(true);
            music_background_play.setColorFilter(ContextCompat.getColor(this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);

        }else {
            switch_backgroundplay.setChecked(false);
           music_background_play.setColorFilter(ContextCompat.getColor(this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);

        }

        if(AppPrefs.isAutolock()) {
            switch_autolock.setChecked(true);
            autolock_icon.setColorFilter(ContextCompat.getColor(this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);

        }else {
            switch_autolock.setChecked(false);
            autolock_icon.setColorFilter(ContextCompat.getColor(this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);

        }

        if(AppPrefs.isLostWarningEnabled()) {
            switch_lostwarning.setChecked(true);
            lostwarning_icon.setColorFilter(ContextCompat.getColor(this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);

        }else {
            switch_lostwarning.setChecked(false);
            lostwarning_icon.setColorFilter(ContextCompat.getColor(this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);

        }

        if(AppPrefs.isPauseChime()) {
            switch_pausechime.setChecked(true);
            pausechime_icon.setColorFilter(ContextCompat.getColor(this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);

        }else {
            switch_pausechime.setChecked(false);
            pausechime_icon.setColorFilter(ContextCompat.getColor(this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);

        }

        // Listeners are attached only after the initial setChecked calls. If they were attached
        // first, startup would fire them, rewriting the prefs and logging events the user never
        // triggered.
        switch_autolock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The preference is saved before the event is built, so it is stored even if
                // building the properties fails.
                AppPrefs.setAutolock(isChecked);

                JSONObject properties = new JSONObject();

                // Any exception from put is swallowed, and the event is still logged with whatever
                // properties were added before it.
                try {
                    properties.put("Type", isChecked ? "Turn On" : "Turn Off");
                    // Screen is "Player" only when loadFrom equals "Player" exactly; any other
                    // source is reported as "Settings".
                    properties.put("Screen", loadFrom.equals("Player") ? "Player" :"Settings");
                } catch (Exception e) {
                }

                // For example, switching autolock on after opening from the player logs "Autolock
                // Setting" with Type "Turn On" and Screen "Player".
                Amplitude.getInstance().logEvent("Autolock Setting", properties);


                if(isChecked) {
                    autolock_icon.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);
                }else {
                    autolock_icon.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);
                }

            }
        });

        switch_lostwarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                JSONObject properties = new JSONObject();

                try {
                    properties.put("Type", isChecked ? "Turn On" : "Turn Off");
                    // This switch always reports Screen as "Settings", whatever loadFrom holds.
                    properties.put("Screen", "Settings");
                } catch (Exception e) {
                }

                Amplitude.getInstance().logEvent("Lost Warning Settings", properties);
                // Here the event is logged first and the preference written afterwards, both in
                // the same callback.
                AppPrefs.setLostWarning(isChecked);

                if(isChecked) {
                    lostwarning_icon.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);
                }else {
                    lostwarning_icon.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);
                }

            }
        });

        switch_pausechime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPauseChime(isChecked);


                JSONObject properties = new JSONObject();

                try {
                    properties.put("Type", isChecked ? "Turn On" : "Turn Off");
                    // For example, switching the chime off when opened from Settings logs "Pause
                    // Notification" with Type "Turn Off" and Screen "Settings".
                    properties.put("Screen", loadFrom.equals("Player") ? "Player" :"Settings");
                } catch (Exception e) {
                }

                Amplitude.getInstance().logEvent("Pause Notification", properties);


                if(isChecked) {
                    pausechime_icon.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);
                }else {
                    pausechime_icon.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);
                }

            }
        });

        switch_backgroundplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  // This switch logs no Amplitude event; its change goes to the pref and to the
                  // event bus.
                  AppPrefs.setMusicBackground(isChecked);

                SettingToggleEvent setting = new SettingToggleEvent();
                setting.setEnable(isChecked);
                // The returned instance is discarded; after this call only the static eventBus
                // field is used.
                ApiClient.getInstance(PlaybackOptionsActivity.this);
                // Subscribers on this bus receive the new enabled flag in the event.
                ApiClient.eventBus.post(setting);

                if(isChecked) {
                    music_background_play.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this, R.color.blue_edittext_background_line), PorterDuff.Mode.SRC_IN);
                }else {
                    music_background_play.setColorFilter(ContextCompat.getColor(PlaybackOptionsActivity.this,R.color.grey_divider), PorterDuff.Mode.SRC_IN);
                }

            }
        });

    }

    /**
     * The base activity's setup hook needs no action on this screen.
     */
    @Override
    public void onSetupComplete() {

    }
}
