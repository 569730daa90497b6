/*
 * Shows a fixed three-row tour detail list: an action row, a download row and a combined
 * city-and-author row, with row positions mapped directly to view types. Button taps in every row
 * go to the TourListener passed to the constructor. The city-author row reads the shared
 * tourDetail field when it binds, so callers set tourDetail before that row binds, and use
 * setCityFollowing or setAuthorFollowing to change follow flags on that Tour and redraw row 2.
 * Follow taps inside the row flip the flag themselves, update the icon and text at once, then tell
 * the listener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.ImageLoader2
import R.ItemActionBinding
import R.ItemCityAuthorBinding
import R.ItemDownloadBinding
import me.solledor.android.R
import me.solledor.android.model.Tour

class TourDetailAdapter(val downloadTourListener: TourListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only the city-author row reads this, and only when it binds; assigning it does not notify
     * the adapter, so a new value shows only after that row is rebound.
     */
    var tourDetail: Tour? = null

    /**
     * Position 0 gives the action row, 1 the download row and 2 the city-author row; getItemCount
     * is fixed at 3, so these are the only positions asked for.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_ACTION
            1 -> VIEW_TYPE_DOWNLOAD
            2 -> VIEW_TYPE_CITY_AUTHOR
            else -> position
        }
    }

    /**
     * Inflates the matching binding without attaching it to the parent, leaving that to
     * RecyclerView; an unknown type falls back to a city-author row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ACTION -> ActionViewHolder(
                ItemActionBinding.inflate(
                    LayoutInflater.from(viewGroup.context),
                    viewGroup,
                    false
                )
            )

            VIEW_TYPE_DOWNLOAD -> DownloadViewHolder(
                ItemDownloadBinding.inflate(
                    LayoutInflater.from(viewGroup.context),
                    viewGroup,
                    false
                )
            )

            VIEW_TYPE_CITY_AUTHOR -> CityAuthorViewHolder(
                ItemCityAuthorBinding.inflate(
                    LayoutInflater.from(viewGroup.context),
                    viewGroup,
                    false
                )
            )

            else -> CityAuthorViewHolder(
                ItemCityAuthorBinding.inflate(
                    LayoutInflater.from(viewGroup.context),
                    viewGroup,
                    false
                )
            )
        }
    }

    /**
     * Chooses by holder class rather than by position, since none of the bind methods take a
     * position; a holder of any other class is left as it is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DownloadViewHolder -> holder.bind()
            is ActionViewHolder -> holder.bind()
            is CityAuthorViewHolder -> holder.bind()
        }
    }

    /**
     * Always three rows, whether or not tourDetail is set.
     */
    override fun getItemCount(): Int = 3

    /**
     * Sets the flag only when there is a Tour with a city, then rebinds row 2 so the icon and text
     * follow; the listener is not called from here.
     */
    fun setCityFollowing(isFollowing: Boolean) {
        this.tourDetail?.city?.isFollowing = isFollowing
        notifyItemChanged(CITY_AUTHOR_POSITION)
    }

    /**
     * Same as setCityFollowing but for the author; both live in row 2, so either call redraws the
     * whole row.
     */
    fun setAuthorFollowing(isFollowing: Boolean) {
        this.tourDetail?.author?.isFollowing = isFollowing
        notifyItemChanged(CITY_AUTHOR_POSITION)
    }

    inner class ActionViewHolder(private val binding: ItemActionBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            // Each bind sets a new click listener, replacing any set on an earlier bind of this
            // recycled holder.
            binding.actionButton.setOnClickListener {
                downloadTourListener.onActionClicked()
            }
        }
    }

    inner class DownloadViewHolder(private val binding: ItemDownloadBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind() {
            binding.downloadButton.setOnClickListener {
                downloadTourListener.onTourClicked()
            }
        }
    }

    inner class CityAuthorViewHolder(private val binding: ItemCityAuthorBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            // Returns early if there is no tour, no author or no city, leaving the views as they
            // were.
            val tour = this@TourDetailAdapter.tourDetail ?: return
            val city = tour.city
            val author = tour.author ?: return

            if (city == null) return

            // Clip images to their outline
            binding.imCity.clipToOutline = true
            binding.imAuthor.clipToOutline = true

            // The city image and the author avatar are loaded from their URLs into the two image
            // views.
            ImageLoader2.loadImage(
                binding.root.context,
                city.imageUrl,
                binding.imCity
            )

            ImageLoader2.loadImage(
                binding.root.context,
                author.avatarUrl,
                binding.imAuthor
            )

            // Texts
            binding.tvCityName.text = city.name
            binding.tvAuthorName.text = author.name

            // Follow states
            if (city.isFollowing) {
                binding.cityFollowIcon.setImageResource(R.drawable.ic_tick)
                binding.cityFollowText.setText(R.string.items_external_city_subscribed)
            } else {
                binding.cityFollowIcon.setImageResource(R.drawable.ic_plus)
                binding.cityFollowText.setText(R.string.items_external_city_subscribe)
            }

            if (author.isFollowing) {
                binding.authorFollowIcon.setImageResource(R.drawable.ic_tick)
                binding.authorFollowText.setText(R.string.items_external_city_subscribed)
            } else {
                binding.authorFollowIcon.setImageResource(R.drawable.ic_plus)
                binding.authorFollowText.setText(R.string.items_external_city_subscribe)
            }

            // Flips the flag on the city object read at bind time and redraws the icon and text
            // directly, without notifyItemChanged. For example, a tap while isFollowing is false
            // sets it to true, shows the tick and reports the cityId with true.
            binding.cityFollowButton.setOnClickListener {
                val following = !city.isFollowing
                city.isFollowing = following

                if (following) {
                    binding.cityFollowIcon.setImageResource(R.drawable.ic_tick)
                    binding.cityFollowText.setText(R.string.items_external_city_subscribed)
                } else {
                    binding.cityFollowIcon.setImageResource(R.drawable.ic_plus)
                    binding.cityFollowText.setText(R.string.items_external_city_subscribe)
                }

                downloadTourListener.onCityFollowChanged(city.cityId, following)
            }

            // The same toggle for the author, reported with author.id.
            binding.authorFollowButton.setOnClickListener {
                val following = !author.isFollowing
                author.isFollowing = following

                if (following) {
                    binding.authorFollowIcon.setImageResource(R.drawable.ic_tick)
                    binding.authorFollowText.setText(R.string.items_external_city_subscribed)
                } else {
                    binding.authorFollowIcon.setImageResource(R.drawable.ic_plus)
                    binding.authorFollowText.setText(R.string.items_external_city_subscribe)
                }

                downloadTourListener.onAuthorFollowChanged(author.id, following)

            }
        }
    }

    /**
     * View type 2 and position 2 are the same number because each position maps to exactly one
     * view type.
     */
    companion object {
        private const val VIEW_TYPE_ACTION = 0
        private const val VIEW_TYPE_DOWNLOAD = 1
        private const val VIEW_TYPE_CITY_AUTHOR = 2
        private const val CITY_AUTHOR_POSITION = 2
    }
}
