/*
 * Keeps ticked feedback ids in a set apart from the rows, so ticks survive scrolling and row
 * reuse. updateData swaps the list and drops ticks whose ids are gone, and getSelectedIds walks
 * the list to report the ticked ones.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import me.solledor.android.R
import me.solledor.android.model.Feedback

/**
 * The end-of-tour feedback options as check rows; getSelectedIds gives the ids ticked, in list
 * order.
 */
class FeedbackAdapter(
    private val context: Context?,
    private val feedbacks: MutableList<Feedback>
) : RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder>() {

    private val selectedIds = mutableSetOf<Int>()

    fun updateData(items: List<Feedback>?) {
        feedbacks.clear()
        items?.let { feedbacks.addAll(it) }
        // Without this, an id ticked before a reload would still be reported although its row is
        // gone; a null list clears every tick.
        selectedIds.retainAll(feedbacks.map { it.id }.toSet())
        notifyDataSetChanged()
    }

    fun getSelectedIds(): IntArray = feedbacks.map { it.id }.filter { it in selectedIds }.toIntArray()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedbackViewHolder {
        val inflater = LayoutInflater.from(context ?: parent.context)
        return FeedbackViewHolder(inflater.inflate(R.layout.item_feedback, parent, false) as CheckBox)
    }

    override fun onBindViewHolder(holder: FeedbackViewHolder, position: Int) {
        val feedback = feedbacks[position]
        // Cleared before isChecked is set, since a reused row still holds the previous row's
        // listener and would otherwise add or remove that earlier feedback's id.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = feedback.title
        holder.check.isChecked = feedback.id in selectedIds
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) selectedIds.add(feedback.id) else selectedIds.remove(feedback.id)
        }
    }

    override fun getItemCount(): Int = feedbacks.size

    class FeedbackViewHolder(val check: CheckBox) : RecyclerView.ViewHolder(check)
}
