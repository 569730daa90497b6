/*
 * Keeps system autofill away from this text field and any views under it.
 */
package me.solledor.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field the system's autofill leaves alone (codes and references typed by hand).
 */
public class PreventAutoFillEditText extends AppCompatEditText {

    public PreventAutoFillEditText(Context context) {
        this(context, null);
    }

    public PreventAutoFillEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PreventAutoFillEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setImportantForAutofill exists only from Android O (API 26), which is when the autofill
        // framework arrived.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * AUTOFILL_TYPE_NONE tells autofill services the field offers no value, on top of the
     * exclusion set in the constructor.
     */
    @Override
    public int getAutofillType() {
        return View.AUTOFILL_TYPE_NONE;
    }
}
