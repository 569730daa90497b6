/*
 * Shows groups of notifications as a two-level collapsible list in a RecyclerView. Group headers
 * and their notifications share one flat list, ordered header then its children, and a row's index
 * in that list is its adapter position. Tapping a header runs toggleChildItems, which removes the
 * group's children from the flat list or puts them back and reports the changed range. Child rows
 * call onEdit only when push or email editing is allowed. isNotificationGranted is read when
 * headers bind, so it should be set before the list is populated.
 */
package unnamed

import R.ChildItemBinding
import R.ParentItemBinding

import app.util.SolleDorUtils
import events2.setViewMarginTop

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.util.ImageLoader2

import me.solledor.android.R
import me.solledor.android.model.Notification
import me.solledor.android.model.NotificationItem

/**
 * onEdit receives the notification bound to a child row when that row's edit label is tapped.
 */
class ExpandableAdapter(var onEdit: (Notification) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private var itemList = ArrayList<Any>() // Flattened list with both Parent and Child items.
    /**
     * toggleChildItems takes its parentPosition as an index into this list, not into itemList.
     */
    private val notificationItems = ArrayList<NotificationItem>() // Holds Parent items.
    var isNotificationGranted = false

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any entry that is not a NotificationItem counts as a child, and onBindViewHolder then
        // casts it to Notification.
        return if (itemList[position] is NotificationItem) VIEW_TYPE_PARENT else VIEW_TYPE_CHILD
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ParentViewHolder) {
            val notificationItem = itemList[position] as NotificationItem
            holder.bind(notificationItem, position)
        } else if (holder is ChildViewHolder) {
            val notification = itemList[position] as Notification
            holder.bind(notification)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_PARENT -> ParentViewHolder(ParentItemBinding.inflate(inflater, parent, false))
            VIEW_TYPE_CHILD -> ChildViewHolder(ChildItemBinding.inflate(inflater, parent, false))
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setParentItems(parentItems: List<NotificationItem>) {
        // New groups are added after the ones already held, and nothing is cleared, so a second
        // call shows both batches.
        notificationItems.addAll(parentItems)
        for (parent in parentItems) {
            // Every group starts expanded, so its children sit directly after it, which is the
            // layout toggleChildItems expects.
            parent.isExpanded = true
            itemList.add(parent)
            if (parent.notifications.isNotEmpty()) {
                itemList.addAll(parent.notifications)
            }
        }
        notifyDataSetChanged()
    }


    /**
     * currentPosition is the header's row in itemList. Example: a header at row 3 with children at
     * rows 4 and 5 collapses by removing both and notifying range (4, 2). Expanding inserts them
     * back at row 4 and notifies range (4, 2).
     */
    fun toggleChildItems(currentPosition: Int, parentPosition: Int) {
        val notificationItem = notificationItems[parentPosition]
        val childItemCount = notificationItem.notifications.size
        // A group with no children is left as it is, and its expanded flag does not flip.
        if (childItemCount > 0) {
            val startPosition = currentPosition + 1
            if (notificationItem.isExpanded) {
                for (childItem in notificationItem.notifications) {
                    // Each child is found by id at the first matching Notification in the flat
                    // list, not by its offset from the header.
                    val childIndex = itemList.indexOfFirst { it is Notification && childItem.id == it.id }
                    if (childIndex >= 0) {
                        itemList.removeAt(childIndex)
                    }
                }
                notifyItemRangeRemoved(startPosition, childItemCount)
            } else {
                itemList.addAll(startPosition, notificationItem.notifications)
                notifyItemRangeInserted(startPosition, childItemCount)
            }
            // The flag flips last, so the click handler reads the new state when it picks the
            // arrow.
            notificationItem.isExpanded = !notificationItem.isExpanded
        }
    }

    fun updateNotificationEditing(notification: Notification) {
        val index = itemList.indexOfFirst { it is Notification && it.id == notification.id }
        // Row 0 always holds a header, because every child is placed after its group, so any child
        // row has a positive index.
        if (index > 0) {
            itemList[index] = notification
            notifyItemChanged(index)
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    fun updateParentItems(parentItems: List<NotificationItem>) {
        notificationItems.addAll(parentItems)
        for (parent in parentItems) {
            parent.isExpanded = true
            itemList.add(parent)
            if (parent.notifications.isNotEmpty()) {
                itemList.addAll(parent.notifications)
            }
        }
        notifyDataSetChanged()
    }

    inner class ParentViewHolder(private val binding: ParentItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root
                .setOnClickListener {
                    // adapterPosition is -1 while the row waits for a layout pass, so the bounds
                    // check skips such clicks.
                    val position = adapterPosition
                    if (position >= 0 && position < itemList.size) {
                        val item = itemList[position]
                        if (item is NotificationItem) {
                            toggleChildItems(position, notificationItems.indexOf(item))
                            // This runs after the toggle, so the arrow shows the value isExpanded
                            // has just taken.
                            setImageDirection(item.isExpanded)
                        }
                    }
                }
        }

        private fun setImageDirection(isExpanded: Boolean) {
            if (isExpanded) {
                binding.imArrow.setImageResource(R.drawable.ic_arrow_up)
            } else {
                binding.imArrow.setImageResource(R.drawable.ic_arrow_down)
            }

        }

        fun bind(parentItem: NotificationItem, position: Int) {
            // Only the first row loses its top margin, and only while isNotificationGranted is
            // false. Every other header gets 15 dp, converted to pixels.
            if (position == 0 && !isNotificationGranted) binding.rootView.setViewMarginTop(0)
            else binding.rootView.setViewMarginTop(SolleDorUtils.dipToPxInt(binding.root.context, 15))
            binding.tvGroupName.text = parentItem.groupName
            setImageDirection(parentItem.isExpanded)
            // App-only groups use the bundled app icon, and other groups load groupIcon through
            // ImageLoader2.
            if (parentItem.isAppOnly)
                binding.imGroup.setImageResource(R.drawable.ic_app_icon)
            else {
                ImageLoader2.loadImage(
                    binding.root.context,
                    parentItem.groupIcon,
                    binding.imGroup
                )
            }
        }
    }

    inner class ChildViewHolder(private val binding: ChildItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * The label's original colors are saved once, so a recycled holder that was grayed out can
         * get them back when it binds an editable row.
         */
        private val editTextColors = binding.tvEdit.textColors
        /**
         * Builds the delivery summary. With push and email both on it gives the prefix followed by
         * the app and email labels. With only email on it gives the prefix and the email label.
         * With neither on it gives the notification_preference_no text without a prefix.
         */
        private fun getPushState(childItem: Notification): String {
            val context = binding.root.context
            val prefix = context.getString(R.string.notification_preference)
            var message = context.getString(R.string.notification_preference_no)

            if (childItem.pushNotificationEnabled) {
                message = "$prefix: ${context.getString(R.string.notification_preference_app)}"
                if (childItem.emailNotificationEnabled)
                    message += ", ${context.getString(R.string.notification_preference_email)}"
            } else if (childItem.emailNotificationEnabled)
                message = "$prefix: ${context.getString(R.string.notification_preference_email)}"
            return message
        }

        fun bind(childItem: Notification) {
            binding.tvName.text = childItem.name
            binding.tvDescription.text = childItem.description
            binding.tvPushState.text = getPushState(childItem)

            if (childItem.pushEditable || childItem.emailEditable) {
                binding.tvEdit.setTextColor(editTextColors)
                binding.tvEdit.setOnClickListener {
                    onEdit(childItem)
                }
            } else {
                // Holders are reused, so the listener is cleared here, or a row bound earlier
                // could still fire onEdit with a stale notification.
                binding.tvEdit.setOnClickListener(null)
                binding.tvEdit.setTextColor(binding.root.context.getColor(R.color.gray))
            }
        }
    }

    companion object {
        /**
         * Separate ids keep parent and child rows in separate recycling pools.
         */
        private const val VIEW_TYPE_PARENT = 1
        private const val VIEW_TYPE_CHILD = 2
    }
}
