/*
 * Loads an image URL into an ImageView through Glide, showing the same placeholder drawable while
 * loading and when the load fails or the URL is null.
 */
package app.util

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlin.jvm.JvmStatic
import me.solledor.android.R

object ImageLoader2 {
    @JvmStatic
    fun loadImage(context: Context, imageUrl: String?, imageView: ImageView) {
        Glide.with(context).load(imageUrl).apply(RequestOptions.errorOf(R.drawable.img_place_holder)).apply(
            RequestOptions.placeholderOf(R.drawable.img_place_holder)).into(imageView)
    }
}
