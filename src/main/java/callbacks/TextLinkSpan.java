package callbacks;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

/**
 * A clickable span in the link colour, underlined or not.
 */
public abstract class TextLinkSpan extends ClickableSpan {
    private final boolean underline;

    public TextLinkSpan(boolean underline) {
        this.underline = underline;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        super.updateDrawState(paint);
        paint.setUnderlineText(underline);
    }
}
