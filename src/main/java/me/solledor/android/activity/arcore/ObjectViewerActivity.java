package me.solledor.android.activity.arcore;

import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;

/**
 * Shared body of the AR object screens: the player hands them the downloaded 3D object's path
 * (extra "mType"), which they show with the kind of AR experience and whether the file is there.
 */
abstract class ObjectViewerActivity extends AppBaseActivity {

    /** The string naming this screen's AR experience. */
    protected abstract int titleRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_object);
        String path = getIntent().getStringExtra("mType");
        ((TextView) findViewById(R.id.ar_object_title)).setText(titleRes());
        ((TextView) findViewById(R.id.ar_object_file)).setText(path == null ? null : new File(path).getName());
        boolean present = path != null && new File(path).isFile();
        ((TextView) findViewById(R.id.ar_object_status)).setText(present ? R.string.ar_object_ready : R.string.ar_object_missing);
        findViewById(R.id.ar_object_close).setOnClickListener(v -> finish());
    }
}
