/*
 * Exercises the Realm extension functions for favorites, history, reading position,
 * recommendations and download records on the default Realm. Each test opens the default instance
 * and closes it when done. The expectations spell out matching rules: whether urls match by case,
 * and whether duplicates are kept or skipped. They also cover which list a lookup searches and
 * whether a call works inside a transaction.
 */
package com.android.apps.realm

import com.android.apps.model.Chapter
import com.android.apps.model.RealmDownload
import com.android.apps.model.Story
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RealmDBTest {

    private fun realm(block: (Realm) -> Unit) = Realm.getDefaultInstance().use(block)

    private fun favorites(realm: Realm) = realm.getRealmListStory().realmListFavorite.map { it.url }

    @Test
    fun favorites() = realm { db ->
        db.addFavorite(Story(url = "a", chapterCount = 3))
        db.addHistory(Story(url = "a"))
        // a is updated and b added once although it appears twice; a's new lastedChapter is
        // expected to show in history's copy too.
        db.addAllStoryInFavorite(listOf(Story(url = "a", chapterCount = 7, lastedChapter = "7"), Story(url = "b"), Story(url = "b")))
        assertEquals(listOf("a", "b"), favorites(db))
        assertEquals(7, db.getChapterCountFavorite("a"))
        assertEquals("7", db.getStoryInHistory("a")!!.lastedChapter)
        // An unknown url gives a chapter count of 0, not null.
        assertEquals(0, db.getChapterCountFavorite("c"))
        assertTrue(db.isExistsStoryInFavorite("b"))
        // Matching here ignores case: the story with url A updates a's newChapterAt.
        db.updateNewChapterAt(listOf(Story(url = "A", newChapterAt = Date(5))))
        assertEquals(Date(5), db.getStoryInFavorite("a")!!.newChapterAt)
        db.deleteStoryInFavorite("a")
        assertEquals(listOf("b"), favorites(db))
        assertFalse(db.isExistsStoryInFavorite("a"))
    }

    @Test
    fun history() = realm { db ->
        db.addToRecommended(listOf(Story(url = "a")))
        val stored = db.addHistory(Story(url = "a"))
        // addHistory returns the stored story and takes the url out of the recommendations.
        assertTrue(stored.isValid && stored.url == "a" && db.getRecommend("a").isEmpty())
        // A url already in history is updated in place: a's chapterCount becomes 4.
        db.addAllStoryInHistory(listOf(Story(url = "b"), Story(url = "a", chapterCount = 4)))
        assertEquals(4, db.getStoryInHistory("a")!!.chapterCount)
        db.updateCountTime("b", 9)
        // getMaxTime gives the largest countTime in history, here b's 9.
        assertEquals(9, db.getMaxTime())
        db.addFavorite(stored)
        db.deleteHistoryItems(listOf(stored))
        assertFalse(db.isExistsStoryInHistory("a"))
        // Deleting from history only unlinks the story; the object stays valid while favorites
        // still hold it.
        assertTrue(stored.isValid && db.isExistsStoryInFavorite("a"))
        db.executeTransaction { stored.deleteFromRealm() }
        db.addHistory(Story(url = "a"))
        // stored was deleted from the Realm, so this call must skip it and not remove the a added
        // since.
        db.deleteHistoryItems(listOf(stored))
        assertTrue(db.isExistsStoryInHistory("a"))
        db.deleteHistory()
        // An empty history makes getMaxTime null, while the story b itself stays in the database.
        assertNull(db.getMaxTime())
        assertEquals(1, db.getStoryInDb("b").size)
    }

    @Test
    fun readingPosition() = realm { db ->
        db.addHistory(Story(url = "a", recentlyRead = Date(0), chapters = RealmList(Chapter(1, "l1", "n1"), Chapter(3, "l3", "n3"))))
        db.addFavorite(Story(url = "a"))
        db.addFavorite(Story(url = "f", chapters = RealmList(Chapter(2, "l2", "n2"))))
        db.updateCurrentChapter("a", 3)
        db.updateRecentlyRead("a")
        // The new reading position is read back from favorites and the new time from history, both
        // found by url.
        assertEquals(3, db.getStoryInFavorite("a")!!.currentChapter)
        assertTrue(db.getStoryInHistory("a")!!.recentlyRead.time > 0)
        assertEquals("l3", db.getLinkChapter("a", 3))
        assertNull(db.getLinkChapter("a", 2))
        // getLinkChapter searches history: a known index gives its link and a missing index gives
        // null. f exists only in favorites, so it gives an empty string.
        assertEquals("", db.getLinkChapter("f", 2))
        assertEquals("n1", db.getNameCurrentChapter("a", 1))
        // getNameCurrentChapter, in contrast, also finds f's chapter in favorites; an unknown url
        // gives an empty string.
        assertEquals("n2", db.getNameCurrentChapter("f", 2))
        assertEquals("", db.getNameCurrentChapter("x", 1))
        assertEquals(3, db.getMaxIndex("a"))
        assertEquals(1, db.getMinIndex("a"))
        // Index max and min run over the history story's chapters, 3 and 1 for a; f is not in
        // history, so it gives null.
        assertNull(db.getMaxIndex("f"))
    }

    @Test
    fun recommendations() = realm { db ->
        db.addToRecommended(listOf(Story(url = "a"), Story(url = "b"), Story(url = "b")))
        // Recommendations keep duplicates: three rows for two urls.
        assertEquals(3, db.getRecommendedStories().size)
        assertFalse(db.isValidForRecommend("a"))
        // A url already recommended is not valid to recommend again, while an unknown one is.
        assertTrue(db.isValidForRecommend("c"))
        db.removeFromRecommended("b")
        // Each removeFromRecommended call removes one row, so b's two become one.
        assertEquals(1, db.getRecommend("b").size)
        db.removeFromRecommended("a")
        assertTrue(db.isValidForRecommend("a"))
        db.addFavorite(Story(url = "c"))
        db.addHistory(Story(url = "d"))
        // Urls in favorites or in history are not valid for recommendation either.
        assertFalse(db.isValidForRecommend("c") || db.isValidForRecommend("d"))
    }

    @Test
    fun downloadRecords() = realm { db ->
        db.addRealmDownload(listOf(RealmDownload("u1"), RealmDownload("u1"), RealmDownload("u2")))
        db.addRealmDownload(listOf(RealmDownload("u2", progress = 50)))
        // addRealmDownload skips uuids already stored, both within one list and across calls, so
        // only u1 and u2 remain.
        assertEquals(2, db.where(RealmDownload::class.java).findAll().size)
        db.updateProgress(5, "u1")
        db.executeTransaction { it.updateProgress(5, "u1") }
        // updateProgress adds to progress rather than setting it, with or without an open
        // transaction: 5 + 5 = 10.
        assertEquals(10, db.getRealmDownload("u1")!!.progress)
        db.deleteRealmDownload("u1")
        db.executeTransaction { it.deleteRealmDownload("u2") }
        // Deletion by uuid likewise works both outside and inside a transaction.
        assertNull(db.getRealmDownload("u1") ?: db.getRealmDownload("u2"))
        db.addRealmDownload(listOf(RealmDownload("u3")))
        db.deleteAllRealmDownload()
        db.addRealmDownload(listOf(RealmDownload("u4")))
        db.executeTransaction { it.deleteAllRealmDownload() }
        assertTrue(db.where(RealmDownload::class.java).findAll().isEmpty())
    }
}
