/*
 * Maps each booking source to three string resource ids, a title, a subtitle and a first-code
 * text, that screens show together.
 */
package dialogs

import androidx.annotation.StringRes
import me.solledor.android.R

enum class BookingState(@StringRes val title: Int, @StringRes val subTitle: Int, @StringRes val firstCode: Int) {
    OTHER(R.string.promo_title, R.string.discounted_tours, R.string.first_code_discount),
    GYG(R.string.promo_first, R.string.gyg_subtitle, R.string.code_title),
    TRIPADVISOR_VIATOR(R.string.promo_first, R.string.tripadvisor_subtitle, R.string.first_code_discount)
}
