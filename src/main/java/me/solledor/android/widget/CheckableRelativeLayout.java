/*
 * A RelativeLayout that acts as one Checkable and copies its state to every Checkable descendant.
 * After inflation, onFinishInflate walks the child tree depth-first and collects those descendants
 * once. setChecked and toggle update this layout's flag and then push the same value to each
 * collected view, while isChecked reports only the layout's own flag.
 */
package me.solledor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable{

    private boolean checked;
    /**
     * Filled only in onFinishInflate, so views added afterwards are not tracked. For a layout
     * built without inflation it stays empty, and checking changes only this layout's flag.
     */
    private List<Checkable> checkables;

    //--------------------------
    // Constructor
    //--------------------------

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    //--------------------------
    // Public methods
    //--------------------------

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        for (Checkable c : checkables) {
            c.setChecked(this.checked);
        }
    }

    @Override
    public void toggle() {
        // toggle flips this layout and sets every child to the new value, so children end up in
        // step whatever their prior state.
        checked = !checked;
        for (Checkable c : checkables) {
            c.setChecked(checked);
        }
    }

    //--------------------------
    // Inherited methods
    //--------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            collectCheckables(getChildAt(i));
        }
    }

    //--------------------------
    // Private methods
    //--------------------------

    private void init(AttributeSet attrs) {
        checked = false;
        checkables = new ArrayList<>(5);
    }

    /**
     * A ViewGroup that is itself Checkable is both added and searched, so Checkable views nested
     * inside it are collected too.
     */
    private void collectCheckables(View v) {

        if (v instanceof Checkable) {
            checkables.add((Checkable) v);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                collectCheckables(vg.getChildAt(i));
            }
        }
    }
}
