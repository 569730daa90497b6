// Stands in for com.github.drjacky.imagepicker.constant.ImageProvider (image picker library, not served by
// any registry): where ImagePicker takes the image from.
package com.github.drjacky.imagepicker.constant

enum class ImageProvider {
    BOTH,
    GALLERY,
    CAMERA
}
