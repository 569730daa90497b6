/*
 * Shows the last screen of the end-of-tour flow, choosing at view creation between a positive and
 * a negative layout from the host EndOfTourActivity's isHighRated. In the negative layout the user
 * types extra feedback, which is checked for emptiness and then handed to the activity's
 * sendComment. The positive submit and the skip button both end the flow through
 * showExitDialogIfActive. Unlike step 2 this fragment does not subscribe to the event bus, so the
 * layout choice is not revisited after creation.
 */
package app.tour.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import me.solledor.android.R
import me.solledor.android.activity.EndOfTourActivity
import me.solledor.android.fragment.BaseFragment
import app.util.SolleDorUtils
import timber.log.Timber

/**
 * Fifth screen of the end-of-tour flow. Shows either the positive or the negative layout
 * and lets the user send additional feedback.
 */
class EndOfTourStep5Fragment : BaseFragment() {
    /**
     * Assigned in onAttach; the handlers reach it through safe calls, so taps are ignored while it
     * is null.
     */
    private var activity: EndOfTourActivity? = null

    private lateinit var step5PositiveLayout: View
    private lateinit var skipButton: View
    private lateinit var step5NegativeLayout: View
    private lateinit var negativeSubmitButton: View
    private lateinit var submitButton: Button
    private lateinit var additionalContentInput: TextInputEditText

    /**
     * Sends the additional feedback, or shows a dialog when nothing was entered.
     */
    private fun submitAdditionalContent(view: View) {
        // An empty input is not sent; instead a dialog shows the please-provide-feedback message
        // with an OK label.
        if (additionalContentInput.text != null && additionalContentInput.text?.length == 0) {
            SolleDorUtils.showSimpleDialog(
                activity,
                null,
                null,
                getString(R.string.please_provide_feedback_msg),
                getString(R.string.ok),
                null,
                null,
                10005
            )
        } else {
            activity?.let {
                // Non-empty text is passed to the activity as the comment to send.
                it.sendComment(additionalContentInput.text.toString())
            }
        }
    }

    /**
     * Finishes the ending of tour flow.
     */
    private fun onSubmitClick(view: View) {
        activity?.let {
            it.showExitDialogIfActive()
        }
    }

    /**
     * Finishes the ending of tour flow.
     */
    private fun onSkipClick(view: View) {
        activity?.let {
            it.showExitDialogIfActive()
        }
    }

    override fun loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:")
    }

    override fun bindData(param: Any) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosting this fragment in any other activity throws ClassCastException here.
        activity = context as EndOfTourActivity
    }

     override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.end_of_tour_step_5, container, false)
        step5PositiveLayout = layout.findViewById(R.id.stars_4_5_container)
        step5NegativeLayout = layout.findViewById(R.id.stars_1_2_3_container)
        skipButton = layout.findViewById(R.id.skipButton)
        negativeSubmitButton = layout.findViewById(R.id.step5NegativeSubmitButton)
        submitButton = layout.findViewById(R.id.stepFiveSubmitButton)
        additionalContentInput = layout.findViewById(R.id.additionalContentInput)


        // Decided once here: high ratings get the positive container, all other ratings the
        // negative one.
        if (activity?.isHighRated() == true) {
            step5PositiveLayout.visibility = View.VISIBLE
            step5NegativeLayout.visibility = View.GONE
        } else {
            step5PositiveLayout.visibility = View.GONE
            step5NegativeLayout.visibility = View.VISIBLE
        }


        // Only the negative layout's button validates and sends text; the other two buttons just
        // end the flow.
        negativeSubmitButton.setOnClickListener { submitAdditionalContent(it) }
        submitButton.setOnClickListener { onSubmitClick(it) }
        skipButton.setOnClickListener { onSkipClick(it) }
        return layout
    }

     companion object {
        private val TAG = "SolleDor." + EndOfTourStep5Fragment::class.java.simpleName
        fun newInstance(): EndOfTourStep5Fragment {
            return EndOfTourStep5Fragment()
        }
    }
}
