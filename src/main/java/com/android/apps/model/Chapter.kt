package com.android.apps.model

import com.google.gson.annotations.Expose
import io.realm.RealmObject

/**
 * A chapter of a story.
 */
open class Chapter(
    @Expose var index: Int = 0,
    @Expose var chapterLink: String = "",
    @Expose var chapterName: String = ""
) : RealmObject()
