// Stands in for com.github.aakira.expandablelayout.ExpandableLinearLayout (expandable layout library, not
// served by any registry): a LinearLayout that starts collapsed (height 0) and animates its height up to
// its content's height on expand() and back to 0 on collapse(), telling its listener before each move.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class ExpandableLinearLayout extends LinearLayout {

    private static final long DURATION_MS = 300;

    private ExpandableLayoutListener listener;
    private boolean expanded;
    private ValueAnimator animator;
    /** Height shown while animating; -1 when not animating. */
    private int animatedHeight = -1;
    /** Full height of the content, from the last measure pass. */
    private int contentHeight;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    /**
     * Unlike the library, this layout reads none of its own XML attributes (duration,
     * interpolator, starting expanded), so every instance starts collapsed and always animates for
     * 300 ms with a linear interpolator.
     */
    public ExpandableLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (!expanded) {
            move(true);
        }
    }

    public void collapse() {
        if (expanded) {
            move(false);
        }
    }

    private void move(final boolean open) {
        int from = animatedHeight >= 0 ? animatedHeight : getHeight();
        if (animator != null) {
            animator.cancel();
        }
        expanded = open;
        if (listener != null) {
            if (open) {
                listener.onPreOpen();
            } else {
                listener.onPreClose();
            }
        }
        animatedHeight = from;
        animator = ValueAnimator.ofInt(from, open ? contentHeight : 0);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedHeight = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animatedHeight = -1;
                    requestLayout();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentHeight = getMeasuredHeight();
        if (animatedHeight >= 0) {
            setMeasuredDimension(getMeasuredWidth(), animatedHeight);
        } else if (!expanded) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
