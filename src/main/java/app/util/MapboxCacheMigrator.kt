/*
 * Moves a legacy offline map database from the app's files directory to map_data.db under
 * .mapbox/map_data, creating that directory first and overwriting any existing target. It runs
 * only on Android 8.0 and later, where java.nio.file is available. Any failure, including a
 * missing source on a repeat call, is logged and swallowed.
 */
package app.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

object MapboxCacheMigrator {

    fun migrateOfflineDb(applicationContext: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val databasePath = applicationContext.filesDir.absolutePath + "/.mapbox/map_data"
            val source = Paths.get(applicationContext.filesDir.absolutePath + "/mbgl-offline.db")
            val target = Paths.get("$databasePath/map_data.db")

            try {
                File(databasePath).mkdirs()
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
                Log.d("TAG", "v10 cache directory created successfully")
                // File move successful

            } catch (ex: Exception) {
                // File move unsuccessful
                Log.d("TAG", "$ex... file move unsuccessful")
            }

        }
    }
}
