package me.solledor.android.activity.arcore;

import me.solledor.android.R;

/** AR object screen opened by the indoor player for a location's 3D object (extra "mType"). */
public class PlacesObjectActivity extends ObjectViewerActivity {

    @Override
    protected int titleRes() {
        return R.string.ar_places_object;
    }
}
