/*
 * Shows the language list full screen, remembers the last id the adapter reports, and passes it to
 * LanguageSelectListener when confirm is tapped, then closes.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import databinding.LanguageDialogBinding
import me.solledor.android.R
import me.solledor.android.model.Language2 as Language

class LanguageDialog(context: Context, private val languages: List<Language>,
                     private val actionListener: LanguageSelectListener) :
    Dialog(context, R.style.FullScreenTranslucentStyle) {

    private var binding: LanguageDialogBinding? = null
    /**
     * Confirming without any tap reports the first language, matching the row the adapter
     * preselects.
     */
    private var languageId = languages[0].id

    override fun dismiss() {
        // Cleared on dismiss so the dialog holds no views after it closes.
        binding = null
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LanguageDialogBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        binding?.apply {
            recycler.adapter = LanguageAdapter(languages) {
                languageId = it
            }
            confirmButton.setOnClickListener {
                actionListener.onLanguageSelected(languageId)
                dismiss()
            }
        }
    }
}
