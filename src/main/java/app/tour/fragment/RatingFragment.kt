/*
 * Lets the user rate the current route with a star bar at the end of a tour and hands the
 * whole-number rating to the host EndOfTourActivity. The bar starts from the route's stored
 * rateValue, and user changes update the local rating field. Submit checks connectivity first,
 * then calls the activity's submitRating. Skip finishes the host activity without sending
 * anything.
 */
package app.tour.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import androidx.appcompat.widget.AppCompatTextView
import app.util.SolleDorUtils
import me.solledor.android.R
import me.solledor.android.SolleDorApp
import me.solledor.android.activity.EndOfTourActivity
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.widget.RatingBarVectorFix
import timber.log.Timber

class RatingFragment : BaseFragment() {

    companion object Factory {
        private val TAG = "SolleDor.${RatingFragment::class.java.simpleName}"

        fun newInstance() = RatingFragment()
    }

    private lateinit var ratingBar: RatingBarVectorFix
    private lateinit var step1SubmitButton: AppCompatTextView
    private lateinit var skipButton: AppCompatTextView
    /**
     * Whole-star rating sent on submit. The default of 1 is replaced by the route's rateValue when
     * the view is created.
     */
    private var rating = 1
    private var activity: EndOfTourActivity? = null
    /**
     * Read once, when the fragment is constructed, from the global app state.
     */
    private val currentRoute = SolleDorApp.getInstance().appState.currentRoute

    private fun onRatingChanged(
        ratingBar: RatingBar,
        value: Float,
        fromUser: Boolean
    ) {
        // Truncates toward zero, so a bar value of 3.5 is stored as 3.
        rating = value.toInt()
    }

    private fun onSkipClicked(view: View){
        activity?.finish()
    }

    private fun onSubmitClicked(view: View){
        // Offline submits show a dialog and send nothing, and the current rating stays in place
        // for a retry.
        if (!SolleDorUtils.isOnline(requireContext())) {
            SolleDorUtils.showAlertDialog(
                    getActivity(),
                    null,
                    null,
                    getString(R.string.str_no_internet),
                    getString(R.string.str_ok),
                    null,
                    null,
                    10005
            )
            return
        }

        saveRating()
    }

    private fun saveRating() {
        activity?.submitRating(rating)
    }

    override fun loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:")
    }

    override fun bindData(data: Any) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an EndOfTourActivity, or this cast throws ClassCastException.
        activity = context as EndOfTourActivity
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Reset to the route's stored value each time the view is created.
        rating = currentRoute.rateValue
        val rootView = inflater.inflate(R.layout.rating_fragment_layout, container, false)
        ratingBar = rootView.findViewById(R.id.rating_bar_vector)

        with(ratingBar) {
            onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, value, fromUser ->
                onRatingChanged(
                    ratingBar,
                    value,
                    fromUser
                )
            }
            // The qualifier is needed because inside with(ratingBar) a bare rating would refer to
            // the bar's own property.
            rating = this@RatingFragment.rating.toFloat()
        }

        step1SubmitButton = rootView.findViewById(R.id.time_end_submit_button_step_1)
        skipButton = rootView.findViewById(R.id.skip_button)

        skipButton.setOnClickListener(this::onSkipClicked)
        step1SubmitButton.setOnClickListener(this::onSubmitClicked)
        return rootView
    }
}
