// Stands in for com.github.drjacky.imagepicker.ImagePicker (image picker library, not served by any
// registry): its builder makes the system's pick-image intent (gallery, camera, or a chooser offering
// both), carrying the requested crop and size as the usual crop extras, and hands it to the caller.
package com.github.drjacky.imagepicker

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.provider.MediaStore
import com.github.drjacky.imagepicker.constant.ImageProvider

class ImagePicker {

    companion object {
        fun with(activity: Activity): Builder = Builder(activity)
    }

    class Builder(private val activity: Activity) {
        private var crop = false
        private var cropOval = false
        private var maxWidth = 0
        private var maxHeight = 0
        private var keepRatio = false
        private var provider = ImageProvider.BOTH

        fun crop(): Builder {
            crop = true
            return this
        }

        fun cropOval(): Builder {
            crop = true
            cropOval = true
            return this
        }

        fun maxResultSize(width: Int, height: Int, keepRatio: Boolean = false): Builder {
            maxWidth = width
            maxHeight = height
            this.keepRatio = keepRatio
            return this
        }

        fun provider(imageProvider: ImageProvider): Builder {
            provider = imageProvider
            return this
        }

        /**
         * No dialog is shown here: the intent goes to onResult at once, and with BOTH it is a
         * system chooser, whereas the library first asks the user in its own dialog.
         */
        fun createIntentFromDialog(onResult: (Intent) -> Unit) {
            onResult(createIntent())
        }

        private fun createIntent(): Intent {
            val gallery = withCropExtras(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            )
            val camera = withCropExtras(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
            return when (provider) {
                ImageProvider.GALLERY -> gallery
                ImageProvider.CAMERA -> camera
                ImageProvider.BOTH -> Intent.createChooser(gallery, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(camera))
            }
        }

        /**
         * Cropping and resizing are only requested from the picking app through these extras; the
         * library crops and resizes the picked image itself.
         */
        private fun withCropExtras(intent: Intent): Intent {
            if (crop) {
                intent.putExtra("crop", "true")
                if (cropOval) {
                    intent.putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("circleCrop", "true")
                }
            }
            if (maxWidth > 0 && maxHeight > 0) {
                intent.putExtra("outputX", maxWidth).putExtra("outputY", maxHeight).putExtra("scale", keepRatio)
            }
            return intent
        }
    }
}
