package com.android.apps.realm

import com.android.apps.model.RealmDownload
import com.android.apps.model.RealmListStory
import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story
import io.realm.Realm
import io.realm.RealmResults
import java.util.Date
import java.util.Random

object RealmDB {
    /**
     * a new handle on the default Realm; the caller closes it
     */
    val realmDownloadInstance: Realm
        get() = Realm.getDefaultInstance()
}

/**
 * copy downloads into the database, skipping the ones whose uuid is already stored
 * @param list the downloads to add
 */
fun Realm.addRealmDownload(list: List<RealmDownload>) {
    executeTransaction { db: Realm ->
        for (download in list) {
            // The lookup runs inside the same transaction, so a uuid copied earlier in this loop
            // is found too and repeated uuids in the list are stored once.
            val item = getRealmDownload(download.uuid)
            if (item == null) {
                db.copyToRealm(download)
            }
        }
    }
}

fun Realm.getRealmDownload(uuid: String?): RealmDownload? {
    val query = where(RealmDownload::class.java)
    query.equalTo("uuid", uuid)
    return query.findFirst()
}

fun Realm.getRealmListStory(): RealmListStory {
    // Throws if no RealmListStory row exists. Every helper that reads the favorite or history list
    // depends on that single row.
    return where(RealmListStory::class.java).findFirst()!!
}

/**
 * add progress to a download, opening a transaction unless one is already running
 * @param progress the amount to add
 * @param uuid the uuid of the download
 */
fun Realm.updateProgress(progress: Int, uuid: String?) {
    // Realm throws when executeTransaction is called while a transaction is already open, so an
    // open one is reused instead.
    if (!isInTransaction) {
        getRealmDownload(uuid)?.run {
            executeTransaction {
                this.progress += progress
            }
        }
    } else {
        getRealmDownload(uuid)?.run {
            this.progress += progress
        }
    }
}

/**
 * get chapter count of story in your favorite list
 * @param url the url of story
 * @return the chapter count of story in your favorite list
 */
fun Realm.getChapterCountFavorite(url: String): Int {

    // 0 means the story is not a favorite.
    return getRealmListStory().realmListFavorite.firstOrNull { it?.url == url }?.chapterCount ?: 0
}

/**
 * get a link of chapter of story
 * @param url the url of story
 * @param curChapter the chapter index
 * @return the link of chapter, or an empty string if the story is not in history
 */
fun Realm.getLinkChapter(url: String, curChapter: Int): String? {
    // An empty string means the story is not in history. Null means the story is there but has no
    // chapter with that index.
    val story = getStoryInHistory(url) ?: return ""
    return story.chapters?.firstOrNull { it?.index == curChapter }?.chapterLink
}

/**
 * get max index or lasted chapter index of story in you database
 * @param url the url of story
 * @return the max index of story in you database
 */
fun Realm.getMaxIndex(url: String): Int? {

    // Null when the story is not in history. The Number returned by max is truncated to Int.
    return getStoryInHistory(url)?.chapters?.max("index")?.toInt()
}

/**
 * get max count_time of story when user read story lasted
 * @return the max count_time of story
 */
fun Realm.getMaxTime(): Int? {

    // Null when history is empty.
    return getRealmListStory().realmListHistory.max("countTime")?.toInt()
}

/**
 * get the lowest chapter index of story in history list
 * @param url the url of story
 * @return the lowest chapter index
 */
fun Realm.getMinIndex(url: String): Int? {

    return getStoryInHistory(url)?.chapters?.min("index")?.toInt()
}

/**
 * get name of current chapter
 * @param url the url of story
 * @param pos index current chapter
 * @return name of current chapter, or an empty string if the story is neither in history nor in favorites
 */
fun Realm.getNameCurrentChapter(url: String, pos: Int): String? {
    // History is checked before favorites, so chapter data from the history copy is preferred.
    val story = getStoryInHistory(url) ?: getStoryInFavorite(url) ?: return ""
    return story.chapters?.firstOrNull { it?.index == pos }?.chapterName
}

/**
 * update current chapter of stories with this url in your database
 * @param url the url of story
 * @param curChapter the index of current chapter
 */
