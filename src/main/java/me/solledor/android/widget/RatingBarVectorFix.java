/*
 * Replaces the vector layers of the rating bar's layered progress drawable with bitmap copies that
 * repeat horizontally, so one star image repeats across the bar.
 */
package me.solledor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * A rating bar that accepts vector star drawables: a progress drawable made of vectors is turned
 * into tiled bitmaps, which the rating bar needs to repeat one star per step.
 */
public class RatingBarVectorFix extends AppCompatRatingBar {

    public RatingBarVectorFix(Context context) {
        this(context, null);
    }

    public RatingBarVectorFix(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.ratingBarStyle);
    }

    public RatingBarVectorFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only a LayerDrawable is rewritten; any other progress drawable is left as it is.
        Drawable progress = getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) progress;
            boolean changed = false;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                Drawable layer = layers.getDrawable(i);
                if (layer instanceof VectorDrawable) {
                    Drawable tiled = tile(layer);
                    // Layer 0 stays a full tile as the empty-star background. Later layers are
                    // wrapped in a ClipDrawable clipped from the start edge, so the drawable's
                    // level decides how much of the filled stars shows.
                    layers.setDrawableByLayerId(layers.getId(i), i == 0 ? tiled
                            : new ClipDrawable(tiled, Gravity.START, ClipDrawable.HORIZONTAL));
                    changed = true;
                }
            }
            // The drawable is set again only when a layer changed, so the bar picks up the new
            // layers.
            if (changed) {
                setProgressDrawable(layers);
            }
        }
    }

    private Drawable tile(Drawable vector) {
        // An intrinsic size of zero or -1 (no size) becomes 1 px, because Bitmap.createBitmap
        // needs positive dimensions.
        int w = Math.max(1, vector.getIntrinsicWidth());
        int h = Math.max(1, vector.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vector.setBounds(0, 0, w, h);
        vector.draw(canvas);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Only X repeats, so the stars form one row at the bitmap's own height.
        drawable.setTileModeX(android.graphics.Shader.TileMode.REPEAT);
        return drawable;
    }
}
