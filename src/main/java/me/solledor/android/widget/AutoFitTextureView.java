/*
 * Measures itself to the largest size of a set aspect ratio that fits the space its parent offers,
 * or to the full offered space while no ratio is set.
 */
package me.solledor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView  extends TextureView {
    private  int  ratioWidth  = 0;
    private  int ratioHeight =0;
    public AutoFitTextureView(
            Context context,
            AttributeSet attrs
            )
    {     this(context,attrs,0); }

    /**
     * Zero in either value returns to filling the offered space; requestLayout makes onMeasure
     * apply the new ratio.
     */
    public void setAspectRatio(
            int  width,
            int  height
    ) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        this.ratioWidth = width;
        this.ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec,
            int  heightMeasureSpec
    ) {
        super.onMeasure( widthMeasureSpec,heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == this.ratioWidth || 0 == this.ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: 1080x1920 offered with ratio 3:4 gives 1920*3/4 = 1440, more than 1080, so
            // the size is 1080 x 1080*4/3 = 1440. Integer division truncates.
            if (width < height * this.ratioWidth / this.ratioHeight) {
                setMeasuredDimension(width, width * this.ratioHeight / this.ratioWidth);
            } else {
                setMeasuredDimension(height * this.ratioWidth / this.ratioHeight, height);
            }
        }


    }

    public AutoFitTextureView(
            Context context,
            AttributeSet attrs,
            int defStyle
    ) {
        super(context, attrs, defStyle);
    }
}
