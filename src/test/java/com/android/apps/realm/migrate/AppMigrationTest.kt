/*
 * Builds dynamic Realms shaped like schema versions 1 to 3 and checks that AppMigration brings
 * each of them to version 4. Versions below 3 have a chapter text and an int countTime. Version 3
 * has the later text fields, recentlyRead and chapterCount, but no newChapterAt. assertVersion4
 * checks the fields and the RecommendedStory class that version 4 must have. It also checks that
 * each story's old chapter text ends up in lastedChapter and that newChapterAt starts at
 * createFirstDate().
 */
package com.android.apps.realm.migrate

import com.android.apps.extensions.createFirstDate
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class AppMigrationTest {

    /** A realm at the given schema version with stories a (countTime 1) and b (countTime 5) in history and favorites. */
    private fun realmAt(version: Long): DynamicRealm {
        val realm = DynamicRealm.getInstance(RealmConfiguration.Builder().build())
        val story = realm.schema.create("Story").addField("url", String::class.java)
        // Versions 1 and 2 get the same shape, so only the version number passed to migrate
        // differs between them.
        val fields = if (version < 3) mapOf("chapter" to String::class.java, "countTime" to Int::class.java)
        else listOf("lastedChapter", "author", "status", "category", "rate", "summary").associateWith { String::class.java } +
            mapOf("recentlyRead" to Date::class.java, "chapterCount" to Int::class.java)
        fields.forEach { (name, type) -> story.addField(name, type) }
        realm.schema.create("RealmListStory")
        val lists = realm.createObject("RealmListStory")
        for ((url, countTime) in listOf("a" to 1, "b" to 5)) {
            val item = realm.createObject("Story")
            item.set("url", url)
            item.set(if (version < 3) "chapter" else "lastedChapter", "last $url")
            // Below version 3, a has countTime 1 and b has 5; at version 3 both have recentlyRead
            // Date(7).
            item.set(if (version < 3) "countTime" else "recentlyRead", if (version < 3) countTime else Date(7))
            // The same object goes into both lists, as one story can be in history and favorites
            // at once.
            lists.getList("realmListHistory").add(item)
            lists.getList("realmListFavorite").add(item)
        }
        return realm
    }

    private fun stories(realm: DynamicRealm): Map<String, DynamicRealmObject> =
        realm.where("Story").findAll().associateBy { it.get<String>("url") }

    private fun assertVersion4(realm: DynamicRealm) {
        val story = realm.schema.get("Story")
        for (field in listOf("author", "status", "category", "rate", "summary", "recentlyRead", "chapterCount", "newChapterAt", "lastedChapter")) {
            assertTrue(field, story.hasField(field))
        }
        assertTrue(realm.schema.contains("RecommendedStory"))
        stories(realm).values.forEach {
            assertEquals("last " + it.get<String>("url"), it.get<String>("lastedChapter"))
            assertEquals(createFirstDate(), it.get<Date>("newChapterAt"))
        }
    }

    @Test
    fun migratesFromVersions1And2() {
        for (version in 1L..2L) {
            val realm = realmAt(version)
            // migrate is called directly with the old and new version numbers, as Realm calls it
            // when opening an older schema.
            AppMigration().migrate(realm, version, 4)
            assertVersion4(realm)
            val story = realm.schema.get("Story")
            assertFalse(story.hasField("chapter") || story.hasField("countTime"))
            val (a, b) = stories(realm).let { it["a"]!! to it["b"]!! }
            // chapter and countTime must be gone, and recentlyRead must put b after a, following
            // their countTime of 5 and 1.
            assertTrue(b.get<Date>("recentlyRead") > a.get<Date>("recentlyRead"))
        }
    }

    @Test
    fun migratesFromVersion3() {
        val realm = realmAt(3)
        AppMigration().migrate(realm, 3, 4)
        assertVersion4(realm)
        // From version 3 the existing recentlyRead is kept.
        assertEquals(Date(7), stories(realm)["a"]!!.get<Date>("recentlyRead"))
    }
}
