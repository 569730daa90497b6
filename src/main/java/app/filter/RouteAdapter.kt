/*
 * A RecyclerView adapter that shows a list of tours as cards, built from its own backing list and
 * the app-wide session state. Data comes in through appendRoutes or replaceRoutes, which redraw
 * the whole list, while setWishListed2 and refreshRoute find one row by id and redraw only that
 * row. onBindViewHolder fills each card from a Tour plus the current SessionState and picks the
 * action label by a fixed order of checks. The nested view holder sends clicks on its child views
 * to the listener, together with the adapter position.
 */
package app.filter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppPrefs
import app.util.TourRepository
import app.util.SolleDorUtils
import com.bumptech.glide.Glide
import me.solledor.android.R
import me.solledor.android.SolleDorApp
import me.solledor.android.model.SessionState
import me.solledor.android.model.Tour
import me.solledor.android.widget.RatingBarVectorFix

// ── Adapter ──────────────────────────────────────────────────────────────────

class RouteAdapter(
    private val context: Context,
    private val listener: RouteViewHolder.OnRouteClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The single store behind every row; getRoutes hands out this same instance, so outside edits
     * show up at the next bind.
     */
    private val routes = ArrayList<Tour>()
    private val placeholderViewType = 1

    fun appendRoutes(data: List<Tour>) {
        routes.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Read fresh from the application singleton on each call, so it reflects the current session
     * and may be null.
     */
    fun getAccount(): SessionState? = SolleDorApp.getInstance().appState

    fun getRoutes(): ArrayList<Tour> = routes

    /**
     * The route is read before removeAt so its id is still available for deleting files and saving
     * it with the full flag false; this method sends no notify call itself, and an out-of-range
     * position throws.
     */
    fun removeRoute(position: Int) {
        val r = routes[position]
        SolleDorUtils.deleteRouteFiles(context, r.id)
        TourRepository.saveRouteWithFullFlag(r, false)
        routes.removeAt(position)
    }

    fun replaceRoutes(data: List<Tour>) {
        routes.clear()
        routes.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount() = routes.size

    /**
     * Every position reports type 0, so each row is inflated from item_route and bound in full.
     */
    override fun getItemViewType(position: Int) = 0

    /**
     * Scans the list in order, and the return leaves the whole function after the first id match,
     * so only that row changes and redraws; an unknown id changes nothing.
     */
    fun setWishListed2(routeId: String, isBookmark: Boolean) {
        routes.forEachIndexed { i, route ->
            if (route.id == routeId) {
                routes[i].isWishListed = isBookmark
                notifyItemChanged(i)
                return
            }
        }
    }

    fun refreshRoute(routeId: String) {
        routes.forEachIndexed { i, route ->
            if (route.id == routeId) { notifyItemChanged(i); return }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == placeholderViewType) return

        val route = routes[position]
        val vh = holder as RouteViewHolder

        // On vh.actionView, the Download/Buy button with price

        val acct = getAccount()
        // A localized price from the account is used when there is one; a null account or a null
        // result leaves the string empty, and the next line then falls back to the raw price, for
        // example 4.5 becoming "$4.50".
        var priceStr = "" + (acct?.getPriceLocalized(route.priceTier.productId) ?: "")
        val priceVal = route.priceTier.price
        if (priceStr.isEmpty()) priceStr = String.format("$%.2f", priceVal)

        Glide.with(context).load(route.imageUrl).into(vh.thumbnail)
        vh.titleView.text = route.title
        vh.summaryView.text = route.summary

        val tpl = context.getString(R.string.route_duration)
        // route.duration divided by 60 goes through roundToNearest5 and is converted to Int before
        // it is put into the template.
        var preformatted = String.format(tpl, SolleDorUtils.roundToNearest5(route.duration / 60).toInt())

        // trim leading/trailing whitespace and replace spaces with newlines for display
        preformatted = preformatted.trim { it <= ' ' }
        // Every space becomes a line break, so a value and a unit separated by a space stack on
        // two lines in the duration view.
        preformatted = preformatted.replace(" ", "\n")

        vh.durationView.text = preformatted

        vh.ratingBar.rating = route.ratingAverage

        // The last known location from the account is passed as is, and it is null when there is
        // no account.
        vh.distanceView.text = "${route.caculateDistance(getAccount()?.lastKnownLocation)}\n" +
                               "${context.getString(R.string.km_away)}"

        val lang = route.language
        val langName = lang?.name
        // The flag and short name are set only when both the language and its name exist.
        if (lang != null && langName != null) {
            Glide.with(context).load(lang.image).into(vh.languageFlag)
            try {
                // Shows the first three characters, so "English" becomes "Eng"; substring throws
                // for names shorter than three characters, such as "Ja", and the catch then shows
                // the full name.
                vh.languageName.text = langName.substring(0, 3)
            } catch (e: Exception) {
                vh.languageName.text = langName
            }
        }

        val transport = route.transport
        val transportVal = transport?.name
        if (transport != null && transportVal != null) {
            vh.transportName.text = SolleDorUtils.getRouteTypeLabelWithSubtitle(context, transportVal)
            vh.transportIcon.setImageResource(SolleDorUtils.getRouteTypeMapIcon(transport))
        }

        val ratingText = getRatingText(route.totalNumberOfRatings)
        // Bold tags are already stripped by getRatingText, but the result still goes through
        // Html.fromHtml, so any other markup or entities in those strings are interpreted.
        vh.ratingCountView.text = Html.fromHtml(String.format("(%s)", ratingText))

        // Purchase/download action label
        if (route.isDownloading(acct?.downloadRoute) && acct?.downloadType != 1) {
            // The first matching branch wins. Downloading comes first unless downloadType is 1,
            // and only a route that is none of downloading, downloaded, free, purchased or buyable
            // with credits shows the price string.
            vh.actionView.text = context.getString(R.string.downloading)
        } else if (route.isDownloaded) {
            vh.actionView.text = context.getString(R.string.download)
        } else if (route.isFree) {
            vh.actionView.text = context.getString(R.string.free)
        } else if (route.isPurchased) {
            vh.actionView.text = context.getString(R.string.start)
        } else if (requiresPurchase(route)) {
            vh.actionView.text = context.getString(R.string.purchase)
        } else {
            vh.actionView.text = priceStr
        }

        // Wishlist
        if (route.isWishListed) {
            vh.wishlistIcon.setImageResource(R.drawable.ic_bookmark)
        } else {
            vh.wishlistIcon.setImageResource(R.drawable.ic_bookmark_outline)
        }

        // Edit vs Wishlist icon (editor/owner sees edit icon)
        val author = route.author
        // When the signed-in user's id matches the author's, the card shows the edit icon in place
        // of the wishlist icon.
        if (author != null && author.id == AppPrefs.getUserId()) {
            vh.editIcon.visibility = View.VISIBLE
            vh.wishlistIcon.visibility = View.GONE
        } else {
            vh.editIcon.visibility = View.GONE
            vh.wishlistIcon.visibility = View.VISIBLE
        }

        // Download icon/label
        if (route.isDownloaded) {
            vh.downloadIcon.setImageResource(R.drawable.ic_cancel)
            vh.downloadLabel.text = context.getString(R.string.delete)
        } else {
            vh.downloadIcon.setImageResource(R.drawable.ic_download)
            vh.downloadLabel.text = context.getString(R.string.download_label)
        }

        // INVISIBLE keeps the hidden layout's space, so the card's size stays the same whichever
        // of the two layouts shows.
        if (route.isPurchased || route.isDownloaded) {
            vh.downloadLayout.visibility = View.VISIBLE
            vh.purchaseLayout.visibility = View.INVISIBLE
        } else {
            vh.downloadLayout.visibility = View.INVISIBLE
            vh.purchaseLayout.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_route, parent, false)
        // Each holder gets the adapter's listener, so all rows report to one callback.
        return RouteViewHolder(view, listener)
    }

    /**
     * True only for a route that is neither purchased nor free while the account has positive
     * swfCredits or positive credit for the route's city; in that case the label reads purchase
     * and not the price.
     */
    private fun requiresPurchase(route: Tour): Boolean {
        return !route.isPurchased &&
                !route.isFree &&
                (getAccount()!!.swfCredits > 0 || getAccount()!!.getTotalCreditByCity(route.city.cityId) > 0)
    }

    /**
     * A count of 0 picks no_rating, 1 picks one_rating and anything else picks other_rating, for
     * example 7 filled into that template; bold tags are removed before formatting.
     */
    private fun getRatingText(rating: Int): String {
        return when {
            rating == 0 -> context.getString(R.string.no_rating)
            1 == rating -> String.format(
                context.getString(R.string.one_rating).replace("<b>", "").replace("</b>", ""), rating)
            else -> String.format(
                context.getString(R.string.other_rating).replace("<b>", "").replace("</b>", ""), rating)
        }
    }

    // ── ViewHolder ────────────────────────────────────────────────────────────

    class RouteViewHolder(itemView: View, private val listener: OnRouteClickListener)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val container: View = itemView.findViewById(R.id.container)
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val summaryView: TextView = itemView.findViewById(R.id.summaryView)
        val titleView: TextView = itemView.findViewById(R.id.titleView)
        val durationView: TextView = itemView.findViewById(R.id.durationTextView)
        val actionView: TextView = itemView.findViewById(R.id.actionView)
        val languageFlag: ImageView = itemView.findViewById(R.id.languageFlag)
        val transportIcon: ImageView = itemView.findViewById(R.id.transportImage)
        val languageName: TextView = itemView.findViewById(R.id.languageTextView)
        val transportName: TextView = itemView.findViewById(R.id.transportTextView)
        val distanceView: TextView = itemView.findViewById(R.id.distanceTextView)
        val wishlistIcon: ImageView = itemView.findViewById(R.id.wishlistIcon)
        val ratingBar: RatingBarVectorFix = itemView.findViewById(R.id.routeItemRatingBar)
        val ratingCountView: TextView = itemView.findViewById(R.id.routeItemRatingCountTextView)
        val purchaseLayout: View = itemView.findViewById(R.id.purchaseLayout)
        val downloadLayout: View = itemView.findViewById(R.id.downloadLayout)
        val downloadIcon: ImageView = itemView.findViewById(R.id.downloadIcon)
        val downloadLabel: AppCompatTextView = itemView.findViewById(R.id.downloadTextView)
        val editIcon: ImageView = itemView.findViewById(R.id.editIcon)
        private val menuButton: AppCompatImageView = itemView.findViewById(R.id.menuButton)

        /**
         * Registers this holder as the click handler for nine views, so onClick gets them all and
         * sorts them by id.
         */
        init {
            thumbnail.setOnClickListener(this)
            summaryView.setOnClickListener(this)
            container.setOnClickListener(this)
            titleView.setOnClickListener(this)
            durationView.setOnClickListener(this)
            actionView.setOnClickListener(this)
            wishlistIcon.setOnClickListener(this)
            transportIcon.setOnClickListener(this)
            menuButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (v.id in intArrayOf(
                    R.id.thumbnail, R.id.summaryView, R.id.container, R.id.titleView,
                    R.id.durationTextView, R.id.actionView, R.id.wishlistIcon,
                    R.id.transportImage, R.id.routeItemRatingBar,
                    R.id.routeItemRatingCountTextView, R.id.menuButton, R.id.routeItemLayout
                )) {
                // adapterPosition can be RecyclerView.NO_POSITION while a layout update is
                // pending, so the listener may receive -1.
                listener.onRouteClick(v, adapterPosition)
            }
        }

        /**
         * The caller receives the clicked view, so it can tell the action, wishlist, menu and
         * other targets apart by the view's id.
         */
        interface OnRouteClickListener {
            fun onRouteClick(caller: View?, adapterPosition: Int)
        }
    }
}
