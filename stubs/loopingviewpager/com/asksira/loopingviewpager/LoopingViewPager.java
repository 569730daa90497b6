// Stands in for com.asksira.loopingviewpager.LoopingViewPager (looping ViewPager library, not served by any
// registry): an androidx ViewPager that, with an infinite LoopingPagerAdapter, jumps from the wrap-around
// copies back to the real pages when a swipe settles, and reports the list position and scroll progress to
// the indicator callback.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class LoopingViewPager extends ViewPager {

    private Function2<Integer, Float, Unit> onIndicatorProgress;
    private LoopingPagerAdapter<?> loopingAdapter;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A list that became loopable starts on its first real page, not on the copy before it.
            if (loopingAdapter != null && loopingAdapter.isLooping() && getCurrentItem() == 0) {
                setCurrentItem(1, false);
            }
        }
    };

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                reportProgress(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) {
                    wrapAround();
                }
            }
        });
    }

    public void setOnIndicatorProgress(Function2<Integer, Float, Unit> onIndicatorProgress) {
        this.onIndicatorProgress = onIndicatorProgress;
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        if (loopingAdapter != null) {
            loopingAdapter.unregisterDataSetObserver(dataObserver);
        }
        loopingAdapter = adapter instanceof LoopingPagerAdapter ? (LoopingPagerAdapter<?>) adapter : null;
        super.setAdapter(adapter);
        if (loopingAdapter != null) {
            loopingAdapter.registerDataSetObserver(dataObserver);
            if (loopingAdapter.isLooping()) {
                setCurrentItem(1, false);
            }
        }
    }

    private void wrapAround() {
        if (loopingAdapter == null || !loopingAdapter.isLooping()) {
            return;
        }
        int current = getCurrentItem();
        if (current == 0) {
            setCurrentItem(loopingAdapter.getListCount(), false);
        } else if (current == loopingAdapter.getListCount() + 1) {
            setCurrentItem(1, false);
        }
    }

    private void reportProgress(int position, float offset) {
        if (onIndicatorProgress == null || loopingAdapter == null || loopingAdapter.getListCount() == 0) {
            return;
        }
        int listPosition = loopingAdapter.toListPosition(position);
        // Between the last item and the first one the highlight jumps instead of sliding past the end.
        if (loopingAdapter.isLooping() && listPosition == loopingAdapter.getListCount() - 1 && offset > 0f) {
            if (offset >= 0.5f) {
                listPosition = 0;
            }
            offset = 0f;
        }
        onIndicatorProgress.invoke(listPosition, offset);
    }
}
