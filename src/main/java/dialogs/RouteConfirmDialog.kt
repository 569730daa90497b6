/*
 * Asks the user to confirm a tour route, showing its image and title full screen; confirm runs the
 * given action and then closes, cancel only closes.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import app.util.ImageLoader2
import databinding.RouteConfirmBinding
import me.solledor.android.R
import me.solledor.android.model.Tour

class RouteConfirmDialog(context: Context, private val route: Tour, private val action: () -> Unit) :
    Dialog(context, R.style.FullScreenTranslucentStyle) {

    private var binding: RouteConfirmBinding? = null

    override fun dismiss() {
        // Cleared so the closed dialog keeps no reference to its inflated views.
        binding = null
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = RouteConfirmBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        binding?.apply {
            ImageLoader2.loadImage(context, route.imageUrl, imRoute)
            titleText.text = route.title
            confirmButton.setOnClickListener {
                // The action runs while the dialog is still showing, and dismiss follows it.
                action()
                dismiss()
            }
            cancelButton.setOnClickListener {
                dismiss()
            }
        }
    }
}
