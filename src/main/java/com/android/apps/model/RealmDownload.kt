package com.android.apps.model

import io.realm.RealmObject

/**
 * A chapter download waiting or running; idStory is the url of the story.
 */
open class RealmDownload(
    var uuid: String = "",
    var idStory: String = "",
    var chapterIndex: Int = 0,
    var urlChapter: String = "",
    var progress: Int = 0
) : RealmObject()