fun Realm.updateCurrentChapter(url: String, curChapter: Int) {
    // This updates every Story with the url, whether it is in history, favorites or neither.
    getStoryInDb(url).run {
        executeTransaction {
            for (story in this) {
                story?.currentChapter = curChapter
            }
        }
    }
}

/**
 * update recent read of story in your database
 * @param url the url of story
 */
fun Realm.updateRecentlyRead(url: String) {

    getStoryInDb(url).run {
        executeTransaction {
            for (story in this) {
                story?.recentlyRead = Date(System.currentTimeMillis())
            }
        }
    }
}

/**
 * update newChapterAt of stories in your favorite list
 * @param favorites the list story in your favorite
 */
fun Realm.updateNewChapterAt(favorites: List<Story>) {
    getRealmListStory().run {
        executeTransaction {
            for (i in favorites.indices) {
                // This is a case-insensitive substring match, not equality. For example, a
                // favorite url "a/b/c" matches an incoming url "B". Only the first matching
                // favorite is updated.
                realmListFavorite.firstOrNull { it.url.contains(favorites[i].url, true) }?.newChapterAt =
                    favorites[i].newChapterAt
            }
        }
    }
}

/**
 * No-op when the story is not in history.
 */
fun Realm.updateCountTime(url: String, time: Int) {
    getStoryInHistory(url)?.run {
        executeTransaction {
            this.countTime = time
        }
    }
}

/**
 * get story in your database
 * @param url the url of story
 * @return story in your database
 */
fun Realm.getStoryInDb(url: String): RealmResults<Story> {
    return where(Story::class.java).equalTo("url", url).findAll()
}

/**
 * get story in favorite list
 * @param url the url of story
 * @return story in favorite list
 */
fun Realm.getStoryInFavorite(url: String): Story? {
    return getRealmListStory().realmListFavorite.firstOrNull { it?.url == url }
}

/**
 * get story in history list
 * @param url the url of story
 * @return story in history list
 */
fun Realm.getStoryInHistory(url: String): Story? {
    return getRealmListStory().realmListHistory.firstOrNull { it?.url == url }
}

/**
 * check story is exists in your favorite list
 * @param url the url of story
 */
fun Realm.isExistsStoryInFavorite(url: String): Boolean {
    return getRealmListStory().realmListFavorite.any { it?.url == url }
}

/**
 * check story is exists in your history list
 * @param url the url of story
 */
fun Realm.isExistsStoryInHistory(url: String): Boolean {
    return getRealmListStory().realmListHistory.any { it?.url == url }
}

/**
 * check story is valid for recommended list
 * @param url the url of story
 */
fun Realm.isValidForRecommend(url: String): Boolean {
    // A story is recommendable only if it is absent from favorites, history and the recommended
    // list.
    return !isExistsStoryInFavorite(url) && !isExistsStoryInHistory(url) && getRecommend(url).isEmpty()
}

/**
 * get recommended entries of a story
 * @param url the url of story
 */
fun Realm.getRecommend(url: String): RealmResults<RecommendedStory> {
    return where(RecommendedStory::class.java).equalTo("story.url", url).findAll()
}

/**
 * get all stories in recommended list
 */
fun Realm.getRecommendedStories(): RealmResults<RecommendedStory> {
    return where(RecommendedStory::class.java).findAll()
}

/**
 * add story to recommended list
 * @param stories new stories add to recommended list
 */
fun Realm.addToRecommended(stories: List<Story>) {
    executeTransaction { realm ->
        realm.copyToRealm(stories.map { story ->
            RecommendedStory((System.currentTimeMillis() + Random().nextInt()).toString(), story)
        })
    }
}

/**
 * remove story from recommended list
 * @param storyUrl the url of story
 */
fun Realm.removeFromRecommended(storyUrl: String) {
    where(RecommendedStory::class.java).equalTo("story.url", storyUrl).findFirst()
        ?.run {
            // Only the first recommendation with this url is deleted.
            executeTransaction { deleteFromRealm() }
        }
}

/**
 * add a story in your history list
 * @param story the story to add
 * @return the last story in history list
 */
