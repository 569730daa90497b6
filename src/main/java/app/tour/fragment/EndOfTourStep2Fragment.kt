/*
 * Shows the comment step of the end-of-tour flow and routes the user onward through the hosting
 * EndOfTourActivity, which holds the rating and the comment. Typing pushes each edit into the
 * activity through setComment, and the submit, skip, review and feedback taps each end in showStep
 * or showExitDialogIfActive on that activity. refreshState switches between the editable input and
 * a preview card built from stored profile data, and picks the store review or the private
 * feedback option from isHighRated. It runs on every onResume and on a CityList event for position
 * 2, with the fragment registered on the shared event bus from onAttach until onDestroy.
 */
package app.tour.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import app.broadcast.ApiClient
import app.util.AppPrefs
import app.util.SolleDorUtils
import me.solledor.android.R
import me.solledor.android.activity.EndOfTourActivity
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.model.event.CityList
import me.solledor.android.model.event.CountryList
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Second screen of the end-of-tour flow, where the user can write a comment on the tour.
 */
class EndOfTourStep2Fragment : BaseFragment() {
    /**
     * Set in onAttach by casting the host; every navigation call goes through it with a safe call,
     * so while it is null taps do nothing.
     */
    private var activity: EndOfTourActivity? = null
    private lateinit var submitButton: AppCompatTextView
    private lateinit var skipButton: AppCompatTextView
    private lateinit var commentContentInput: TextInputEditText
    private lateinit var avatarView: ImageView
    private lateinit var usernameView: TextView
    private lateinit var dateView: TextView
    private lateinit var commentBodyView: TextView
    private lateinit var commentLayout: View
    private lateinit var googlePlayReviewLayout: View
    private lateinit var privateFeedbackLayout: View

    /**
     * Moves on to the next step, depending on whether a comment was entered.
     */
    private fun onStep2Submit(view: View) {
        // An input holding no characters goes straight to step 4; any typed text, or a null
        // Editable, goes to step 3.
        if (commentContentInput.text != null && commentContentInput.text?.length == 0) {
            activity?.let {
                it.showStep(4)
            }
        } else {
            activity?.let {
                it.showStep(3)
            }
        }
    }

    /**
     * Continues to the next page in the app flow.
     */
    private fun onSkipClick(view: View) {
        activity?.let {
            it.showStep(4)
        }
    }

    /**
     * Starts the review flow and ends the tour once it is done.
     */
    private fun onReviewClick(view: View) {
        // finishTour is passed as the completion callback, so the exit dialog is requested only
        // once requestReviewFlow calls it back.
        SolleDorUtils.requestReviewFlow(activity) {
            finishTour()
        }
    }

    /**
     * Ends the tour.
     */
    private fun finishTour() {
        activity?.let {
            it.showExitDialogIfActive()
        }
    }

    /**
     * Private feedback leads to step 4, the same target as skipping.
     */
    private fun onFeedbackClick(view: View) {
        activity?.let {
            it.showStep(4)
        }
    }

    /**
     * Refreshes the comment preview and the review and feedback options.
     */
    fun refreshState() {
        try {
            // While the activity still awaits a rating the user edits the comment; otherwise the
            // input is hidden and replaced by a read-only preview.
            if (activity?.isAwaitingRating() == true) {
                commentContentInput.visibility = View.VISIBLE
                commentLayout.visibility = View.GONE
            } else {
                usernameView.text = AppPrefs.getUserFirstName()
                Glide.with(this).load(AppPrefs.getUserAvatar()).centerCrop()
                    .into(avatarView)
                // Today's date with a short month name, for example "07 Mar 2021" under an English
                // default locale.
                val formatDate = SimpleDateFormat(
                        "dd MMM yyyy",
                        Locale.getDefault()
                    ).format(Date())
                dateView.text = formatDate

                // Copies the current input text, so the preview shows whatever was typed before
                // the switch.
                commentBodyView.text = commentContentInput.text?.toString()
                commentContentInput.visibility = View.GONE
                commentLayout.visibility = View.VISIBLE
            }

            // Repeats the choice made in onCreateView, so a later change in the activity's rating
            // is picked up on resume or on the event.
            if (activity?.isHighRated() == true) {
                privateFeedbackLayout.visibility = View.GONE
                googlePlayReviewLayout.visibility = View.VISIBLE
            } else {
                privateFeedbackLayout.visibility = View.VISIBLE
                googlePlayReviewLayout.visibility = View.GONE
            }

        } catch (e: Exception) {
            // Errors are logged rather than rethrown, for example an
            // UninitializedPropertyAccessException when this runs before onCreateView has assigned
            // the views.
            e.printStackTrace()
            Timber.tag(TAG).e(e)
        }
    }

