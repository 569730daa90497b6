/*
 * Stand-in for the map SDK's location puck types (the images that mark the user on the map); the
 * 2D puck's images and scale expression are kept.
 */
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable

sealed class LocationPuck

data class LocationPuck2D(
    var topImage: Drawable? = null,
    var bearingImage: Drawable? = null,
    var shadowImage: Drawable? = null,
    var scaleExpression: String? = null
) : LocationPuck()
