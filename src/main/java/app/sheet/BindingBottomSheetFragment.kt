/*
 * Base for bottom sheets whose views come from a ViewBinding: subclasses supply createBinding,
 * onCreateView stores the result and returns its root, and onDestroyView clears it. getBinding is
 * therefore valid only between those two callbacks. The dialog it builds expands fully when shown,
 * and dismiss always takes the path that tolerates a saved host state.
 */
package app.sheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import events2.showDialog

abstract class BindingBottomSheetFragment<VB : ViewBinding> : BottomSheetDialogFragment() {
    private var binding: VB? = null

    /**
     * Throws NullPointerException if called before onCreateView or after onDestroyView.
     */
    protected fun getBinding(): VB = binding!!

    abstract fun createBinding(): VB

    fun show(supportFragmentManager: FragmentManager) {
        this.showDialog(supportFragmentManager, "")
    }

    override fun dismiss() {
        // dismissAllowingStateLoss lets the sheet close even after the host has saved its state,
        // where the plain dismiss would throw IllegalStateException.
        dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext()).also {
            // The listener runs each time the dialog is shown, not only the first time.
            it.setOnShowListener { dialog -> expandSheet(dialog) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = createBinding()
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding stops it holding destroyed
        // views.
        binding = null
    }

    private fun expandSheet(di: DialogInterface) {
        val bottomSheetDialog: BottomSheetDialog = di as BottomSheetDialog
        val bottomSheetInternal: View? =
            bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet)
        bottomSheetInternal?.let { bottomSheet ->
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Opens the sheet fully rather than at its collapsed peek height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = true
        }
    }
}
