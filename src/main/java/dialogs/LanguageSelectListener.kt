/*
 * Receives the id of the language confirmed in LanguageDialog.
 */
package dialogs

interface LanguageSelectListener {
    fun onLanguageSelected(id: String)
}
