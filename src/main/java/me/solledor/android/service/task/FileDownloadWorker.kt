/*
 * A WorkManager worker that makes sure one media file is present in a given folder, downloading it
 * over HTTP when it is missing or when its MD5 differs from the expected hash. It then marks the
 * matching item in the app's shared session state as 100% done and may post a progress Intent on
 * the app event bus. doWork reads the input data and creates the folders. It returns early when
 * there is no http link or the cached copy verifies; otherwise it downloads through
 * downloadToFile, checks the hash again and returns success, retry or failure. dispatchItem routes
 * by media type to the mark methods, which change the SessionState lists and share one
 * companion-level Intent.
 */
package me.solledor.android.service.task

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.broadcast.ApiClient
import app.media.MediaType2
import app.util.FileUtils2
import me.solledor.android.SolleDorApp
import me.solledor.android.model.SessionState
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class FileDownloadWorker(private val context: Context, private val workerParameters: WorkerParameters) :
    androidx.work.Worker(context, workerParameters) {

    /**
     * Assigned at the start of doWork from the application; the mark methods read it, so they only
     * work after that assignment.
     */
    private var downloadRecord: SessionState? = null
    private val handlerMain = Handler(Looper.getMainLooper())

    companion object {
        // Held in the companion, so one Intent instance is shared by every worker in the process,
        // and extras written for one item stay on it for later posts unless overwritten.
        private val intentToFire = Intent("me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE")
    }

    @Throws(FileNotFoundException::class)
    override fun doWork(): Result {
        // Must run before any dispatch; the cast throws ClassCastException if the application is
        // not a SolleDorApp.
        this.downloadRecord = (applicationContext as SolleDorApp).getAppState()
        // Получаем данные из загрузчика
        val itemIdentifier = workerParameters.inputData.getInt("id", 0)
        val filename = workerParameters.inputData.getString("file_name")
        val link = workerParameters.inputData.getString("file_url")
        val folder = workerParameters.inputData.getString("path_folder")
        val originMD5 = workerParameters.inputData.getString("md5Origin")
        val typeAsString = workerParameters.inputData.getString("item_type")
        var typeOfMedia: MediaType2?
        if (typeAsString != null)
            // valueOf throws IllegalArgumentException for an unknown name, and this line is
            // outside the try, so the exception leaves doWork.
            typeOfMedia = MediaType2.valueOf(typeAsString)
        else
            typeOfMedia = null

        // Каталог для кэша приложения, зависит от версии ОС
        var rootFolder = File(context.getDir(context.filesDir.name, Context.MODE_PRIVATE), "download")
        // Below Android 10 the app folder on external storage replaces the private getDir folder;
        // either way it is only created here, and the file itself goes under path_folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            rootFolder =
                File(File(File(File(Environment.getExternalStorageDirectory(), "Android"), "data"), context.packageName), "download")
        }

        // Проверяем наличие папки для загрузки
        if (!rootFolder.exists()) {
            try {
                // mkdirs also creates any missing parent directories.
                rootFolder.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Проверяем наличие папки для файла
        var targetFolder: File? = null
        if (folder != null) {
            targetFolder = File(folder)
            if (!targetFolder.exists()) {
                try {
                    targetFolder.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Проверяем наличие ссылки на файл
        if (link == null || !link.startsWith("http")) {
            // Возвращаемся - нет ссылки
            if (typeOfMedia != null) {
                // A missing or non-http link counts as nothing to download: the item is still
                // marked done and the work succeeds.
                dispatchItem(typeOfMedia, itemIdentifier)
            }
            return Result.success()
        }

        var file: File? = null
        if (filename != null)
            file = File(folder, filename)

        // Проверяем, если файл уже загружен в кэш - идем на следующий шаг
        if (file != null) {
            if (file.exists()) {
                // Hashes the cached copy; when md5Origin is absent, any existing file is accepted
                // as is.
                val md5Checksum = FileUtils2.md5Hex(FileInputStream(file))
                //  Если файл поврежден (MD5 не соответствует)
                if (originMD5 != null) {
                    // On a mismatch the file is deleted and control falls through to the download
                    // below instead of returning.
                    if (md5Checksum != originMD5) {
                        // Удаляем файл и повторяем загрузку
                        file.delete()
                        Timber.tag("FileDownloadWorker").d("md5 error")
                        Timber.tag("FileDownloadWorker").d("md5Checksum=$md5Checksum")
                        Timber.tag("FileDownloadWorker").d("md5Origin=$originMD5")
                    } else {
                        if (typeOfMedia != null) {
                            dispatchItem(typeOfMedia, itemIdentifier)
                        }
                        return Result.success()
                    }
                } else {
                    if (typeOfMedia != null) {
                        dispatchItem(typeOfMedia, itemIdentifier)
                    }
                    return Result.success()
                }
            }
        }

        // Пробуем скачать файл
        try {
            if (file != null) {
                // With no file_name, file stays null and nothing is downloaded, so hashing on the
                // next line throws and the catch returns failure.
                downloadToFile(link, file.path)
            }
            val md5CheckSumValue = FileUtils2.md5Hex(FileInputStream(file))
            // Проверяем, не поврежден ли файл
            if (originMD5 != null) {
                // Файл поврежден - удаляем его
                if (md5CheckSumValue != originMD5) {
                    file?.delete()
                    // The bad file is deleted first so that the rerun WorkManager schedules
                    // downloads from scratch.
                    return Result.retry()
                }
            }

            if (typeOfMedia != null) {
                dispatchItem(typeOfMedia, itemIdentifier)
            }
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any network, IO or hashing error, including a null downloadRecord hit by
            // dispatchItem inside this try, ends the work as failure without marking the item.
            return Result.failure()
        }
    }

    //  Загрузка файла из интернета с сохранением на устройстве
    @Throws(IOException::class)
    private fun downloadToFile(url: String, wdPath: String) {
        val file = File(wdPath)
        // use closes both streams even when copying throws; FileOutputStream replaces any existing
        // content of the file.
        URL(url).openStream().use { input ->
            FileOutputStream(file).use { out -> input.copyTo(out) }
        }
    }

    //  Отправка статуса текущей операции через шину в главном потоке
    private fun sendMessage(currentState: Int) {
        // The extra is written now, and a copy of the Intent is posted later on the main thread.
        // A post therefore carries the extras the shared Intent holds at this moment.
        intentToFire.putExtra("downloadState", currentState)
        // The copy is taken while the caller holds the lock, so extras written later for another
        // item don't change what this post carries.
        val intentSnapshot = Intent(intentToFire)
        // Subscribers receive the event on the main thread, possibly after doWork has already
        // returned.
        handlerMain.post { ApiClient.eventBus.post(intentSnapshot) }
    }

    //  Обновляем запись
    private fun dispatchItem(typeOfMedia: MediaType2, itemIdentifier: Int) = synchronized(intentToFire) {
        // Locking on the shared Intent keeps one worker's extras writes and snapshot from
        // interleaving with another's. Media types not listed do nothing.
        when (typeOfMedia) {
            MediaType2.FAREWELL -> markFarewellDone()
            MediaType2.LOST_WARNING -> markLostWarningDone()
            MediaType2.AUDIO -> markAudioDone(itemIdentifier)
            MediaType2.MUSIC -> markMusicDone(itemIdentifier)
            MediaType2.IMAGE -> markImageDone(itemIdentifier)
            MediaType2.OBJECT -> markObjectDone(itemIdentifier)
            else -> {
            }
        }
    }

    /**
     * Finds the route item by type code 5, not by itemIdentifier, marks only the first match and
     * sends no event.
     */
    private fun markLostWarningDone() {
        // checkNotNull throws IllegalStateException when downloadRecord is null.
        val downloadRecordNotNull = checkNotNull(downloadRecord)
        for (index in 0 until downloadRecordNotNull.downloadRouteItemList.size) {
            if (downloadRecordNotNull.downloadRouteItemList[index].type == 5) {
                downloadRecordNotNull.downloadRouteItemList[index].downloadProgressValue = 100
                break
            }
        }
    }

    /**
     * Same as markLostWarningDone, but for the first route item with type code 4.
     */
    private fun markFarewellDone() {
        val downloadRecordNotNull = checkNotNull(downloadRecord)
        for (index in 0 until downloadRecordNotNull.downloadRouteItemList.size) {
            if (downloadRecordNotNull.downloadRouteItemList[index].type == 4) {
                downloadRecordNotNull.downloadRouteItemList[index].downloadProgressValue = 100
                break
            }
        }
    }

    private fun markImageDone(itemIdentifier: Int) {
        val localDownloadRecord = this.downloadRecord
        val resultList = localDownloadRecord?.downloadImageItemList

        // The bound check skips the update when the id is out of range, e.g. id 3 with a list of
        // size 3, yet the event below is still sent.
        if (resultList != null && resultList.isNotEmpty() && itemIdentifier < resultList.size) {
            resultList[itemIdentifier].downloadProgressValue = 100
        }
        // Оповещаем о том, что фото загружена
        intentToFire.putExtra("downloadIndexAudioClip", itemIdentifier)
        intentToFire.putExtra("downloadedBytesSoFar", 100)
        intentToFire.putExtra("downloadTotalBytes", 100)
        // State 12 marks an image; bytes 100 of 100 report full progress.
        sendMessage(12)
    }

    private fun markAudioDone(itemIdentifier: Int) {
        val currentDownloadRecord = this.downloadRecord
        val resultList = currentDownloadRecord?.downloadAudioItemList

        // Audio writes no index or byte extras, so its state-7 post carries whatever extras an
        // earlier image, object or music item left on the shared Intent.
        if (resultList != null && resultList.isNotEmpty() && itemIdentifier < resultList.size)
            resultList[itemIdentifier].downloadProgressValue = 100

        // Оповещаем о том, что аудио фрагмент для роута загружен
        sendMessage(7)
    }

    private fun markObjectDone(itemIdentifier: Int) {
        val localDownloadRecord = this.downloadRecord
        val resultList = localDownloadRecord?.downloadObjectItemList

        if (resultList != null && resultList.isNotEmpty() && itemIdentifier < resultList.size)
            resultList[itemIdentifier].downloadProgressValue = 100

        // Оповещаем о том, что объект загружен
        intentToFire.putExtra("downloadIndexAudioClip", itemIdentifier)
        intentToFire.putExtra("downloadedBytesSoFar", 100)
        intentToFire.putExtra("downloadTotalBytes", 100)
        // State 15 marks an object.
        sendMessage(15)
    }

    private fun markMusicDone(itemIdentifier: Int) {
        val currentDownloadRecord = this.downloadRecord
        val resultList = currentDownloadRecord?.downloadMusicItemList

        if (resultList != null && resultList.isNotEmpty() && itemIdentifier < resultList.size)
            resultList[itemIdentifier].downloadProgressValue = 100

        // Оповещаем о том, что музыкальный фрагмент загружен
        intentToFire.putExtra("downloadIndexAudioClip", itemIdentifier)
        intentToFire.putExtra("downloadedBytesSoFar", 100)
        intentToFire.putExtra("downloadTotalBytes", 100)
        // State 11 marks a music item.
        sendMessage(11)
    }


}
