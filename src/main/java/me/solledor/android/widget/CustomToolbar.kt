/*
 * Compound toolbar view that inflates its layout into itself and applies a title and an optional
 * icon from XML attributes. Close-button clicks are forwarded to a single listener that can be
 * replaced.
 */
package me.solledor.android.widget

import R.ToolbarBinding
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import app.styleable.StyleableIds
import callbacks.OnCloseListener

class CustomToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding: ToolbarBinding = ToolbarBinding.inflate(LayoutInflater.from(context), this, true)
    private var closeListener: OnCloseListener? = null

    init {
        // Process any custom attributes: index 1 is the title, index 0 the icon
        val typedArray = context.obtainStyledAttributes(attrs, StyleableIds.customToolbar)

        setTitle(typedArray.getString(1))
        val iconResId = typedArray.getResourceId(0, 0)
        // A resource id of 0 means the attribute is absent, so the layout's own close icon stays.
        if (iconResId != 0) {
            setIcon(iconResId)
        }

        typedArray.recycle()

        // Setup close button
        setupCloseButton()
    }

    private fun setupCloseButton() {
        binding.closeButton.setOnClickListener {
            // Clicks that arrive before setCloseListener has been called are ignored.
            closeListener?.onClose()
        }
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setCloseListener(listener: OnCloseListener) {
        closeListener = listener
    }

    fun setIcon(iconRes: Int) {
        binding.closeButton.setImageResource(iconRes)
    }

    fun setTitle(title: String?) {
        binding.titleText.setText(title)
    }
}
