/*
 * Shows the end-of-tour feedback step inside EndOfTourActivity. The fragment keeps the host
 * activity from onAttach and registers on ApiClient's event bus; onDestroy unregisters it.
 * onCreateView shows one of two layouts, depending on isHighRated. The positive layout offers to
 * copy the user's comment and starts the review flow. The negative layout lists feedback options
 * to pick from and sends the chosen ids. A CityList event with pos 4 either asks the activity for
 * feedback options or hides the waiting indicator. A DataEvent fills in the title, description and
 * options.
 */
package app.tour.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FeedbackAdapter
import app.broadcast.ApiClient
import app.util.SolleDorUtils as AppUtils
import me.solledor.android.R
import me.solledor.android.activity.EndOfTourActivity
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.model.event.CityList
import me.solledor.android.model.event.DataEvent
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class FeedbackFragment : BaseFragment() {

    /**
     * Set in onAttach; the cast there throws if the fragment is hosted by any other activity.
     */
    private var activity: EndOfTourActivity? = null

    // <editor-fold desc="Views">

    private lateinit var negativeSkipButton: AppCompatTextView
    private lateinit var skipButton: AppCompatTextView

    private var feedbackAdapter: FeedbackAdapter? = null
    private lateinit var feedbackList: RecyclerView

    private lateinit var positiveLayout: View
    private lateinit var positiveReviewText: TextView
    private lateinit var positiveCopyLayout: View
    private lateinit var submitButton: AppCompatTextView

    private lateinit var negativeLayout: View
    private lateinit var negativeSubmitButton: AppCompatTextView

    private lateinit var feedbackTitle: TextView
    private lateinit var feedbackDesc: TextView

    // </editor-fold>

    companion object {
        private val TAG = "TourGuide.${RatingFragment::class.java.simpleName}"
        fun newInstance() = FeedbackFragment()
    }

    // <editor-fold desc="Override functions">

    override fun loadData() {
        // Only logs; nothing is loaded here.
        Timber.tag(TAG).i("%s", "[invalidate]:")
    }

    override fun bindData(param: Any) {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check avoids registering twice when the fragment is attached again, which EventBus
        // rejects with an exception.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this)
        }
        activity = context as EndOfTourActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)

        // <editor-fold desc="Views">

        feedbackList = view.findViewById(R.id.feedback_list)
        feedbackTitle = view.findViewById(R.id.feedback_title)
        feedbackDesc = view.findViewById(R.id.feedback_desc)

        positiveReviewText = view.findViewById(R.id.positive_review_text)
        positiveCopyLayout = view.findViewById(R.id.positive_copy_layout)

        skipButton = view.findViewById(R.id.skip_button)
        negativeSkipButton = view.findViewById(R.id.negative_skip_button)

        negativeSkipButton.setOnClickListener { onNegativeSkipClick(it) }
        skipButton.setOnClickListener { onSkipClick(it) }

        // TextUtils.isEmpty treats null as empty, so the copy option is hidden when there is no
        // activity or no comment.
        if (!TextUtils.isEmpty(activity?.getComment())) {
            positiveReviewText.text = getString(R.string.you_enjoyed_the_tour_copy_anytime)
            positiveCopyLayout.visibility = View.VISIBLE
        } else {
            positiveReviewText.text = getString(R.string.thank_you_for_downloading_our_map)
            positiveCopyLayout.visibility = View.GONE
        }

        positiveCopyLayout.setOnClickListener { onCopyClick(it) }

        submitButton = view.findViewById(R.id.review_flow_button)
        negativeSubmitButton = view.findViewById(R.id.negative_submit_button)

        positiveLayout = view.findViewById(R.id.positive_feedback_layout)
        negativeLayout = view.findViewById(R.id.negative_feedback_layout)

        // A null activity makes this comparison false, so the negative layout is shown.
        if (activity?.isHighRated() == true) {
            positiveLayout.visibility = View.VISIBLE
            negativeLayout.visibility = View.GONE
        } else {
            positiveLayout.visibility = View.GONE
            negativeLayout.visibility = View.VISIBLE
        }

        submitButton.setOnClickListener { onSubmitClick(it) }

        // </editor-fold>

        feedbackAdapter = FeedbackAdapter(activity, mutableListOf())
        feedbackList.adapter = feedbackAdapter

        negativeSubmitButton.setOnClickListener { onNegativeSubmitClick(it) }

        return view
    }

    override fun onDestroy() {
        // Pairs with the registration in onAttach, so events stop reaching this fragment once it
        // is destroyed.
        ApiClient.eventBus.unregister(this)
        super.onDestroy()
    }

    // </editor-fold>

    // <editor-fold desc="Callback functions">

    private fun onNegativeSkipClick(v: View?) {
        activity?.showStep(5)
    }

    private fun onSkipClick(v: View?) {
        activity?.showExitDialogIfActive()
    }

    private fun onCopyClick(v: View?) {
        // Copies the activity's comment as plain text, labelled with the R.string.solledor string,
        // then confirms with a toast.
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(getString(R.string.solledor), activity?.getComment())
        clipboard.setPrimaryClip(clip)
        Toast.makeText(activity, getString(R.string.review_copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }

    private fun onSubmitClick(v: View?) {
        // The finishing step runs as the callback passed to the review flow.
        AppUtils.requestReviewFlow(activity) {
            finishTour()
        }
    }

    private fun finishTour() {
        activity?.showExitDialogIfActive()
    }

    private fun onNegativeSubmitClick(v: View?) {
        // If the adapter is null, null == true is false, so this check passes and the network
        // check runs next.
        if (feedbackAdapter?.getSelectedIds()?.isEmpty() == true) {
            AppUtils.showSimpleDialog(activity, null, null, getString(R.string.no_feedback_selected_msg), getString(R.string.ok), null, null, 10005)
            return
        }

        // The network is checked only after at least one feedback option is selected.
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showSimpleDialog(activity, null, null, getString(R.string.network_error), getString(R.string.ok), null, null, 10005)
            return
        }

        // The selected ids are handed to the activity, which does the sending.
        activity?.sendFeedbackIds(feedbackAdapter?.getSelectedIds())
    }

    @Subscribe
    fun onEvent(event: CityList) {
        // Events with any other pos are ignored.
        if (event.pos == 4) {
            try {
                // A negative rating without loaded feedback options fetches them first
                if (!activity?.isHighRated()!!
                    && feedbackAdapter?.itemCount == 0) {
                    // Returning here keeps the waiting indicator visible until the DataEvent
                    // handler hides it.
                    activity?.sendRouteReport()
                    return
                }
                // Reached when the rating is high or the options are already loaded.
                activity?.setWaitingVisible(false)
            } catch (e: Exception) {
                // A null activity makes the !! throw, which ends up here and leaves the indicator
                // unchanged.
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    @Subscribe
    fun onEvent(event: DataEvent) {
        // EventBus's default thread mode runs this on the posting thread, and the views are set
        // directly. The views must already exist from onCreateView.
        feedbackTitle.text = event.data.title
        feedbackDesc.text = event.data.description
        feedbackAdapter?.updateData(event.data.feedbacks)
        // Hiding the indicator here completes the wait started by sendRouteReport in the CityList
        // handler.
        activity?.setWaitingVisible(false)
    }

    // </editor-fold>
}
