package app.filter

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import app.media.DownloadedRoutesLoader
import app.util.Analytics
import app.util.AppPrefs
import app.util.TourRepository
import app.util.SolleDorUtils as CommonUtils
import callbacks.ReviewPrompt
import app.broadcast.ApiClient
import me.solledor.android.R
import me.solledor.android.activity.CommentActivity
import me.solledor.android.activity.DownloadManagerActivity
import me.solledor.android.activity.GetDirectionActivity
import me.solledor.android.activity.RouteDetailActivity
import me.solledor.android.activity.StartTourActivity
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.model.FilterOption
import me.solledor.android.model.RouteStatus
import me.solledor.android.model.Tour
import me.solledor.android.model.event.RouteBookmark
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Library screen that lists the user's routes in pages, with filter chips, a per-row menu,
 * swipe-to-delete while delete mode is on, and social header icons. Requests go out through
 * presenter.deliver with a numeric code and a Bundle, and route results come back through
 * showRoutes. The fragment registers on ApiClient.eventBus in onAttach and unregisters in
 * onDestroy.
 */
class LibraryFragment : BaseFragment(), View.OnClickListener {

    private lateinit var vLoading: View
    private var filterList: RecyclerView? = null
    private var routeList: RecyclerView? = null
    private var routeAdapter: RouteAdapter? = null
    private var facebookIcon: ImageView? = null
    private var tiktokIcon: ImageView? = null
    private var youtubeIcon: ImageView? = null
    private var instagramIcon: ImageView? = null

    /**
     * FilterListener keeps these four flags exclusive: switching one filter on clears the others,
     * and deleteMode is cleared whenever ownedOnly, wishlistedOnly or createdByMe ends up on.
     */
    private var deleteMode = false
    private var ownedOnly = false
    private var wishlistedOnly = false
    private var createdByMe = false
    /**
     * Arguments captured in onAttach; resetAndLoad hands them unchanged to presenter.deliver.
     */
    private var savedArgs: Bundle? = null

    /**
     * Paging state. page is the 1-based page that loadRoutes sends. reachedEnd stops the scroll
     * listener once a short page has arrived. loadingMore blocks repeat requests until showRoutes
     * runs.
     */
    private var page = 1
    private var reachedEnd = false
    private var loadingMore = false
    /**
     * Adapter position of the row picked for deletion, set by a swipe or by the menu's delete
     * item. -1 means no row has been picked yet.
     */
    private var selectedPosition = -1

