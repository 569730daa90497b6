/*
 * Without a "link" extra, only the close button works and the video view stays empty. Otherwise
 * the path is parsed as a URI, given playback controls and started.
 */
package me.solledor.android.activity.arcore;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;

/** Plays a location's downloaded 360 video, whose path the indoor player hands over as "link". */
public class VRVideoPlayingActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_video);
        findViewById(R.id.vr_close).setOnClickListener(v -> finish());
        String link = getIntent().getStringExtra("link");
        if (link == null) {
            return;
        }
        VideoView videoView = findViewById(R.id.vr_video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(link));
        // Playback starts only once the video is prepared, since setVideoURI loads it
        // asynchronously.
        videoView.setOnPreparedListener(player -> videoView.start());
    }
}
