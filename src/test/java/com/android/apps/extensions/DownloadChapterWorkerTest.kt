/*
 * Drives chapter downloads through WorkManager's test driver against a local HTTP server and
 * checks what gets queued, what lands on disk and which Realm records remain. The server answers
 * /chapter with a page of three img tags and serves the two known image paths with fixed bytes.
 * Any other path gets a 404. For each request other than /chapter it records the path, the Referer
 * header and u1's stored progress at that moment. WorkManager runs on a synchronous executor, so
 * work runs inside the call that meets its constraints, and run() can read the final state right
 * after.
 */
package com.android.apps.extensions

import androidx.work.Configuration
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.apps.model.ROOT_PATH
import com.android.apps.model.RealmDownload
import com.android.apps.model.Story
import com.android.apps.realm.addRealmDownload
import com.android.apps.realm.getRealmDownload
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DownloadChapterWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; base reads it back, so every URL in the test points
     * at this server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val pages = mapOf("/p0.jpg" to byteArrayOf(1, 2, 3), "/p1.png" to byteArrayOf(4, 5))
    private val seen = mutableListOf<String>()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // gone.jpg has no entry in pages, so a pattern that matches it leads to a 404 for that
            // image.
            val body = if (path == "/chapter") "<img src=\"$base/p0.jpg\"><img src=\"$base/p1.png\"><img src=\"$base/gone.jpg\">".toByteArray() else pages[path]
            if (path != "/chapter") {
                // Progress is read while the request is served, so seen shows how far u1 had
                // advanced before each page was fetched.
                val progress = Realm.getDefaultInstance().use { it.getRealmDownload("u1")?.progress }
                seen += "$path ${exchange.requestHeaders.getFirst("Referer")} $progress"
            }
            // A length of -1 sends no body, which goes with the 404 for unknown paths.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { body?.let(it::write) }
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Every record belongs to the same STORY; only the uuid, chapter index and chapter path vary.
     */
    private fun record(uuid: String, index: Int, chapter: String = "/chapter") = RealmDownload(uuid, STORY, index, base + chapter)

    private fun store(vararg records: RealmDownload) = records.toList().also { list -> Realm.getDefaultInstance().use { it.addRealmDownload(list) } }

    /**
     * The folder the test expects: the MD5 of the story url under ROOT_PATH, then chapter_ and the
     * index.
     */
    private fun folder(index: Int) = File("$ROOT_PATH/${STORY.md5()}/chapter_$index")

    private fun work(uuid: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uuid).get()

    private fun stored(uuid: String) = Realm.getDefaultInstance().use { it.getRealmDownload(uuid) }

    /** Meets the constraints of the uuid's work, which then runs, and gives its final state. */
    private fun run(uuid: String): State {
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work(uuid).single().id)
        return work(uuid).single().state
    }

    @Test
    fun queuesOneWorkPerUuidAndSkipsDownloadedChapters() {
        // Chapter 3's folder already exists, so u3 is expected to get no work and to lose its
        // stored record.
        val records = store(record("u1", 1), record("u2", 2), record("u3", 3))
        folder(3).mkdirs()
        DownloadChapterWorker.downloadChapter(app, records, PATTERN)
        val first = work("u1").single()
        assertEquals(State.ENQUEUED, first.state)
        assertEquals(1, work("u2").size)
        assertTrue(work("u3").isEmpty())
        assertNull(stored("u3"))
        // Asking again for u1 must keep the work already queued under that uuid, with the same id.
        DownloadChapterWorker.downloadChapter(app, records.take(1), PATTERN)
        assertEquals(first.id, work("u1").single().id)
    }

    @Test
    fun downloadsEachPageIntoTheChapterFolder() {
        // This pattern needs /p, a digit and an extension, so gone.jpg is not matched and the run
        // can succeed.
        DownloadChapterWorker.downloadChapter(app, store(record("u1", 4)), "src=\"([^\"]+/p\\d\\.\\w+)\"")
        assertEquals(State.SUCCEEDED, run("u1"))
        // Pages are named by their position plus the extension of their url: 0.jpg, then 1.png.
        assertArrayEquals(pages["/p0.jpg"], File(folder(4), "0.jpg").readBytes())
        assertArrayEquals(pages["/p1.png"], File(folder(4), "1.png").readBytes())
        // Progress 0 before the first image and 50 before the second is one of two pages done, as
        // a percentage; the Referer is the root of STORY's host.
        assertEquals(listOf("/p0.jpg $REFERER 0", "/p1.png $REFERER 50"), seen)
        // A finished download is expected to remove its record.
        assertNull(stored("u1"))
    }

    @Test
    fun failsWhenAPageCannotBeFetched() {
        // u1's chapter page itself 404s. u2's page is found, but PATTERN also matches gone.jpg,
        // which 404s.
        DownloadChapterWorker.downloadChapter(app, store(record("u1", 1, "/gone"), record("u2", 2)), PATTERN)
        assertEquals(State.FAILED, run("u1"))
        assertEquals(State.FAILED, run("u2"))
        // A failed download keeps its record and leaves no chapter folder.
        assertTrue(stored("u2") != null && !folder(2).exists())
    }

    @Test
    fun cancelsOneOrAllDownloads() {
        val records = store(record("u1", 1), record("u2", 2), record("u3", 3))
        DownloadChapterWorker.downloadChapter(app, records, PATTERN)
        folder(1).mkdirs()
        folder(2).mkdirs()
        // Cancelling one download is expected to cancel its work, delete its chapter folder and
        // remove its record.
        DownloadChapterWorker.cancelDownload(records[0])
        assertEquals(State.CANCELLED, work("u1").single().state)
        assertFalse(folder(1).exists())
        assertNull(stored("u1"))
        // Only u2 is passed, yet u3's record is gone too, so cancelAllDownload is expected to
        // clear every stored record; folder deletion is checked only for the listed one.
        DownloadChapterWorker.cancelAllDownload(listOf(records[1]))
        assertEquals(State.CANCELLED, work("u2").single().state)
        assertFalse(folder(2).exists())
        assertNull(stored("u3"))
    }

    @Test
    fun writesStoryInfoOnce() {
        // currentChapter is reader state without @Expose, so it must stay out of info.json.
        val story = Story(url = STORY, author = "Ann", currentChapter = 5)
        DownloadChapterWorker.writeInfoToFolder(story)
        val info = File("$ROOT_PATH/${STORY.md5()}/info.json")
        val json = JsonParser.parseString(info.readText()).asJsonObject
        assertEquals("Ann", json["author"].asString)
        assertFalse(json.has("currentChapter"))
        story.author = "Bob"
        // After the author changes, a second write leaves the file as it was: an existing
        // info.json is not rewritten.
        DownloadChapterWorker.writeInfoToFolder(story)
        assertEquals(json, JsonParser.parseString(info.readText()))
    }

    private companion object {
        const val STORY = "https://mangakakalot.com/manga/story"
        const val REFERER = "https://mangakakalot.com/"
        /**
         * Takes every img src, gone.jpg included.
         */
        const val PATTERN = "src=\"([^\"]+)\""
    }
}
