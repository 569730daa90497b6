/*
 * Shows a list of FilterOption rows in a RecyclerView and keeps at most one of them selected.
 * setItems supplies the list, and toggleFilter updates selectedIds, sets each item's selected
 * flag, reorders the list and redraws it. While an id is selected, position 0 holds a clear
 * header, which shifts every item down by one row. Tapping the header empties the selection, sorts
 * by id and calls onClear. Tapping an item only forwards it to the listener, so the host has to
 * call toggleFilter itself.
 */
package app.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.solledor.android.R
import me.solledor.android.model.FilterOption

class FilterAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: ItemClickListener? = null
    /**
     * Holds at most one id, because toggleFilter clears the list before adding. Whether it is
     * empty decides if the header row exists.
     */
    private val selectedIds: MutableList<Int> = mutableListOf()
    private var allItems: List<FilterOption> = mutableListOf()
    private var items: List<FilterOption> = mutableListOf()
    private val itemViewType = 1
    private val headerViewType = 0


    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: AppCompatImageView = itemView.findViewById(R.id.icon)
        val label: AppCompatTextView = itemView.findViewById(R.id.label)
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: AppCompatImageView = itemView.findViewById(R.id.icon)
    }

    interface ItemClickListener {
        fun onClear()
        fun onItemSelected(data: FilterOption)
    }


    /**
     * After this the count drops back to items.size, so the header row disappears on the refresh.
     */
    private fun onClearClicked(v: View?) {
        selectedIds.clear()
        items.forEach { it.selected = false }
        items = items.sortedWith(IdResetComparator())
        notifyDataSetChanged()
        listener?.onClear()
    }

    /**
     * Leaves the selection unchanged; only the listener is told.
     */
    private fun onItemClicked(item: FilterOption, v: View?) {
        listener?.onItemSelected(item)
    }

    /**
     * Toggling the id that is already selected removes it; any other id replaces it. For example,
     * with [2], toggle(3) gives [3], and toggle(3) again gives [].
     */
    fun toggleFilter(filter: Int) {
        if (filter in selectedIds) {
            this.selectedIds.remove(filter)
        } else {
            this.selectedIds.clear()
            this.selectedIds.add(filter)
        }

        // Every flag is reset first, so only the item with the remaining id stays selected.
        items.forEach {
            it.selected = false
            if (it.id in selectedIds) {
                it.selected = true
            }
        }
        if (selectedIds.isEmpty()) {
            items = items.sortedWith(IdComparator())
        } else {
            // sortedWith is stable, so the unselected items keep their previous order. For
            // example, ids 1,2,3,4 with 3 selected become 3,1,2,4.
            items = items.sortedWith(SelectedFirstComparator())
        }
        notifyDataSetChanged()
    }

    /**
     * Does not touch selectedIds. The selected flags are written onto these same FilterOption
     * objects.
     */
    fun setItems(data: List<FilterOption>) {
        items = data
        allItems = data
        notifyDataSetChanged()
    }

    fun setItemClickListener(itemClicks: ItemClickListener) {
        this.listener = itemClicks
    }

    /**
     * For example, 4 items with a selection give 5 rows, the first being the header.
     */
    override fun getItemCount() = if (selectedIds.isNotEmpty()) items.size + 1 else items.size

    override fun getItemViewType(position: Int): Int =
        if (selectedIds.isNotEmpty() && position == 0) headerViewType else itemViewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        if (viewType == headerViewType) {
            holder.itemView.setOnClickListener(this::onClearClicked)

        } else if (viewType == itemViewType) {
            // The clear header takes position 0 while a filter is selected
            var offset = 0
            if (selectedIds.isNotEmpty())
                offset = 1
            // Maps an adapter position to a list index. For example, position 3 with the header
            // showing reads items[2].
            val item = items[position - offset]
            (holder as ItemViewHolder).itemView.setOnClickListener { onItemClicked(item, it) }
            holder.label.text = item.name
            // Ids 1 to 4 override this icon below; any other id keeps iconRes.
            holder.icon.setImageResource(item.iconRes)

            // Both branches set the icon and the text color, so a recycled holder never keeps the
            // state of the row it showed before.
            if (item.selected) {
                when (item.id) {
                    1 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_coffee)
                    2 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_petrol)
                    3 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_shopping)
                    4 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_others)
                }
                holder.label.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.categoryTextPrimaryColor
                    )
                )
            } else {
                when (item.id) {
                    1 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_coffee_inactive)
                    2 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_petrol_inactive)
                    3 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_shopping_inactive)
                    4 -> holder.icon.setImageResource(R.drawable.ic_icons_filter_others_inactive)
                }
                holder.label.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.categoryTextSecondaryColor
                    )
                )
            }
        }
    }

    /**
     * The header inflates list_item_icon into an IconViewHolder. Every other view type becomes an
     * ItemViewHolder, which onBindViewHolder casts to.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == headerViewType) {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_icon, parent, false)
            IconViewHolder(v)
        } else {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_textview, parent, false)
            ItemViewHolder(v)
        }

    }

    /**
     * Sorts by ascending id, used when toggling leaves no selection.
     */
    class IdComparator : Comparator<FilterOption> {
        override fun compare(o: FilterOption, o1: FilterOption): Int {
            return compareValues(o.id, o1.id)
        }
    }

    /**
     * Gives the same ascending id order as IdComparator and is used after the header clears the
     * selection.
     */
    class IdResetComparator : Comparator<FilterOption> {
        override fun compare(o: FilterOption, o1: FilterOption): Int {
            return compareValues(o.id, o1.id)
        }
    }

    /**
     * The arguments are swapped, so true sorts before false and selected items come first.
     */
    class SelectedFirstComparator : Comparator<FilterOption> {
        override fun compare(o: FilterOption, o1: FilterOption): Int {
            return compareValues(o1.selected, o.selected)
        }
    }

}
