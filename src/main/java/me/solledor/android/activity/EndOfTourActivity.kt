/*
 * Runs the end-of-tour screen: a pager of up to five steps (rating, comment, profile, review and
 * an optional share page), a small audio player driven by intents to AppOverlayMusicPlayerService,
 * a route summary and an author block with a follow toggle. Server work goes through
 * EndOfTourHandler as numbered codes with Bundle payloads. Public methods such as onRatingSuccess,
 * setAuthor, revertFollowing and onSuccess let other code push results back into the screen. Media
 * state comes back as Intents on ApiClient.eventBus and is handled in onReceiveEvent, and step
 * changes go out on the same bus as CityList events. onCreate must set the content view, create
 * the handler and call bindViews before setupViews, because the lateinit views are used there.
 */
package me.solledor.android.activity

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager

import com.amplitude.api.Amplitude
import com.bumptech.glide.Glide
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import app.handler.EndOfTourHandler
import app.handler.Message2

import app.broadcast.ApiClient

import me.solledor.android.R
import me.solledor.android.SolleDorApp
import me.solledor.android.model.FeedbackForm
import me.solledor.android.model.Tour
import me.solledor.android.model.UserProfile2
import me.solledor.android.model.event.CityList
import me.solledor.android.model.event.CountryList
import me.solledor.android.model.event.DataEvent
import me.solledor.android.service.AppOverlayMusicPlayerService
import me.solledor.android.widget.EnhancedWrapContentViewPager

import app.util.Analytics
import app.util.AppPrefs
import app.util.ImageLoader2
import app.util.TourRepository
import app.util.SolleDorUtils

import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Most fields are lateinit views assigned in bindViews, so reading any of them earlier throws
 * UninitializedPropertyAccessException.
 */
class EndOfTourActivity : AppBaseActivity() {
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var scrollView: NestedScrollView
    private lateinit var waitingView: View
    private lateinit var ivRouteCover: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var dialogPlay: View
    private lateinit var ivPlay: ImageView
    private lateinit var tvRouteName: TextView
    private lateinit var tvRouteDistance: TextView
    private lateinit var tvRouteLocationCount: TextView
    private lateinit var ivClosePlayer: ImageView
    private lateinit var vEndAudioPlayer: View
    private lateinit var ivShare: ImageView
    private lateinit var ivStep1: AppCompatImageView
    private lateinit var ivStep2: AppCompatImageView
    private lateinit var ivStep3: AppCompatImageView
    private lateinit var ivStep4: AppCompatImageView
    private lateinit var ivStep5: AppCompatImageView
    private lateinit var vStep5: View
    private lateinit var tvStepSkip: AppCompatTextView
    private lateinit var tvStepTitle: AppCompatTextView
    private lateinit var tvAuthorName: AppCompatTextView
    private lateinit var tvFollowStatus: AppCompatTextView
    private lateinit var ivAuthorAvatar: AppCompatImageView
    private lateinit var ivFollowIcon: AppCompatImageView
    private lateinit var cstrlAuthor: ConstraintLayout
    private lateinit var llFollow: LinearLayoutCompat
    private lateinit var pager: EnhancedWrapContentViewPager
    private lateinit var llDistance: View
    /**
     * Profile-edit flags set through setImageChanged and setUserName. sendUserInfo reads them to
     * choose which fields to send, and hasChangedNames reads them to choose between a profile
     * update and a rating request.
     */
    private var imageChanged: Boolean = false
    private var isAnonymous: Boolean = false
    private var hasLastName: Boolean = false
    private var hasFirstName: Boolean = false
    /**
     * Created in onCreate. Calls that use !! on it throw NullPointerException if they run before
     * then.
     */
    private var serverClient: EndOfTourHandler? = null
    private var isEndTourManual: Boolean = false
    private var isForceRating: Boolean = false
    private var stepsAdapter: EndOfTourPagerAdapter? = null
    private var author: UserProfile2? = null
    private var isFollowed: Boolean = false
    private var serviceIntent: Intent? = null
    /**
     * Created while the activity is constructed, so it posts to the main thread. It is used only
     * to delay the first play request.
     */
    private val mHandler = Handler()
    private val delayMillis: Long = 100
    /**
     * Local player state: 1 playing, 2 paused from the button, 3 handled like 2, and 4 ended,
     * which handlePlayState sets. It is copied onto dialogPlay's tag_state tag after each change.
     */
    private var playState: Int = 1
    /**
     * Starts as route.rateValue in setupViews and is replaced by submitRating. isHighRated treats
     * 3 or more as high, and refreshSteps adds the share page only below 3.
     */
    private var ratingCount: Int = 1
    /**
     * Read again in onCreate, so it holds the app state's current route as of creation.
     */
    private var route: Tour = SolleDorApp.getInstance().appState.currentRoute
    private var currentStep: Int = 1
    private var firstName = ""
    private var lastName = ""
    private var imageUrl = ""
    private var comment = ""
    /**
     * Starts true and is cleared only by onRatingDone. isAwaitingRating returns it unchanged.
     */
    private var ratingDone = true
    private var stepTitles: ArrayList<String> = java.util.ArrayList()