fun Realm.addHistory(story: Story): Story {
    val listStory = getRealmListStory()
    // This runs in its own transaction before the history insert. If the insert fails, the
    // recommendation stays removed.
    removeFromRecommended(story.url)
    executeTransaction {
        listStory.realmListHistory.add(story)
    }

    // Adding to a managed RealmList stores the story in Realm, so the last element is the stored
    // copy rather than the argument.
    return listStory.realmListHistory.last()!!
}

/**
 * add a story in your favorite list
 * @param story the favorite story in your local database
 */
fun Realm.addFavorite(story: Story) {
    executeTransaction {
        getRealmListStory().realmListFavorite.add(story)
    }
}

/**
 * Delete a story in your favorite list
 * @param url the url of story
 */
fun Realm.deleteStoryInFavorite(url: String) {
    val listStory = where(RealmListStory::class.java).findFirst()!!
    executeTransaction {
        listStory.realmListFavorite.find { it?.url == url }?.run {
            // The story is only removed from the list and stays stored.
            listStory.realmListFavorite.remove(this)
        }
    }
}

/**
 * Delete all story in your history list
 */
fun Realm.deleteHistory() {
    val listStory = getRealmListStory()
    executeTransaction {
        // This only unlinks the entries. The Story objects stay in Realm.
        listStory.realmListHistory.clear()
    }
}

fun Realm.deleteHistoryItems(items: List<Story>) {
    executeTransaction {
        it.getRealmListStory().run {
            // Invalid objects are skipped, because their url cannot be read.
            val urls = items.filter { it.isValid }.map { item -> item.url }
            val lst = realmListHistory.where().`in`("url", urls.toTypedArray()).findAll()
            // Only the history entries are removed. The Story objects stay, as in favorites.
            realmListHistory.removeAll(lst)
        }
    }
}

/**
 * Delete all downloads in your database
 */
fun Realm.deleteAllRealmDownload() {
    val realmList = where(RealmDownload::class.java).findAll()
    if (!isInTransaction) {
        executeTransaction { realmList.deleteAllFromRealm() }
    } else {
        realmList.deleteAllFromRealm()
    }
}

/**
 * delete a story in download list by uuid
 * @param uuid the uuid of story from chapter in web
 */
fun Realm.deleteRealmDownload(uuid: String?) {
    if (!isInTransaction) {
        getRealmDownload(uuid)?.run { executeTransaction { deleteFromRealm() } }
    } else {
        getRealmDownload(uuid)?.run { deleteFromRealm() }
    }
}

/**
 * add list story to your favorite list (database)
 * @param list the list story adding
 */
fun Realm.addAllStoryInFavorite(list: List<Story>) {
    val listStoryInDb = getRealmListStory()
    executeTransaction {
        for (i in list.indices) {
            // New urls are appended. Existing ones overwrite progress fields on every Story
            // sharing that url. An add earlier in the loop counts as existing, so duplicate urls
            // in the list are added once.
            if (!it.isExistsStoryInFavorite(list[i].url))
                listStoryInDb.realmListFavorite.add(list[i])
            else {
                getStoryInDb(list[i].url).run {
                    for (story in this) {
                        story?.chapterCount = list[i].chapterCount
                        story?.newChapterAt = list[i].newChapterAt
                        story?.currentChapter = list[i].currentChapter
                        story?.recentlyRead = list[i].recentlyRead
                        story?.lastedChapter = list[i].lastedChapter
                    }
                }
            }
        }
    }
}

/**
 * add list story to your history list (database)
 * @param list the list story adding
 */
fun Realm.addAllStoryInHistory(list: List<Story>) {
    val listStoryInDb = getRealmListStory()
    executeTransaction {
        for (i in list.indices) {
            if (!it.isExistsStoryInHistory(list[i].url)) listStoryInDb.realmListHistory.add(
                list[i]
            )
            else {
                getStoryInDb(list[i].url).run {
                    for (story in this) {
                        story?.chapterCount = list[i].chapterCount
                        story?.newChapterAt = list[i].newChapterAt
                        story?.currentChapter = list[i].currentChapter
                        story?.recentlyRead = list[i].recentlyRead
                        story?.lastedChapter = list[i].lastedChapter
                    }
                }
            }
        }
    }
}
