package me.solledor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The onboarding pager: while a page slides, its content moves at half the speed of the page, so
 * the background seems to lag behind.
 */
public class ParallaxViewPager extends ViewPager {

    public ParallaxViewPager(Context context) {
        this(context, null);
    }

    public ParallaxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, (View page, float position) -> {
            if (position > -1 && position < 1) {
                page.setTranslationX(-position * page.getWidth() / 2f);
            } else {
                page.setTranslationX(0f);
            }
        });
    }
}