    /**
     * Makes a 1-based step current, so showStep(4) selects pager index 3. It posts a CityList with
     * the step so bus listeners learn the position, then sets the heading; steps 4 and 5 choose it
     * by isHighRated, and any other number leaves it unchanged. When the page actually changes,
     * the pager listener calls this again with the same step. That second setCurrentItem targets
     * the page already shown, so it does not recurse again.
     */
    fun showStep(step: Int) {

        currentStep = step
        updateStepIcons(step)
        pager.setCurrentItem(step - 1, true)
        val cityList = CityList()
        cityList.pos = step
        ApiClient.eventBus.post(cityList)
        when (step) {
            1 -> {
                tvStepTitle.text = getString(2131952535)
            }
            2 -> {
                tvStepTitle.text = getString(2131952136)
            }
            3 -> {
                tvStepTitle.text = getString(2131952509)
            }
            4 -> {
                if (isHighRated()) {
                    tvStepTitle.text = getString(2131952560)
                } else {
                    tvStepTitle.text = getString(2131952516)
                }
            }
            5 -> {
                if (isHighRated()) {
                    tvStepTitle.text = getString(2131952613)
                } else {
                    tvStepTitle.text = getString(2131951684)
                }
            }
        }
    }

    /**
     * Rebuilds the page list: four fixed pages, plus share only when ratingCount is below 3, with
     * its indicator shown or hidden to match. For example, a rating of 2 gives five pages and a
     * rating of 4 gives four.
     */
    fun refreshSteps() {
        stepTitles.clear()
        stepTitles = java.util.ArrayList()
        stepTitles.add("rating")
        stepTitles.add("comment")
        stepTitles.add("profile")
        stepTitles.add("review")
        if (ratingCount < 3) {
            stepTitles.add("share")
            ivStep5.visibility = View.VISIBLE
            vStep5.visibility = View.VISIBLE
        } else {
            ivStep5.visibility = View.GONE
            vStep5.visibility = View.GONE
        }
        // The list was just replaced by a new instance, so the adapter must be handed it again or
        // it keeps the old list.
        stepsAdapter?.setTitles(stepTitles)
    }

    /**
     * Resets all five indicators to the first drawable, then paints indicators 1 through step with
     * the second. Step 3 therefore marks the first three as reached.
     */
    private fun updateStepIcons(step: Int) {
        ivStep1.setImageResource(2131231046)
        ivStep2.setImageResource(2131231046)
        ivStep3.setImageResource(2131231046)
        ivStep4.setImageResource(2131231046)
        ivStep5.setImageResource(2131231046)
        when (step) {
            1 -> ivStep1.setImageResource(2131231047)
            2 -> {
                ivStep1.setImageResource(2131231047)
                ivStep2.setImageResource(2131231047)
            }
            3 -> {
                ivStep1.setImageResource(2131231047)
                ivStep2.setImageResource(2131231047)
                ivStep3.setImageResource(2131231047)
            }
            4 -> {
                ivStep1.setImageResource(2131231047)
                ivStep2.setImageResource(2131231047)
                ivStep3.setImageResource(2131231047)
                ivStep4.setImageResource(2131231047)
            }
            5 -> {
                ivStep1.setImageResource(2131231047)
                ivStep2.setImageResource(2131231047)
                ivStep3.setImageResource(2131231047)
                ivStep4.setImageResource(2131231047)
                ivStep5.setImageResource(2131231047)
            }
        }
    }

