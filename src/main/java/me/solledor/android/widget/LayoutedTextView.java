/*
 * A TextView with the two-argument constructor used for XML inflation; its onLayout defers
 * entirely to TextView, and the OnLayoutListener type declares no methods.
 */
package me.solledor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LayoutedTextView
        extends TextView
{
    public interface OnLayoutListener
    { }
    public LayoutedTextView(
            Context paramContext,
            AttributeSet paramAttributeSet
    )
    { super(paramContext, paramAttributeSet); }

    @Override
    protected void onLayout(
            boolean didChanged,
            int left,
            int top,
            int right,
            int bottom)
    {
        super.onLayout(didChanged,left,top,right,bottom);

    }



    public void setOnLayoutListener(OnLayoutListener listener) {

    }
}