    /**
     * Left-swipe-only callback. FilterListener attaches it to routeList only while deleteMode is
     * on. Dragging is refused, and a swipe opens the delete confirmation.
     */
    private val swipeCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT, ItemTouchHelper.LEFT) {
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Half the row height, used to place the label. For a 96 px row the label centre
                // sits 48 px left of the right edge.
                val cutSize: Float = (viewHolder.itemView.bottom.toFloat() - viewHolder.itemView.top.toFloat()) / 2
                val paint = Paint()
                val rect: RectF

                paint.color = Color.parseColor("#D32F2F")
                // The red background grows from the right edge by the swipe distance. dX is
                // negative on a left swipe, so right + dX lies left of the edge.
                rect = RectF(viewHolder.itemView.right + dX, viewHolder.itemView.top.toFloat(),
                        viewHolder.itemView.right.toFloat(), viewHolder.itemView.bottom.toFloat())
                c.drawRect(rect, paint)

                val p = Paint()
                p.color = Color.WHITE
                // The text size is scaled by screen density, for example 48 px at density 2.
                p.textSize = 24 * resources.displayMetrics.density
                p.textAlign = Paint.Align.CENTER

                // A zero-width rect at the row's right edge, used only as the anchor for the label
                // position.
                val r = RectF(viewHolder.itemView.right.toFloat(), viewHolder.itemView.top.toFloat(), viewHolder.itemView.right.toFloat(),
                        viewHolder.itemView.bottom.toFloat())
                // Align.CENTER centres the text on the x coordinate. The baseline sits half a row
                // down plus a fixed 24 px.
                c.drawText(getString(R.string.delete), r.left - cutSize, r.top + cutSize + 12 * 2, p)
            }
            // super draws the translated row after the red background, so the red shows only where
            // the row has slid away.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            // Returning false disables drag reordering.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
            // The position is kept in the field because onDeleteConfirmed runs later, from the
            // dialog callback, and reads it there.
            selectedPosition = viewHolder.adapterPosition;
            // The row is redrawn so it returns to place if the dialog is dismissed.
            routeAdapter?.notifyItemChanged(selectedPosition)

            // The callback only allows LEFT swipes, so this branch is the one taken.
            if (swipeDir == ItemTouchHelper.LEFT) {
                val item = routeAdapter?.getRoutes()?.get(selectedPosition)
                item?.let { confirmDeleteRoute(it) }
            }
        }
    }

    /**
     * Fills the route title into the localized confirm template. onDeleteConfirmed runs only
     * through the trailing lambda given to showConfirmDialog.
     */
    private fun confirmDeleteRoute(route: Tour) {
        val message = String.format(getString(R.string.delete_route_confirm), route.title)
        CommonUtils.showConfirmDialog(activity, "", message,
            getString(R.string.action_ok), getString(R.string.dismiss)) {
            onDeleteConfirmed(route)
        }
    }

    /**
     * In delete mode RouteAdapter.removeRoute deletes the files, clears the full flag and drops
     * the row. Otherwise the route's files are deleted, the route is saved with the full flag off,
     * and the row is redrawn in place.
     */
    private fun onDeleteConfirmed(route: Tour) {
        // Delete mode removes the row at selectedPosition rather than looking up the passed route,
        // and the -1 guard skips removal when no row was picked.
        if (deleteMode) {
            if (selectedPosition > -1) {
                routeAdapter?.removeRoute(selectedPosition)
                routeAdapter?.notifyItemRemoved(selectedPosition)
            }
        } else {
            CommonUtils.deleteRouteFiles(requireContext(), route.id)
            TourRepository.saveRouteWithFullFlag(route, false)
            // This path also redraws at selectedPosition, so a swipe or the menu must have set it
            // before the dialog opened.
            routeAdapter?.notifyItemChanged(selectedPosition)
        }
    }

    // Runs the share action picked in the route action dialog
    private fun onRouteActionChosen(currentRoute: Tour, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // The choice comes from the list's checked item because which is the positive-button id
        // here. Indices follow the options array in showRouteActions: 0 Facebook, 1 Twitter, 2
        // email, 3 copy link.
        val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
        when (selectedPosition) {
            0 -> {
                val linkContent = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(CommonUtils.getRouteShareUrl(currentRoute))).build()
                val shareDialog = ShareDialog(requireActivity())
                // The Facebook dialog appears only when the SDK reports it can show link content;
                // otherwise nothing happens.
                if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                    shareDialog.show(linkContent)
                }
            }
            1 -> CommonUtils.shareRouteOnTwitter(requireActivity(), currentRoute)
            2 -> CommonUtils.shareRouteByEmail(requireActivity(), currentRoute)
            3 -> {
                // Puts the route share URL on the clipboard as plain text, labelled with the share
                // dialog title.
                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(
                    getString(R.string.activity_share_dialog_title), CommonUtils.getRouteShareUrl(currentRoute)))
                //Action Copy Link to clipboard
            }
        }
    }

    /**
     * Opens the download manager with downloadType 2 and records in the session that the download
     * check was done. Nothing happens when the fragment is detached, since requireActivity would
     * throw.
     */
    private fun openDownloadManager() {
        if (isAdded) {
            val options = Bundle().apply { putInt("downloadType", 2) }
            val intent = Intent(activity, DownloadManagerActivity::class.java).apply {
                putExtras(options)
            }
            requireActivity().startActivity(intent)
            session.isCheckedDownloadAlready = true
        }
    }

    /**
     * Cancel path of the re-download dialog. It records the same session flag as
     * openDownloadManager without opening anything.
     */
    private fun markDownloadPromptShown() {
        session.isCheckedDownloadAlready = true
    }

    // Detects downloaded routes whose files are gone from the device
    @Suppress("DEPRECATION")
    private fun syncDeletedRoutes() {
        // Does nothing while offline; loadData makes the same check before calling here.
        if (!CommonUtils.isNetworkConnectedOrConnecting(context)) return

        // The session list is read before the loader starts, so the comparison uses this snapshot.
        val downloadedRouteList = session.routeNewestList
        // DownloadedRoutesLoader runs as an async task. Its callback passes the downloaded file
        // names, together with the snapshot, to onDeletedRoutesLoaded.
        DownloadedRoutesLoader(
            DownloadedRoutesLoader.RouteListCallback { downloadedFileNames ->
                onDeletedRoutesLoaded(downloadedRouteList, downloadedFileNames)
            }).execute()
    }

    private fun onDeletedRoutesLoaded(downloadedRouteList: List<Tour?>?,
                                     downloadedFileNames: List<String>?) {
        val messageRoutes = StringBuilder()
        val deletedRouteList = ArrayList<Tour>()

        // A per-user preference key built from the stored user name.
        val LIST_DELETED_IDS = String.format("deleted_ids_of_%s", AppPrefs.getUserName())
        val deletedIds: List<String>? = AppPrefs.loadStringArray(LIST_DELETED_IDS).asList()

        // find deleted routes
        for (route in downloadedRouteList!!) {
            if (deletedIds != null && downloadedFileNames != null && route != null && route.id != null
                && !downloadedFileNames.contains(route.id)) {
                deletedRouteList.add(route)

                // Each lost route adds one bullet line with its title. Together they fill the
                // placeholder in the already_downloaded_routes_lost text.
                val message = String.format("• %s\n", route.title)

                messageRoutes.append(message)
            }
        }

        if (deletedRouteList.isNotEmpty()) {
            // getString below needs an attached fragment, so this stops quietly once detached.
            if (!isAdded) return
            // The first lost route becomes the session's current route, so the download
            // manager can open on it.
            val firstRoute = deletedRouteList.first()
            session.currentRoute = firstRoute
            // Suggest re-downloading the lost routes
            val message = String.format(getString(R.string.already_downloaded_routes_lost),
                messageRoutes)
            // The dialog shows only while the newly-dialog flag is set. Start opens the download
            // manager and Cancel only marks the prompt as seen. Any exception while showing it is
            // swallowed.
            if (AppPrefs.isNeedShowNewlyDialog()) {
                // showing dialog about which route(s) need to re-download.
                try {
                    CommonUtils.showAlertDialogWithCallbacks(activity,
                        getString(R.string.re_download),
                        message,
                        getString(R.string.start),
                        getString(R.string.action_cancel),
                        null,
                        {
                            openDownloadManager()
                        }, {
                            markDownloadPromptShown()
                        })
                } catch (e: Exception) {
                }
            }
            // The prompt flag is cleared even when the dialog was not shown or failed to show.
            AppPrefs.setNeedShowNewlyDialog(false)
        }
    }

    /**
     * Filter chips in display order. Their ids 1 to 4 go to toggleFilter when a chip is selected.
     */
    private fun buildFilterItems() = arrayListOf (
        FilterOption(1, R.drawable.ic_heart, getString(R.string.wishlist)),
        FilterOption(2, R.drawable.ic_plus, getString(R.string.create)),
        FilterOption(3, R.drawable.offline_filter, getString(R.string.offline)),
        FilterOption(4, R.drawable.ic_lock, getString(R.string.locked)),
    )

    /**
     * Logged-in users only. On every resume this sends the fixed days_ago value "14", as a string,
     * through presenter.deliver with code 127.
     */
    private fun trackDaysAgo() {
        if (!session.isLoggedIn) return
        val args = Bundle().apply {
            putString("days_ago", "14")
        }
        presenter.deliver(127, args)
    }

    // Opens the social pages
    override fun onClick(v: View?) {
        // Each header icon opens its own fixed social profile in an outside app. Clicks on other
        // view ids are ignored.
        when (v?.id) {
            R.id.fb_header_icon -> openSocialLink("https://www.facebook.com/sampletours")
            R.id.youtube_header_icon -> openSocialLink("https://www.youtube.com/@SampleTours")
            R.id.tiktok_header_icon -> openSocialLink("https://www.tiktok.com/@sampletours")
            R.id.instagram_header_icon -> openSocialLink("https://www.instagram.com/sampletours/")
        }
    }

    /**
     * Both request helpers ignore the dialog and button id. They use request code 12, the same
     * code as the direct request in checkLocationPermissions.
     */
    private fun requestFineLocation(dialog: DialogInterface, id: Int) {
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ), 12)
    }

    private fun requestBackgroundLocation(dialog: DialogInterface, id: Int) {
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION), 12
        )
    }

    // Open Post Comments for route
    private fun openComment(toRoute: Tour) {
        // If put fails, the error is ignored and the event is still logged, with whatever
        // properties were set.
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Screen", "Route List Screen")
        } catch (exception: Exception) {
        }
        Amplitude.getInstance().logEvent("Post Comment", eventProperties)

        // CommentActivity is given no extras, so currentRoute is set first for it.
        session.currentRoute = toRoute
        val commentIntent = Intent(requireContext(), CommentActivity::class.java)
        startActivity(commentIntent)
    }

    /**
     * Sets both selectionRoute and currentRoute, then opens the download manager with the same
     * downloadType 2 extras as openDownloadManager. Unlike that method, it does not set
     * isCheckedDownloadAlready.
     */
    private fun openDownloads(route: Tour?) {
        session.selectionRoute = route
        session.currentRoute = route
        val options = Bundle().apply { putInt("downloadType", 2) }
        val intent = Intent(requireContext(), DownloadManagerActivity::class.java).apply {
            putExtras(options)
        }
        startActivity(intent)
    }

    private fun attachScrollListener() {
        // Infinite scroll. When the last visible row is the adapter's last row, the next page is
        // scheduled and loadingMore is set, so later scroll events do nothing until showRoutes
        // clears it.
        routeList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val adapters = routeAdapter ?: return

                // do nothing if all have reached, or is in scrolling
                if (reachedEnd || loadingMore) return

                if (layoutManager != null) {
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    // For example, with 10 routes loaded, showing position 9 schedules page 2.
                    if (lastVisibleItemPosition == adapters.getRoutes().size - 1) {
                        scheduleNextPage()
                        loadingMore = true
                    }
                }
            }
        })
    }

    private fun scheduleNextPage() {
        routeAdapter ?: return
        // page is increased before the request goes out. showRoutes steps it back if the result is
        // null. Handler() posts to the current thread's looper after 500 ms.
        page++
        Handler().postDelayed({ loadRoutesDelayed() }, 500)
    }

    private fun loadRoutesDelayed() {
        loadRoutes()
    }

    private fun openRouteMenu(anchor: View, route: Tour, pos: Int) {
        val popup = PopupMenu(requireContext(), anchor)
        // Which menu inflates depends on route.isDownloaded.
        if(route.isDownloaded) popup.menuInflater.inflate(R.menu.context_menu_for_route, popup.menu)
        else popup.menuInflater.inflate(R.menu.context_menu_for_route_not_downloaded, popup.menu)

        // Most actions store the route in session.currentRoute before launching, because the
        // launched screens and ReviewPrompt are given no route directly.
        popup.setOnMenuItemClickListener { item: MenuItem? ->
            when (item!!.itemId) {
                R.id.menu_share -> {
                    session.currentRoute = route
                    showRouteActions(route)
                }
                R.id.menu_get_directions -> {
                    session.currentRoute = route
                    startActivity(Intent(requireContext(), GetDirectionActivity::class.java))
                }
                R.id.menu_view_details -> {
                    session.currentRoute = route
                    val intent = Intent(requireContext(), RouteDetailActivity::class.java)
                    intent.putExtra("source", "Library Screen")
                    startActivity(intent)
                }
                R.id.menu_manage_downloads -> openDownloads(route)
                R.id.menu_delete -> {
                    selectedPosition = pos
                    confirmDeleteRoute(route)
                }
                R.id.menu_post_comments -> openComment(route)
                R.id.menu_post_rating -> {
                    // onActivityResult sets canRate to 0 after a rating. A route with 0 gets a
                    // plain message dialog instead of the review prompt.
                    if(route.canRate==0) {
                        CommonUtils.showSimpleDialog(requireActivity(), null, null,
                            getString(R.string.leave_a_comment),
                            getString(R.string.ok), null, null,
                            -10000)
                    } else {
                        session.currentRoute = route
                        ReviewPrompt.show(requireActivity())
                    }
                }
            }
            // Returning true marks each click as handled.
            true
        }

        try {
            // Reflection reaches PopupMenu's private mPopup field and calls setForceShowIcon(true)
            // so the menu icons appear. Any failure is ignored, and finally still shows the menu.
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            val menuPopupHelper = field.get(popup)
            val setForceIcons = menuPopupHelper.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java)
            setForceIcons.invoke(menuPopupHelper, true)
        } catch (e: Exception) {
            // ignore failures
        } finally {
            popup.show()
        }
    }

    fun showRoutes(routes: ArrayList<Tour>?) {
        // A null result, a failed request, releases the loadingMore lock and steps back a page,
        // so the next scroll asks for it again.
        if(routes==null) {
            loadingMore = false
            if (page > 1) page--
            return
        }

        // Fewer routes than the 10 per_page that loadRoutes asks for marks the last page. For
        // example, 7 routes on page 3 sets reachedEnd.
        if(routes.size<10) reachedEnd = true
        // The first page replaces the list and scrolls to the top. Later pages append. Both
        // release the loadingMore lock.
        if(page==1) {
            routeAdapter?.replaceRoutes(routes)
            routeList?.scrollToPosition(0)
            loadingMore = false
        } else {
            routeAdapter?.appendRoutes(routes)
            loadingMore = false
        }
    }

    fun showRouteActions(currentRoute: Tour) {
        // Offline, only a message dialog with code 10005 is shown and no share options appear.
        if (!CommonUtils.isNetworkConnected(requireContext())) {
            // Warning about not connected to the internet
            CommonUtils.showSimpleDialog(activity, null, null,
                getString(R.string.dialog_failed_connection), getString(R.string.ok),
                null, null, 10005)
            return
        }

        val alertBuilder = AlertDialog.Builder(requireContext())
        val options = arrayOf<CharSequence>(
            getString(R.string.share_on_facebook), getString(R.string.share_on_twitter),
            getString(R.string.send_email), getString(R.string.copy_link)
        )
        // The first option is preselected and the items have no listener, so the choice is read
        // from the list when OK is pressed.
        alertBuilder.setSingleChoiceItems(options, 0, null)
            .setPositiveButton(getString(R.string.ok)) { dialog, which ->
                onRouteActionChosen(currentRoute, dialog, which)
            }
            .show()
    }

    /**
     * vLoading is lateinit. A call before onCreateView throws
     * UninitializedPropertyAccessException, which the catch prints instead of rethrowing.
     */
    fun setLoadingVisible(show: Boolean) {
        try {
            if (show) {
                this.vLoading.visibility = View.VISIBLE
            } else {
                this.vLoading.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun bindData(data: Any) {
        // noop
    }

    /**
     * Builds a bracketed, comma-joined list of downloaded route ids without spaces or quotes. Ids
     * 4, 9 and 12 give "[4,9,12]", and no ids give "[]".
     */
    fun buildIdsParam(): String {
        val ids = TourRepository.getDownloadedRouteIds()

        val len = ids.size
        var param = "["

        for (index in 0 until len) {
            if(index==0) {
                param +=ids[index]
            } else {
                param += "," + ids[index]
            }
        }
        param +="]"
        return param
    }

    /**
     * Only starts the lost-routes check, and only when online with the newly-dialog flag set.
     */
    override fun loadData() {
        if(CommonUtils.isNetworkConnectedOrConnecting(context)) {
            if(AppPrefs.isNeedShowNewlyDialog()) {
                syncDeletedRoutes()
            }
        }
    }

    /**
     * Runs in order: login check, GPS check, permission check, then StartTourActivity. Each failed
     * step stops the method, and the GPS warning uses code 10001.
     */
    fun checkLocationPermissions() {
        if(!session.isLoggedIn) return

        // When GPS is disabled, show the warning dialog
        if (!CommonUtils.isGpsProviderEnabled(activity)) {
            CommonUtils.showSimpleDialog(activity, null, null,
                getString(R.string.requires_loaction_permission_and_gps_turn_on),
                getString(R.string.action_ok), null, getString(R.string.cancel), 10001)
            return
        }

        // Request location permission using own prompts.
        if(context==null || activity==null) return

        // Below Q, a missing fine-location permission is requested with code 12 and the method
        // returns, so the tour does not start on this tap. On Q and above this block is skipped
        // and the tour starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    builder.setCancelable(true)
                    builder.setTitle(getString(R.string.permission_necessary))
                    builder.setMessage(getString(R.string.location_permission_message))
                    builder.setPositiveButton(android.R.string.yes
                    ) { dialog, id -> requestFineLocation(dialog, id) }
                    val dialog = builder.create()
                    dialog.show()
                } else {
                    ActivityCompat.requestPermissions(requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION), 12)
                }
                return
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                builder.setCancelable(false)
                builder.setTitle(getString(R.string.permission_necessary))
                builder.setMessage(getString(R.string.location_permission_message))
                builder.setPositiveButton(android.R.string.yes
                ) { dialog, id -> requestBackgroundLocation(dialog, id) }
                val dialog = builder.create()
                dialog.show()
                return
            }

        }

        val rcIntent = Intent(requireContext(), StartTourActivity::class.java)
        startActivity(rcIntent)
    }

    override fun resetMainUi() {
        super.resetMainUi()

        // Sets the title bar to the routes title after the base reset.
        navigateTo(getString(R.string.title_bar_route))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.tag("LibraryFragment")
            .d("[onActivityResult] CALLED: requestCode %d | resultCode %d", requestCode, resultCode)

        when (requestCode) {
            // Only result code 20002 for request 10002 is handled. A rating of 0 means nothing was
            // chosen.
            10002 -> if(resultCode==20002) {
                val args = Bundle()
                val rating = data?.getIntExtra("rating", 0)

                // Do nothing if nothing was selected
                if(rating==0) return

                session.currentRoute.let {
                    // Map the rating to new average
                    val currentAverage = it.ratingAverage
                    val ratingCount: Int = it.totalNumberOfRatings
                    // Running average. An average of 4.0 over 3 ratings plus a new 5 gives (12 +
                    // 5) / 4 = 4.25, and the count becomes 4.
                    val newAverage: Float = (currentAverage * ratingCount + rating!!) / (ratingCount + 1)

                    it.ratingAverage = newAverage
                    it.totalNumberOfRatings = ratingCount + 1
                }
                // The Intent is posted on the in-app event bus, not sent as a system broadcast.
                val intent = Intent("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AFTER_RATING")
                ApiClient.eventBus.post(intent)

                // Remember route rating not to ask again
                session.currentRoute.canRate = 0

                // The local copy is updated before the network check, so it changes whether the
                // server call happens now or later.
                TourRepository.updateRouteRatings(session.currentRoute)
                // Offline, "id:rating" pairs are queued in AppPrefs joined by ";". "" becomes
                // "r1:5", then "r1:5;r2:3". The server call and tracking are skipped.
                if (!CommonUtils.isNetworkConnectedOrConnecting(requireContext())) {
                    // Save the route rating in AppPrefs to upload in the future
                    var routesRating: String = AppPrefs.getRouteRating()

                    // Concat the ':' and ';' separators to the new routeId and rating
                    if(routesRating=="") routesRating = session.currentRoute.id + ":" + rating
                    else routesRating += ";" + session.currentRoute.id + ":" + rating

                    AppPrefs.setRouteRating(routesRating)
                    return
                }

                // Notify to server
                args.putString("id", session.currentRoute.id)
                args.putString("score", rating.toString())
                args.putString("dimension", "rating")
                presenter.deliver(116, args)

                // Tracking a rating.
                val eventProperties = JSONObject()
                try {
                    eventProperties.put("Name", session.currentRoute.title)
                    eventProperties.put("Rating value", rating)
                } catch (e: JSONException) {
                }
                Amplitude.getInstance().logEvent("Give rating", eventProperties)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The isRegistered guard stops a second registration when the fragment attaches again.
        if (!ApiClient.eventBus.isRegistered(this)) ApiClient.eventBus.register(this)
        // The presenter is rebuilt on each attach, before any load call can use it.
        presenter = RoutePresenter(this, session)
        savedArgs = arguments
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_library, container, false)
        setMainBarVisible(false)
        // Both RecyclerViews use LinearLayoutManager: horizontal for the chips, vertical for the
        // routes.
        needsRefresh = true

        filterList = view.findViewById(R.id.filter_list)
        routeList = view.findViewById(R.id.route_list)
        vLoading = view.findViewById(R.id.progress_overlay)

        facebookIcon = view.findViewById(R.id.fb_header_icon)
        youtubeIcon = view.findViewById(R.id.youtube_header_icon)
        tiktokIcon = view.findViewById(R.id.tiktok_header_icon)
        instagramIcon = view.findViewById(R.id.instagram_header_icon)

        facebookIcon?.setOnClickListener(this)
        youtubeIcon?.setOnClickListener(this)
        tiktokIcon?.setOnClickListener(this)
        instagramIcon?.setOnClickListener(this)

        val filterLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        filterList?.layoutManager = filterLayoutManager

        // Setup layout manager with adapter for route list
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        routeList?.layoutManager = layoutManager

        val filterItems = buildFilterItems()

        val filterAdapter = FilterAdapter(requireContext())
        // The swipe helper is created here but stays detached. FilterListener attaches it to
        // routeList only when delete mode turns on.
        ItemTouchHelper(swipeCallback).also { helper ->
            filterAdapter.setItems(filterItems)
            filterAdapter.setItemClickListener(FilterListener(filterAdapter, helper))
            filterList?.adapter = filterAdapter
        }

        // Initialize and display routes in the library.
        routeAdapter = RouteAdapter(requireContext(), object : RouteAdapter.RouteViewHolder.OnRouteClickListener {
            override fun onRouteClick(caller: View?, adapterPosition: Int) {
                val adapters = routeAdapter ?: return

                val routes = adapters.getRoutes()
                // Ignores empty lists, negative positions, null entries and pinned section rows.
                if (routes.isEmpty() || adapterPosition < 0) return

                val route = routes[adapterPosition] ?: return
                if (route.isPinnedSection) return

                // A click on the heart toggles the wishlist state
                if (caller != null && caller.id == R.id.wishlistIcon) {
                    // Flips the wishlist state, redraws the row and sends the route id with code
                    // 155.
                    route.setWishListed(requireContext(), !route.isWishListed, route)

                    adapters.notifyItemChanged(adapterPosition)
                    val info = Bundle().apply { putString("route_id", route.id) }
                    presenter.deliver(155, info)

                    // Remove the item from the wishlist filter once it has no heart
                    if(!route.isWishListed && wishlistedOnly) {
                        routeAdapter?.removeRoute(adapterPosition)
                        adapters.notifyItemRemoved(adapterPosition)
                    }
                    return
                } else if (caller != null && caller.id == R.id.menuButton) {
                    routeAdapter?.getRoutes()?.get(adapterPosition)?.let {
                        openRouteMenu(caller, it, adapterPosition)
                    }
                    return
                }

                val args = Bundle().apply{ putString("id", route.id.toString()) }
                session.currentRoute = route

                // A downloaded route that AppPrefs reports as redeemed opens details; any other
                // downloaded route goes through checkLocationPermissions toward the tour. A route
                // that is not downloaded opens details.
                if(route.isDownloaded) {
                    if(AppPrefs.isRedeemedDownloadTour(route.id)) {
                        val intent = Intent(requireContext(), RouteDetailActivity::class.java)

                        intent.putExtra("source", "Library Screen")
                        startActivity(intent)
                    } else {
                        checkLocationPermissions()
                    }
                } else {
                    val intent = Intent(requireContext(), RouteDetailActivity::class.java)

                    intent.putExtra("source", "Library Screen")
                    startActivity(intent)
                }
            }
        })

        routeList?.adapter = routeAdapter
        attachScrollListener()

        // Online, loadRoutes runs with the current filters. Offline, resetAndLoad runs, which also
        // sets reachedEnd so scrolling never asks for more.
        if (CommonUtils.isNetworkConnectedOrConnecting(requireContext())) loadRoutes()
        else resetAndLoad()

        return view
    }

    override fun onDestroy() {
        // Unregisters here, pairing with the registration in onAttach.
        ApiClient.eventBus.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: RouteBookmark) {
        val adapters = routeAdapter ?: return
        // Applies a bookmark change from elsewhere to the matching route by id.
        adapters.setWishListed2(event.routeId, event.isBookmark)
    }

    // Refresh state button when the download was completed
    @Subscribe
    fun onReceiveDownloadState(intent: Intent?) {
        // Only the download-state action counts, and only when session.downloadType is not 1.
        if(intent!!.action=="me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE"
            && session.downloadType!=1) {
            val currentRoute = session.currentRoute
            val downloadRoute = session.downloadRoute

            // When both routes are known and their ids differ, the event is ignored. When
            // downloadRoute is null, currentRoute is still refreshed.
            if(currentRoute!=null && downloadRoute!=null) {
                // Ignore the state of another route's download
                if(currentRoute.id!=downloadRoute.id) return
            }
            val adapters = routeAdapter ?: return

            // Refresh item UI only for the current route
            if (currentRoute == null) return
            adapters.refreshRoute(currentRoute.id)
        }
    }

    override fun onResume() {
        super.onResume()

        // Sends the days_ago tracking on every resume, including the first.
        trackDaysAgo()
    }

    override fun onLoggedOutState() {
        super.onLoggedOutState()

        // A logged-out state hides the route list; loadRoutes also does nothing while logged out.
        this.routeList?.visibility = View.GONE
    }

    // Opens a social page
    fun openSocialLink(link: String?) {
        // A null link does nothing. Otherwise the outbound click is tracked and the link opens in
        // a new task.
        link?.let {
            Analytics.trackSocialOutbound(it)

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    fun loadRoutes() {
        // Nothing is sent while logged out, so paging state stays as it is.
        if(!session.isLoggedIn) return

        val args = Bundle().apply {
            putBoolean("purchase", true)
            // The owned filter also sends the downloaded ids string from buildIdsParam.
            if(ownedOnly) {
                putBoolean("owned", true)
                putString("ids", buildIdsParam())
            }
            putBoolean("wishlisted", wishlistedOnly)
            putBoolean("created_by_me", createdByMe)
            // Page and page size are sent as strings. The location comes from the session's last
            // known location, with results sorted by distance.
            putString("page", "$page")
            putString("per_page", "10")
            putString("lat", session.lastKnownLocation.latitude.toString())
            putString("lng", session.lastKnownLocation.longitude.toString())
            putString("sort", "distance")
        }
        presenter.deliver(102, args)
    }

    fun resetAndLoad() {
        // reachedEnd is set to true, so the scroll listener never asks for another page after this
        // load.
        page = 1
        reachedEnd = true

        // Sends the saved fragment arguments, which may be null, with code 132 instead of the
        // filter parameters.
        presenter.deliver(132, savedArgs)
    }

    companion object {
        @JvmStatic
        fun newInstance(params: Bundle?) = LibraryFragment().apply { arguments = params }
    }

    // Applies the filter chosen in the library filter list.
    inner class FilterListener(private val adapter: FilterAdapter, private val helper: ItemTouchHelper):
        FilterAdapter.ItemClickListener {
        override fun onItemSelected(data: FilterOption) {
            // Toggles the chip's selected look and scrolls the chips back to the start.
            this.adapter.toggleFilter(data.id)
            filterList?.scrollToPosition(0)

            // The DOWNLOADED chip toggles delete mode. Turning it on runs resetAndLoad, clears the
            // other filters and attaches the swipe helper. Turning it off reloads page 1 with the
            // current filters and detaches the helper.
            if(data.type==RouteStatus.DOWNLOADED) {
                deleteMode = !deleteMode
                if(deleteMode) {
                    resetAndLoad()
                    ownedOnly = false
                    wishlistedOnly = false
                    createdByMe = false
                    helper.attachToRecyclerView(routeList)
                } else {
                    page = 1
                    reachedEnd = false
                    loadRoutes()
                    helper.attachToRecyclerView(null)
                }
            } else {
                // Each other chip toggles its own flag and clears the rest when switched on. A
                // second tap turns it off and leaves no filter set.
                if(data.type==RouteStatus.NOT_DOWNLOADED) {
                    ownedOnly = !ownedOnly
                    if(ownedOnly) {
                        wishlistedOnly = false
                        createdByMe = false
                    }
                } else if(data.type==RouteStatus.WISHLISTED) {
                    wishlistedOnly = !wishlistedOnly
                    if(wishlistedOnly) {
                        ownedOnly = false
                        createdByMe = false
                    }
                } else {
                    createdByMe = !createdByMe
                    if(createdByMe) {
                        wishlistedOnly = false
                        ownedOnly = false
                    }
                }
                // Any active filter ends delete mode. The list then reloads from page 1 with
                // paging unblocked, and swiping is detached.
                if(ownedOnly || wishlistedOnly || createdByMe) deleteMode = false
                page = 1
                reachedEnd = false
                loadRoutes()
                helper.attachToRecyclerView(null)
            }
        }

        /**
         * This clears every filter and reloads from page 1. The swipe helper is detached.
         */
        override fun onClear() {
            // The flags are cleared before loadRoutes, so the reload sends no filter.
            deleteMode = false
            helper.attachToRecyclerView(null)
            ownedOnly = false
            wishlistedOnly = false
            createdByMe = false

            page = 1
            reachedEnd = false

            loadRoutes()
        }
    }
}