    private fun showShareDialog() {
        // With no connection, a simple dialog is shown instead of the share choices.
        if (SolleDorUtils.isNetworkConnected(this)) {
            val builder = AlertDialog.Builder(this)
            // The first option is preselected, so pressing the button without picking a row shares
            // through option 0.
            builder.setSingleChoiceItems(
                    arrayOf(getString(2131952610), getString(2131952611), getString(2131952608), getString(2131952601)),
                    0,
                    null
            ).setPositiveButton(getString(2131951751)) { dialog, _ ->
                dialog.dismiss()
                // The cast matches the platform builder used here. The choice is read from the
                // list view because no item listener was given.
                val checkedPosition = (dialog as android.app.AlertDialog).listView.checkedItemPosition
                val currentRoute = SolleDorApp.getInstance().appState.currentRoute
                when (checkedPosition) {
                    0 -> {
                        val linkContent = ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(SolleDorUtils.getRouteShareUrl(currentRoute)))
                                .build()
                        val shareDialog = ShareDialog(this@EndOfTourActivity)
                        // The share dialog opens only when it can show link content, but the share
                        // is tracked either way.
                        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                            shareDialog.show(linkContent)
                        }
                        trackShare("Facebook")
                    }

                    1 -> {
                        SolleDorUtils.shareRouteOnTwitter(this, currentRoute)
                        trackShare("Twitter")
                    }

                    2 -> {
                        SolleDorUtils.shareRouteByEmail(this, currentRoute)
                        trackShare("Email")
                    }

                    // Copies the route share URL to the clipboard as plain text.
                    3 -> {
                        val shareRoute = SolleDorUtils.getRouteShareUrl(currentRoute)
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText(getString(2131951694), shareRoute)
                        clipboard.setPrimaryClip(clip)
                        trackShare("Copy link")
                    }
                }
            }.show()
        } else {
            SolleDorUtils.showSimpleDialog(this,null,null,getString(2131952309),getString(2131951751),null,null,10005)
        }
    }

    /**
     * Logs a Share Tour Amplitude event with the target under Type. A failing put is swallowed and
     * the event is still logged.
     */
    private fun trackShare(type: String) {
        val map = JSONObject()
        try {
            map.put("Type", type)
        } catch (e: Exception) {
        }
        Amplitude.getInstance().logEvent("Share Tour", map)
    }

    /**
     * Both builders set the same extras; the shorter one leaves out isForceRating, which onCreate
     * then reads as false.
     */
    companion object {
        fun newIntent(context: Context, isEndTourManual: Boolean,source:String): Intent {
            val intent = Intent(context, EndOfTourActivity::class.java)
            intent.putExtra("isEndTourManual", isEndTourManual)
            intent.putExtra("source",source)
            return intent
        }

        fun newIntent(context: Context,isEndTourManual: Boolean,isForceRating:Boolean,source:String): Intent{
            val intent = Intent(context, EndOfTourActivity::class.java)
            intent.putExtra("isEndTourManual", isEndTourManual)
            intent.putExtra("isForceRating", isForceRating)
            intent.putExtra("source",source)
            return intent
        }
    }

    /**
     * Keeps the intent in serviceIntent so pauseMedia and playMedia can reuse it with only the
     * action changed. The reloadPlayer extra stays on it. On Android O and later the service is
     * started as a foreground service.
     */
    private fun startMediaService() {
        serviceIntent = Intent(this,AppOverlayMusicPlayerService::class.java)
        serviceIntent!!.action = "me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY_END_OF_TOUR"
        serviceIntent!!.putExtra("reloadPlayer", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * Replaces serviceIntent with a plain intent for the same service, so pauseMedia and playMedia
     * still find a non-null intent after onPause.
     */
    private fun stopMediaService() {
        serviceIntent = Intent(this,AppOverlayMusicPlayerService::class.java)
        stopService(serviceIntent)
    }

    /**
     * Runs once from onCreate inside a try that reports NullPointerException to analytics. A null
     * author or author id throws at requestAuthorInfo, so the steps after it (author name, avatar
     * and follow click) are not set.
     */
    private fun setupViews() {
        ratingCount = route.rateValue

        // The adapter must exist before refreshSteps, which hands it the rebuilt list through
        // setTitles.
        stepsAdapter = EndOfTourPagerAdapter(this@EndOfTourActivity.supportFragmentManager, stepTitles,this@EndOfTourActivity)
        refreshSteps()
        pager.adapter = stepsAdapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Swiping shows the page as a 1-based step, updating indicators, heading and the
            // CityList event.
            override fun onPageSelected(position: Int) {
                showStep(position + 1)
            }
        })

        // On step 5 skip closes the screen. Otherwise the step goes up by one, for example 1 to 2,
        // 3 to 4 and 4 to 5.
        tvStepSkip.setOnClickListener { v ->
            if (currentStep == 5) {
                finish()
                return@setOnClickListener
            }

            // skipping the comment step jumps straight to the review step
            if (currentStep == 2) {
                currentStep = 4
            } else {
                currentStep++
            }
            showStep(currentStep)

        }
        // Hides the player and sends a pause request while leaving playState as it is.
        ivClosePlayer.setOnClickListener {
            vEndAudioPlayer.visibility = View.GONE
            pauseMedia()
        }
        ivShare.setOnClickListener { showShareDialog() }



        // The tag starts at 1, matching the play request sent from onCreate.
        dialogPlay.setTag(R.id.tag_state, playState)


        // Ignored while finishing. From 1 it pauses and goes to 2; from 2 or 3 it resumes and goes
        // to 1. From 4 it restarts the service with a reloaded player and goes to 1, and the icon
        // changes with each move.
        dialogPlay.setOnClickListener {
            if (isFinishing) {
                return@setOnClickListener
            }

            when (playState) {
                1 ->{
                    playState = 2
                    ivPlay.setImageResource(2131231280)
                    pauseMedia()
                }
                2, 3 -> {
                    playState = 1
                    ivPlay.setImageResource(2131231257)
                    playMedia()
                }
                4 ->{
                    playState = 1
                    ivPlay.setImageResource(2131231257)
                    startMediaService()
                }
            }

            dialogPlay.setTag(R.id.tag_state, playState)
        }


        tvRouteName.text = route!!.title
        tvRouteDistance.text = SolleDorUtils.formatDistance(route!!.distance)
        tvRouteLocationCount.text = route!!.locations.size.toString() + " " + getString(2131952152)
        Glide.with(this)
                .load(route!!.imageUrl)
                .placeholder(2131231268)
                .error(2131231268)
                .into(ivRouteCover)
        // The distance row is hidden for indoor routes and when the tour was ended manually.
        if (route?.isIndoor==true || isEndTourManual){
            llDistance.visibility = View.GONE
        }else{
            llDistance.visibility = View.VISIBLE
        }
        author = route.author
        // Throws NullPointerException when the route has no author or id, which stops the rest of
        // setupViews.
        requestAuthorInfo(author?.id!!)

        cstrlAuthor.setOnClickListener {
            openAuthorDetail()
        }

        tvAuthorName.text = author?.fullName
        ImageLoader2.loadImage(this, author?.avatarUrl, ivAuthorAvatar)
        // The toggle is applied at once. isFollowed keeps the old value for revertFollowing, and
        // sendFollowMessage receives that old value, so a followed author sends code 164 and an
        // unfollowed one sends code 118.
        llFollow.setOnClickListener {
            isFollowed = author!!.isFollowing!!
            author!!.isFollowing = !isFollowed
            updateFollowView(author!!.isFollowing!!)
            sendFollowMessage(isFollowed)
        }
    }

    /**
     * Returns without sending when there is no author or id. The message goes to the handler
     * through handleMessage rather than deliver.
     */
    private fun sendFollowMessage(isFollow: Boolean) {
        val authorId = author?.id.let {
            if (it == null) return
            it
        }
        val data = Bundle()
        data.putString("author_id", authorId)

        if (isFollow) {
            val msg = Message2()
            msg.code = 164
            msg.data = data
            serverClient!!.handleMessage(msg)
        } else {
            val msg = Message2()
            msg.code = 118
            msg.data = data
            serverClient!!.handleMessage(msg)
        }
    }

    /**
     * Acquisition state 2 sets the bar maximum from mediaDuration, which defaults to 0. State 3
     * resets progress, and other states are ignored.
     */
    private fun handleAcquiringState(intent: Intent) {
        val state = intent.getIntExtra("mediaAcquisitionState", 0)
        if (state == 2) {
            val duration = intent.getIntExtra("mediaDuration", 0)
            progressBar.max = duration
        } else if (state == 3) {
            progressBar.progress = 0
        }
    }

    /**
     * Only service state 2 is acted on. It sets the field to 4 so the next tap restarts the
     * service, changes the icon and resets progress. The local value shadows the field, so the
     * field is reached through the qualified this.
     */
    private fun handlePlayState(intent: Intent) {
        val playState = intent.getIntExtra("mediaPlayState", 0)

        if (playState == 2) {
            this@EndOfTourActivity.playState = 4
            ivPlay.setImageResource(2131231317)
            progressBar.progress = 0
        }

        dialogPlay.setTag(R.id.tag_state, this@EndOfTourActivity.playState)
    }

    private fun handleProgress(intent: Intent) {
        val progress = intent.getIntExtra("mediaProgress", 0)
        progressBar.progress = progress
    }

    /**
     * Sends code 147 with only the changed fields. For example, a new image alone gives a bundle
     * holding just image_url.
     */
    private fun sendUserInfo() {
        val data = Bundle()
        if (hasFirstName){
            data.putString("first_name", firstName)
        }

        if (hasLastName){
            data.putString("last_name", lastName)
        }

        if (imageChanged) {
            data.putString("image_url", imageUrl)
        }
        serverClient!!.deliver(147,data)
    }

    private fun updateFollowView(isFollow: Boolean) {
        if (isFollow) {
            tvFollowStatus.setText(2131951744)
            ivFollowIcon.setImageResource(2131231035)
        } else {
            tvFollowStatus.setText(2131951743)
            ivFollowIcon.setImageResource(2131231124)
        }
    }

    /**
     * Sends code 165 with the author id under id.
     */
    private fun requestAuthorInfo(authorId: String) {
        val bundle = Bundle()
        bundle.putString("id", authorId)
        serverClient!!.deliver(165, bundle)
    }

    /**
     * Must run after setContentView, or findViewById finds nothing to assign.
     */
    private fun bindViews() {
        tvTitle = findViewById(R.id.tvTitle)
        scrollView = findViewById(R.id.scrollview)
        waitingView = findViewById(R.id.waiting_view2)
        ivRouteCover = findViewById(R.id.ivRouteCover)
        progressBar = findViewById(R.id.progressBar)
        dialogPlay = findViewById(R.id.dialog_play)
        ivPlay = findViewById(R.id.ivPlay)
        tvRouteName = findViewById(R.id.tvRouteName)
        tvRouteDistance = findViewById(R.id.tvRouteDistance)
        tvRouteLocationCount = findViewById(R.id.tvRouteLocationCount)
        ivClosePlayer = findViewById(R.id.ivClosePlayer)
        vEndAudioPlayer = findViewById(R.id.vEndAudioPlayer)
        ivShare = findViewById(R.id.ivShare)
        pager = findViewById(R.id.pager)
        llDistance = findViewById(R.id.llDistance)

        ivStep1 = findViewById(R.id.ivStep1)
        ivStep2 = findViewById(R.id.ivStep2)
        ivStep3 = findViewById(R.id.ivStep3)
        ivStep4 = findViewById(R.id.ivStep4)
        ivStep5 = findViewById(R.id.ivStep5)

        vStep5 = findViewById(R.id.vStep5)

        tvStepTitle = findViewById(R.id.tvStepTitle)
        tvStepSkip = findViewById(R.id.tvStepSkip)

        tvAuthorName = findViewById(R.id.tvAuthorName)
        tvFollowStatus = findViewById(R.id.tvFollowStatus)
        ivAuthorAvatar = findViewById(R.id.ivAuthorAvatar)
        ivFollowIcon = findViewById(R.id.ivFollowIcon)
        cstrlAuthor = findViewById(R.id.cstrlAuthor)
        llFollow = findViewById(R.id.ll_follow)

    }

    /**
     * When true, submitFeedback sends the profile update instead of the rating request.
     */
    private val isRatingRequired: Boolean
        get() = !isAnonymous && hasChangedNames()

    fun setAnonymous(anonymous: Boolean) {
        isAnonymous = anonymous
    }

    fun setImageChanged(imgChanged: Boolean) {
        imageChanged = imgChanged
    }

    fun setImageUrl(url: String) {
        imageUrl = url
    }

    /**
     * Shows or hides the waiting overlay.
     */
    fun setWaitingVisible(isVisible: Boolean) {
        waitingView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }



      /**
       * Skips the dialog once the activity is finishing.
       */
      fun showExitDialogIfActive() {

        if (isFinishing){
            return
        }
        showExitDialog()
    }

    /**
     * An empty comment shows an alert and sends nothing.
     */
    fun submitComment() {
        if (TextUtils.isEmpty(comment)) {
            SolleDorUtils.showAlertDialog(this, "", getString(2131951832))
            return
        }
        submitFeedback()
    }


    /**
     * A first-name change or a new image counts; a last-name change alone does not.
     */
    private fun hasChangedNames(): Boolean {
        return hasFirstName || imageChanged
    }
    private fun submitFeedback() {
        if (isRatingRequired) {
            sendUserInfo()
        } else {
            sendRatingRequest()
        }
    }

    /**
     * Not cancelable, so only its two buttons close it. Take-tour opens MainActivity with
     * CLEAR_TOP and loadTo 5 and then finishes; the other button only finishes.
     */
    private fun showExitDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this@EndOfTourActivity)
        val inflater = this@EndOfTourActivity.layoutInflater
        val v = inflater.inflate(2131558520, null)
        builder.setView(v)
        val tvBackToMain = v.findViewById<AppCompatTextView>(R.id.tv_back_to_main)
        val tvTakeTour = v.findViewById<AppCompatTextView>(R.id.tv_take_tour)
        val dialog = builder.create()
        dialog.setCancelable(false)
        // Transparent window background so only the inflated view is drawn.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        tvTakeTour.setOnClickListener { dialog.dismiss()
            val intent = Intent(this@EndOfTourActivity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("loadTo",5)
            startActivity(intent)
            finish()
        }
        tvBackToMain.setOnClickListener {
            dialog.dismiss()
            this@EndOfTourActivity.finish()
        }
    }

    /**
     * Needs serviceIntent from startMediaService or stopMediaService, or the !! throws.
     */
    private fun pauseMedia() {
        serviceIntent!!.action = "me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE"
        startService(serviceIntent)
    }

    /**
     * Reuses serviceIntent with the play action and keeps the extras already on it.
     */
    private fun playMedia() {
        serviceIntent!!.action = "me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY"
        startService(serviceIntent)
    }


    /**
     * Order: read the extras, set the content view, register on the bus, create and register the
     * handler, bind views, then set them up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isEndTourManual = intent.getBooleanExtra("isEndTourManual", false)
        isForceRating = intent.getBooleanExtra("isForceRating", false)
        setContentView(2131558440)
        ApiClient.eventBus.register(this)
        serverClient = EndOfTourHandler(this, SolleDorApp.getInstance().appState)
        route = SolleDorApp.getInstance().appState.currentRoute
        serverClient!!.onRegister()
        bindViews()
        try {
            setupViews()
        }catch (e:NullPointerException){
            Analytics.trackCrash("EndOfTourActivity",e.toString())
        }

        if (!isEndTourManual) {
            startMediaService()
            // The play request goes out 100 ms later, after the start request.
            mHandler.postDelayed({ playMedia() }, delayMillis)
        } else {
            // A manual end changes the title and hides the player, so no media service is started.
            tvTitle.text = getString(2131952810)
            vEndAudioPlayer.visibility = View.GONE
        }

        // A route never rated (rateValue 0), or a forced rating, opens on step 1 with swiping off,
        // so rating cannot be passed by swiping. Otherwise the screen opens on step 2 with swiping
        // on.
        if (route.rateValue == 0 || isForceRating) {
            showStep(1)
            pager.setPagingEnabled(false)
        }else{
            showStep(2)
            pager.setPagingEnabled(true)
        }
    }

    /**
     * Sends code 501 and unregisters the handler before super; the bus is unregistered after
     * super.
     */
    override fun onDestroy() {
        if (serverClient != null) {
            serverClient!!.deliver(501,null)
            serverClient!!.onUnregister()
        }
        super.onDestroy()
        ApiClient.eventBus.unregister(this)
    }

    /**
     * Stops the audio service each time the screen leaves the foreground; any exception is printed
     * and swallowed.
     */
    override fun onPause() {
        super.onPause()
        try {
            stopMediaService()
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Dispatches Intents from the event bus by action. Play-state, acquiring and progress actions
     * must match exactly, while the two dismiss actions ignore case; other actions are ignored.
     */
    @Subscribe
    fun onReceiveEvent(intent: Intent) {

        when {
            intent.action == "me.solledor.android.service.task.action.BROADCAST_MEDIA_PLAY_STATE" -> handlePlayState(intent)
            intent.action.equals("me.solledor.android.service.task.action.BROADCAST_COMMENT_DIALOG_DISMISS", true) -> {
                // Playback resumes here only while the activity is not finishing and playback was
                // paused from the button.
                if (!isFinishing && playState == 2) {
                    playState = 1
                    ivPlay.setImageResource(2131231257)
                    playMedia()
                }
            }
            // Same resume rule as the comment-dialog dismissal.
            intent.action.equals("me.solledor.android.service.task.action.BROADCAST_RATING_END_DIALOG_DISMISS", true) -> {
                if (!isFinishing && playState == 2) {
                    playState = 1
                    ivPlay.setImageResource(2131231257)
                    playMedia()
                }
            }
            intent.action == "me.solledor.android.service.task.action.BROADCAST_MEDIA_ACQUIRING" -> {
                handleAcquiringState(intent)
            }
            intent.action == "me.solledor.android.service.task.action.BROADCAST_MEDIA_PROGRESS" -> handleProgress(intent)
        }
    }

    /**
     * Clears ratingDone, posts a CountryList and jumps to the review step.
     */
    fun onRatingDone() {
        ratingDone = false
        ApiClient.eventBus.post(CountryList())
        showStep(4)
    }

    /**
     * A missing source extra is tracked as the text null. ratingCount is updated and the rating
     * tracked before the id check, so a blank id still changes them but only shows a toast. With a
     * valid id it sends code 116 with the id, the score and the dimension rating.
     */
    fun submitRating(rating: Int) {
        val source = intent.getStringExtra("source").toString()
        Analytics.trackRateTour(source,route!!.title,rating)
        ratingCount = rating

        if (route!!.id == null || route!!.id!!.trim() == "") {
            Toast.makeText(this@EndOfTourActivity, getString(2131952290), Toast.LENGTH_LONG).show()
            return
        }
        val data = Bundle()
        data.putString("id", route!!.id)
        data.putString("score", rating.toString())
        data.putString("dimension", "rating")
       serverClient?.deliver(116,data)
    }



    /**
     * Folds the new rating into the stored figures. For example, an average of 4.0 over 3 ratings
     * plus a 5 gives a score of 17 over a count of 4. It stores rateValue so a later launch starts
     * on step 2, posts the after-rating intent and saves the route.
     */
    fun updateRouteRating() {
        val score = route!!.ratingAverage * route!!.totalNumberOfRatings + ratingCount
        val count = route!!.totalNumberOfRatings + 1
        route!!.ratingAverage = score / count
        route!!.totalNumberOfRatings = count
        route!!.canRate = 0
        route!!.rateValue = ratingCount
        val intent = Intent("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AFTER_RATING")
        ApiClient.eventBus.post(intent)
        TourRepository.updateRouteRatings(route!!)
    }

    /**
     * Order matters: the route gets the new rating first, refreshSteps then adds or drops the
     * share page, and only then is swiping enabled and step 2 shown.
     */
    fun onRatingSuccess() {

        updateRouteRating()
        refreshSteps()
        pager.setPagingEnabled(true)
        showStep(2)

    }

    fun showError(errorMsg: String) {
        SolleDorUtils.showAlertDialog(this, "", errorMsg)
    }

    fun showCompletion() {
        showStep(5)
    }

    /**
     * The message is not shown; only the exit dialog opens.
     */
    fun onSuccess(successMessage: String) {
        showExitDialogIfActive()
    }

    /**
     * Posting defers the scroll until pending layout has run, so the bottom is measured.
     */
    fun scheduleScrollToBottom() {
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    override fun onError() {
    }

    /**
     * Does nothing without an author, but throws if the author has no id.
     */
    override fun openAuthorDetail() {
        if (author == null) return

        val intent = Intent(this@EndOfTourActivity, AuthorDetailActivity::class.java)
        intent.putExtra("author_id", author!!.id!!.toString())
        startActivity(intent)
    }

    /**
     * Restores the value saved before the last toggle.
     */
    fun revertFollowing() {
        author!!.isFollowing = isFollowed
        updateFollowView(isFollowed)
    }

    fun sendComment(content: String) {

        val data = Bundle()
        data.putString("route_id", route!!.id)
        data.putString("body", content)
        serverClient?.deliver(159,data)
    }

    /**
     * Throws if isFollowing is null.
     */
    fun setAuthor(author: UserProfile2) {
        this.author = author
        updateFollowView(author.isFollowing!!)
    }

    /**
     * A null form is dropped; otherwise it is posted on the bus as a DataEvent.
     */
    fun onFeedbacksLoaded(feedbacksResult: FeedbackForm?) {
        if (feedbacksResult == null) return

        ApiClient.eventBus.post(DataEvent(feedbacksResult))
    }

    /**
     * Each flag compares against the stored name, so entering the stored name again clears it.
     */
    fun setUserName(firstName: String, lastName: String) {
        this.firstName = firstName
        this.lastName = lastName
        hasLastName = lastName != AppPrefs.getUserLastName()
        hasFirstName = firstName != AppPrefs.getUserFirstName()
    }

    fun getComment(): String {
        return comment
    }

    fun setComment(content: String) {
        this.comment = content
    }

    fun sendRouteReport() {
        val data = Bundle()
        data.putString("route_id", route!!.id)
        serverClient?.deliver(157,data)
    }

    fun isAwaitingRating(): Boolean {
        return ratingDone
    }

    /**
     * A rating of exactly 3 counts as high.
     */
    fun isHighRated():Boolean {
        if (ratingCount>=3){
            return true
        }else{
            return false
        }
    }

    /**
     * Sends code 158 with the route id and the feedback ids, which may be null.
     */
    fun sendFeedbackIds(feedbackIds: IntArray?) {

        val data = Bundle()


        data.putString("route_id", route!!.id)
        data.putIntArray("id", feedbackIds)
        serverClient?.deliver(158,data)
    }

    /**
     * Sends code 115 with the route id, an empty parent_id, the comment as body and the anonymous
     * flag.
     */
    fun sendRatingRequest() {

        val data = Bundle()

        data.putString("id", route!!.id)
        data.putString("parent_id", "")
        data.putString("body", comment)
        data.putBoolean("anonymous", isAnonymous)

        serverClient!!.deliver(115,data)
    }
}