    override fun loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:")
    }

    override fun bindData(param: Any) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach may run again on the same instance, and EventBus rejects registering a
        // subscriber twice, hence the check.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this)
        }
        // Any host other than EndOfTourActivity makes this cast throw ClassCastException.
        activity = context as EndOfTourActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.end_of_tour_step_2, container, false)
        submitButton = layout.findViewById(R.id.stepTwoSubmitButton)
        skipButton = layout.findViewById(R.id.skipButton)
        commentContentInput = layout.findViewById(R.id.textInputComment)
        avatarView = layout.findViewById(R.id.ivProfile)
        usernameView = layout.findViewById(R.id.tvUserName)
        dateView = layout.findViewById(R.id.tvDate)
        commentBodyView = layout.findViewById(R.id.tvCommentContent)
        commentLayout = layout.findViewById(R.id.commentLayout)
        submitButton.setOnClickListener { onStep2Submit(it) }
        skipButton.setOnClickListener { onSkipClick(it) }
        commentContentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Every edit is mirrored into the activity, so it holds the latest comment without
                // reading this view.
                activity?.setComment(s.toString())
            }
        })
        googlePlayReviewLayout = layout.findViewById(R.id.googlePlayReviewLayout)
        privateFeedbackLayout = layout.findViewById(R.id.feedbackLayout)

        // High ratings show the store review entry, all others the private feedback entry.
        if (activity?.isHighRated() == true) {
            privateFeedbackLayout.visibility = View.GONE
            googlePlayReviewLayout.visibility = View.VISIBLE
        } else {
            privateFeedbackLayout.visibility = View.VISIBLE
            googlePlayReviewLayout.visibility = View.GONE
        }

        googlePlayReviewLayout.setOnClickListener { onReviewClick(it) }
        privateFeedbackLayout.setOnClickListener { onFeedbackClick(it) }
        return layout
    }

    override fun onDestroy() {
        // Pairs with the registration in onAttach, so bus events stop reaching this fragment once
        // it is destroyed.
        ApiClient.eventBus.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(cityList: CityList) {
        // Only position 2 triggers a refresh; other CityList events are ignored.
        if (cityList.pos == 2) {
           refreshState()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshState()
    }

    companion object {
        private val TAG = "SolleDor." + EndOfTourStep2Fragment::class.java.simpleName
        fun newInstance(): EndOfTourStep2Fragment {
            return EndOfTourStep2Fragment()
        }
    }

    @Subscribe
    fun onEvent(posEvent: CountryList) {
        // This handler has no try/catch and reads views directly, so it returns early while the
        // fragment has no view. Its date format is numeric, for example "07 03 2021".
        if (view == null) return
        usernameView.text =
            AppPrefs.getUserFirstName() + " " + AppPrefs.getUserLastName()
        Glide.with(this).load(AppPrefs.getUserAvatar()).centerCrop().into(avatarView)
        val formatDate =
            SimpleDateFormat("dd MM yyyy", Locale.getDefault()).format(Date())
        dateView.text = formatDate
        commentBodyView.text = commentContentInput.text?.toString()
    }
}
