/*
 * Downloads one chapter's page images to local storage as a background WorkManager job, and keeps
 * a Realm download record in step with that work. The companion's downloadChapter enqueues one
 * unique job for each record, keyed by its uuid, and skips chapters whose folder already exists.
 * doWork then reads the input data, lists the page URLs and saves each page under ROOT_PATH/<md5
 * of story URL>/chapter_<index>. After each page it raises the record's progress, and it deletes
 * the record once every page is saved. A stopped or failed job deletes its folder so that a later
 * run starts over.
 */
package com.android.apps.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.apps.model.ROOT_PATH
import com.android.apps.model.RealmDownload
import com.android.apps.model.Story
import com.android.apps.realm.RealmDB
import com.android.apps.realm.deleteAllRealmDownload
import com.android.apps.realm.deleteRealmDownload
import com.android.apps.realm.updateProgress
import com.apps.library.manga_parser.HelperParser
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.fuel.httpDownload
import com.google.gson.GsonBuilder
import java.io.File
import java.util.Calendar

class DownloadChapterWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Holds the request for the page being fetched so that onStopped can cancel it. It is replaced
     * on every page.
     */
    private var task: Request? = null

    private fun downloadChapter(
        urlChapter: String?,
        referer: String,
        path: String,
        uuid: String?,
        pattern: String
    ) {
        if (urlChapter == null)
            return
        // The page URLs are parsed using pattern, which is an empty string when the input had
        // none.
        val listImage = HelperParser.getListImageChapterContent(urlChapter, pattern).execute()
        listImage!!.withIndex().forEach {
            // This is checked before each page, so a cancelled job halts between pages and removes
            // what it has already saved.
            if (isStopped) {
                File(path).deleteRecursively()
                return
            }
            downloadImage(it.value, referer, it.index, path)
            // Each page adds 100 / page count to the record's progress; for example, 4 pages add
            // 25 each.
            RealmDB.realmDownloadInstance.use { realm ->
                realm.updateProgress(100 / listImage.size, uuid)
            }
        }
        // This runs after the last page is saved, or at once when the list is empty; deleting the
        // record marks the chapter as finished.
        RealmDB.realmDownloadInstance.use { realm ->
            realm.deleteRealmDownload(uuid)
        }
    }

    private fun downloadImage(url: String, referer: String, index: Int, path: String) {
        task = url.httpDownload()
            .fileDestination { _, _ ->
                // Each page is stored in the chapter folder under its index
                fileInFolder(path, "$index.${url.substringAfterLast('.')}").also { it.parentFile?.mkdirs() }
            }
            .header("Referer", referer)
        // The request is kept in task so that onStopped can cancel the page being fetched. A page
        // that can't be fetched throws here, and doWork turns that into a failure.
        task?.response()?.third?.get()
    }

    private fun fileInFolder(path: String, name: String): File {
        val folder = File(path).canonicalFile
        val file = File(path, name)
        // The separator is appended so that a folder such as chapter_10 cannot pass as being
        // inside chapter_1.
        require(file.canonicalPath.startsWith(folder.path + File.separator)) {
            "Image file name leaves the chapter folder"
        }
        return file
    }

    /**
     * Chooses the Referer header by matching the story URL against three known hosts. Any other
     * URL, or a null one, gives an empty Referer.
     */
    private fun getReferer(urlStory: String?): String {
        var referer = ""

        if(urlStory==null)
            return referer

        if (urlStory.contains("https://www.nettruyen.com/")) {
            referer = "https://www.nettruyen.com/"

        } else if (urlStory.contains("https://mangakakalot.com/")) {
            referer = "https://mangakakalot.com/"

        } else if (urlStory.contains("https://manganelo.com/")) {
            referer = "https://manganelo.com/"

        }
        return referer
    }

    /**
     * Runs on WorkManager's worker thread. Any exception from listing or fetching pages becomes
     * Result.failure, and reaching the end, including an early return on a null chapter URL or a
     * stop, becomes Result.success.
     */
    override fun doWork(): Result {
        if (isStopped)
            return Result.failure()
        val urlDownload = inputData.getString(
            LINK_DOWNLOAD
        )
        val urlStory = inputData.getString(
            URL_STORY
        )
        val chapterIndex = inputData.getInt(
            CHAPTER_INDEX, 0
        )
        val uuid = inputData.getString(
            UUID_DOWNLOAD
        )
        val pattern = inputData.getString(
            PATTERN
        ) ?: ""

        // This must match the path that the companion builds from idStory, which startDownload
        // passes in as URL_STORY, or existing folders would not be detected or deleted.
        val path =
            "${ROOT_PATH}/${urlStory?.md5()}/chapter_$chapterIndex"

        try {
            val time = Calendar.getInstance().time
            Log.d("TIME_A", time.time.toString())
            downloadChapter(urlDownload, getReferer(urlStory), path, uuid, pattern)

        } catch (e: Exception) {
            Log.d("Download failed", "Download failed")
            // A partial folder would count as a finished download when the chapter is scheduled again.
            File(path).deleteRecursively()
            return Result.failure()
        }
        return Result.success()
    }

    /**
     * Cancels only the page request in flight; the page loop notices isStopped on its next step.
     */
    override fun onStopped() {
        super.onStopped()
        if (task != null)
            task!!.tryCancel(true)
        task = null
    }

    companion object {
        /**
         * Input keys shared by createInputData and doWork. LINK_DOWNLOAD carries the chapter URL.
         */
        const val LINK_DOWNLOAD = "QUEUE_DOWNLOAD"
        const val URL_STORY = "URL_STORY"
        const val CHAPTER_INDEX = "CHAPTER_INDEX"
        const val UUID_DOWNLOAD = "UUID_DOWNLOAD"
        const val PATTERN = "PATTERN"
        /**
         * Set only by the companion's downloadChapter. Until then, startDownload and the cancel
         * methods leave the work queue untouched, though the cancel methods still delete folders
         * and records.
         */
        private var workManager: WorkManager? = null

        /**
         * Data.Builder.put is restricted library API, hence the lint suppression.
         */
        @SuppressLint("RestrictedApi")
        private fun createInputData(
            urlStory: String?,
            urlChapter: String?,
            index: Int,
            uuid: String?,
            pattern: String
        ): Data {
            val builder = Data.Builder()
            builder.put(URL_STORY, urlStory)
            builder.put(LINK_DOWNLOAD, urlChapter)
            builder.put(CHAPTER_INDEX, index)
            builder.put(UUID_DOWNLOAD, uuid)
            builder.put(PATTERN, pattern)
            return builder.build()
        }

        /**
         * The job runs only with a network connection and storage that is not low. uuid must be
         * non-null, since it names the unique work.
         */
        private fun startDownload(
            urlStory: String?,
            uuid: String?,
            urlChapter: String?,
            index: Int,
            pattern: String
        ) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresStorageNotLow(true)
                .build()
            val workRequest = OneTimeWorkRequest.Builder(DownloadChapterWorker::class.java)
                .setInputData(createInputData(urlStory, urlChapter, index, uuid, pattern))
                .setConstraints(constraints)
                .build()
            // KEEP ignores a second request with the same uuid while the first is pending or
            // running, so duplicate scheduling does nothing.
            workManager?.enqueueUniqueWork(uuid!!, ExistingWorkPolicy.KEEP, workRequest)
        }

        /**
         * For each record, cancels its job and deletes its chapter folder, then removes every
         * download record.
         */
        fun cancelAllDownload(data: List<RealmDownload>) {
            data.forEachIndexed { index, _ ->
                workManager?.cancelUniqueWork(data[index].uuid)
                File(ROOT_PATH + "/" +data[index].idStory.md5() + "/chapter_" + data[index].chapterIndex).deleteRecursively()
            }
            RealmDB.realmDownloadInstance.deleteAllRealmDownload()
        }

        /**
         * Cancels one job, deletes its chapter folder and deletes its record, in that order.
         */
        fun cancelDownload(realmDownload: RealmDownload) {
            workManager?.cancelUniqueWork(realmDownload.uuid)
            File(ROOT_PATH + "/" +realmDownload.idStory.md5() + "/chapter_" + realmDownload.chapterIndex).deleteRecursively()
            RealmDB.realmDownloadInstance.deleteRealmDownload(realmDownload.uuid)
        }

        /**
         * Must run before the cancel methods can reach the queue, because it sets workManager.
         */
        fun downloadChapter(
            context: Context,
            realmDownload: List<RealmDownload>,
            pattern: String
        ) {
            workManager = WorkManager.getInstance(context)
            realmDownload.withIndex().forEach {
                // An existing folder is taken to be a finished chapter, so its record is dropped
                // and no job is queued.
                if(File(ROOT_PATH + "/" +realmDownload[it.index].idStory.md5() + "/chapter_" + realmDownload[it.index].chapterIndex).exists()) {
                    RealmDB.realmDownloadInstance.deleteRealmDownload(realmDownload[it.index].uuid)
                } else {
                    startDownload(
                        realmDownload[it.index].idStory,
                        realmDownload[it.index].uuid,
                        realmDownload[it.index].urlChapter,
                        realmDownload[it.index].chapterIndex,
                        pattern
                    )
                }
            }
        }

        /**
         * Writes the story's info.json once per story folder, keeping an existing file. Only
         * fields marked with Gson's Expose annotation are serialized.
         */
        fun writeInfoToFolder(data: Story) {
            val file = File("$ROOT_PATH/${data.url.md5()}")
            val infoFile = File(file, "info.json")
            if(!infoFile.exists()) {
                infoFile.parentFile?.mkdirs()
                infoFile.writeText(GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(data))
            }
        }
    }
}
