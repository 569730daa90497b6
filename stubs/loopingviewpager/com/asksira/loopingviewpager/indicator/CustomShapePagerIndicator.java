// Stands in for com.asksira.loopingviewpager.indicator.CustomShapePagerIndicator (looping ViewPager
// library, not served by any registry): a row of one unselected view per page, made by the unselected
// delegate, with a highlighter view, made by the highlighter delegate, laid over the dot of the current
// page and slid between dots as the pager scrolls.
package com.asksira.loopingviewpager.indicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function1;

public class CustomShapePagerIndicator extends FrameLayout {

    private final LinearLayout dotsRow;
    private Function1<FrameLayout, View> highlighterViewDelegate;
    private Function1<LinearLayout, View> unselectedViewDelegate;
    private View highlighter;
    private int indicatorCount;
    private int position;
    private float positionOffset;

    public CustomShapePagerIndicator(Context context) {
        this(context, null);
    }

    public CustomShapePagerIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dotsRow = new LinearLayout(context);
        dotsRow.setOrientation(LinearLayout.HORIZONTAL);
        dotsRow.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable spacing = new GradientDrawable();
        int gap = Math.round(8 * context.getResources().getDisplayMetrics().density);
        spacing.setSize(gap, 0);
        dotsRow.setDividerDrawable(spacing);
        dotsRow.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        addView(dotsRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START));
    }

    public void setHighlighterViewDelegate(Function1<FrameLayout, View> delegate) {
        this.highlighterViewDelegate = delegate;
        rebuild();
    }

    public void setUnselectedViewDelegate(Function1<LinearLayout, View> delegate) {
        this.unselectedViewDelegate = delegate;
        rebuild();
    }

    /** Shows one dot per page; the highlight goes back to the first page if it was past the end. */
    public void updateIndicatorCounts(int count) {
        indicatorCount = Math.max(0, count);
        if (position >= indicatorCount) {
            position = 0;
            positionOffset = 0f;
        }
        rebuild();
    }

    /** Places the highlight at {@code position}, moved {@code offset} (0..1) of the way to the next dot. */
    public void onPageScrolled(int position, float offset) {
        this.position = position;
        this.positionOffset = offset;
        placeHighlighter();
    }

    private void rebuild() {
        dotsRow.removeAllViews();
        if (highlighter != null) {
            removeView(highlighter);
            highlighter = null;
        }
        if (unselectedViewDelegate != null) {
            for (int i = 0; i < indicatorCount; i++) {
                dotsRow.addView(unselectedViewDelegate.invoke(dotsRow));
            }
        }
        if (highlighterViewDelegate != null && indicatorCount > 0) {
            highlighter = highlighterViewDelegate.invoke(this);
            addView(highlighter);
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeHighlighter();
    }

    private void placeHighlighter() {
        if (highlighter == null || position < 0 || position >= dotsRow.getChildCount()) {
            return;
        }
        View dot = dotsRow.getChildAt(position);
        float x = dot.getLeft();
        if (positionOffset > 0f && position + 1 < dotsRow.getChildCount()) {
            x += positionOffset * (dotsRow.getChildAt(position + 1).getLeft() - dot.getLeft());
        }
        x += dotsRow.getLeft() + (dot.getWidth() - highlighter.getWidth()) / 2f - highlighter.getLeft();
        float y = dotsRow.getTop() + dot.getTop() + (dot.getHeight() - highlighter.getHeight()) / 2f - highlighter.getTop();
        highlighter.setTranslationX(x);
        highlighter.setTranslationY(y);
    }
}
