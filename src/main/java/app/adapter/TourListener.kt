/*
 * Callbacks the tour detail rows fire for button taps and follow toggles.
 */
package app.adapter

interface TourListener {
    fun onActionClicked()
    fun onTourClicked()
    fun onCityFollowChanged(cityId: String, isFollowing: Boolean)
    fun onAuthorFollowChanged(authorId: String, isFollowing: Boolean)
}
