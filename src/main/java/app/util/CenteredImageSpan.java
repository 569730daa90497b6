package app.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

/**
 * Image span that centres its drawable on the text's vertical midpoint instead of sitting on the
 * baseline.
 */
public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public void draw(@NonNull final Canvas canvas, final CharSequence text, final int start, final int end,
                     final float x, int top, final int y, final int bottom, @NonNull final Paint paint) {
        Drawable b = getDrawable();
        canvas.save();

        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Baseline plus descent minus half the font height gives the text midpoint; subtracting
        // half the drawable height gives its top. With y=100, ascent -40, descent 10: midpoint 85,
        // so a 20px drawable starts at 75.
        int transY = y + fontMetricsInt.descent - (fontMetricsInt.descent - fontMetricsInt.ascent) / 2 - (b.getBounds().bottom - b.getBounds().top) / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            int centerY = fmPaint.ascent + fontHeight / 2;

            // Line metrics are widened around the same midpoint so a tall drawable fits the line.
            fm.top = fm.ascent = centerY - drHeight / 2;
            fm.descent = fm.bottom = centerY + drHeight / 2;
        }

        // Width is the right edge of the bounds, so the bounds are expected to start at x=0.
        return rect.right;
    }
}
