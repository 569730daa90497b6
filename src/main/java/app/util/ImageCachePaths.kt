package app.util

import android.content.Context
import java.io.File
import kotlin.jvm.JvmStatic

object ImageCachePaths {

    /**
     * Resolves the on-disk path for a cached image.
     *
     * Priority:
     * 1) buildFileName(locationId, imageUrl)
     * 2) getFileNameFromUrl(imageUrl)
     * 3) Fallback to the original imageUrl if neither exists
     */
    @JvmStatic
    fun resolveCachedImagePath(
        context: Context,
        locationId: String,
        routeId: String,
        imageUrl: String
    ): String {
        // Both candidate names are looked up in the same per-route download directory.
        val dir = FileUtils2.getDownloadDir(context, routeId)

        // Prefer the name built from locationId and the URL
        val primaryName = FileUtils2.buildFileName(locationId, imageUrl)
        val primaryFile = File(dir, primaryName)
        // Only presence as a regular file is checked; a partly written file still counts as cached.
        if (primaryFile.isFile) {
            return primaryFile.absolutePath
        }

        // Fall back to the name taken from the URL alone
        val basicName = FileUtils2.getFileNameFromUrl(imageUrl)
        val basicFile = File(dir, basicName)
        if (basicFile.isFile) {
            return basicFile.absolutePath
        }

        // Nothing cached yet
        return imageUrl
    }
}
