package com.android.apps.model

import com.android.apps.extensions.createFirstDate
import com.google.gson.annotations.Expose
import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

/**
 * A story; the @Expose fields are its own information, the others are the reader's state.
 */
open class Story(
    @Expose var url: String = "",
    @Expose var author: String = "",
    @Expose var status: String = "",
    @Expose var category: String = "",
    @Expose var rate: String = "",
    @Expose var summary: String = "",
    @Expose var chapterCount: Int = 0,
    @Expose var lastedChapter: String = "",
    @Expose var chapters: RealmList<Chapter>? = RealmList(),
    var currentChapter: Int = 0,
    var recentlyRead: Date = Date(),
    var newChapterAt: Date = createFirstDate(),
    var countTime: Int = 0
) : RealmObject()
