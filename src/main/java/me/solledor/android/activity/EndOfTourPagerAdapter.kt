package me.solledor.android.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import app.tour.fragment.EndOfTourStep2Fragment
import app.tour.fragment.EndOfTourStep5Fragment
import app.tour.fragment.FeedbackFragment
import app.tour.fragment.NameAvatarFragment
import app.tour.fragment.RatingFragment

/**
 * Pages of the end-of-tour steps, one per title: "rating", "comment", "profile", "review" and,
 * after a low rating, "share". The step fragments reach the activity through their host.
 */
class EndOfTourPagerAdapter(
        fragmentManager: FragmentManager,
        private var titles: ArrayList<String>,
        private val activity: EndOfTourActivity
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    fun setTitles(titles: ArrayList<String>) {
        this.titles = titles
        notifyDataSetChanged()
    }

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun getItem(position: Int): Fragment = when (titles[position]) {
        "rating" -> RatingFragment.newInstance()
        "comment" -> EndOfTourStep2Fragment.newInstance()
        "profile" -> NameAvatarFragment.newInstance()
        "review" -> FeedbackFragment.newInstance()
        else -> EndOfTourStep5Fragment.newInstance()
    }
}
