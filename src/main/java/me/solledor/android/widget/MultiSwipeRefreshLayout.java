/*
 * Extends SwipeRefreshLayout in two ways. A caller can supply a callback that decides whether the
 * content can still scroll up, which controls whether a downward pull starts a refresh. It also
 * draws an optional overlay drawable from the styled attributes over the whole layout and resizes
 * it on every size change.
 */
package me.solledor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.styleable.StyleableIds;

/**
 * A {@link androidx.swiperefreshlayout.widget.SwipeRefreshLayout} with additional swipe-to-
 * refresh support for multiple child views.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private CanChildScrollUpCallback canChildScrollUpCallback;
    private Drawable overlayDrawable;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);


        // Index 0 of the attribute array is the overlay drawable. setCallback lets it invalidate
        // this view, and setWillNotDraw(false) is needed because a ViewGroup with the flag set
        // skips its own draw pass.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Attrs.multiSwipeRefreshLayout, 0, 0);
        try
        {
            overlayDrawable = a.getDrawable(0);
            if (overlayDrawable != null) {
                overlayDrawable.setCallback(this);
                setWillNotDraw(false);
            }
        }
        catch(Exception classNotFoundException)
        { }
        // Runs even when reading the drawable threw, since the catch above ignores the exception.
        a.recycle();
    }

    public interface CanChildScrollUpCallback {
        boolean canScrollUp();
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
        this.canChildScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        // A true result means a child can still scroll up, so the pull scrolls that child instead
        // of starting a refresh; without a callback the default check applies.
        if (canChildScrollUpCallback != null) {
            return canChildScrollUpCallback.canScrollUp();
        }
        return super.canChildScrollUp();
    }


    @Override
    public void draw(Canvas canvas) {
        // The overlay is drawn after super.draw, so it covers the children.
        super.draw(canvas);
        if (overlayDrawable != null) {
            overlayDrawable.draw(canvas);
        }
    }



    @Override
    protected void onSizeChanged(int w, int h,int  oldw,int  oldh)
    {
        super.onSizeChanged(w,h,oldw,oldh);
        if (overlayDrawable != null)
            overlayDrawable.setBounds(0, 0, w, h);
    }
}
