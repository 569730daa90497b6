/*
 * Lists languages as rows with a radio button, keeps one selected id shared by every row, and
 * reports each tap on a row's radio or name through onSelectLanguage.
 */
package dialogs

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.LanguageItemBinding
import me.solledor.android.model.Language2 as Language

class LanguageAdapter(
    private val items: List<Language>,
    val onSelectLanguage: (String) -> Unit
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * Starts on the first item, so items must not be empty; LanguageDialog uses the same
     * first-item default.
     */
    private var selectedId = items[0].id

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LanguageViewHolder {
        return LanguageViewHolder(LanguageItemBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class LanguageViewHolder(private val binding: LanguageItemBinding) : RecyclerView.ViewHolder(binding.root) {

        @SuppressLint("NotifyDataSetChanged")
        private fun selectLanguage(language: Language) {
            selectedId = language.id
            // Rebinds every row so the previous radio clears and only the new id stays checked.
            notifyDataSetChanged()
            onSelectLanguage(language.id)
        }

        fun bind(language: Language) {
            binding.nameText.text = language.name
            binding.apply {
                // Listeners are set again on each bind because a recycled holder may now show a
                // different language.
                radio.isChecked = selectedId == language.id
                radio.setOnClickListener {
                    selectLanguage(language)
                }
                nameText.setOnClickListener {
                    selectLanguage(language)
                }
            }
        }
    }
}
