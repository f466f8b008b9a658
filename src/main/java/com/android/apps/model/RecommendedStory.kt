package com.android.apps.model

import io.realm.RealmObject
import java.util.Date

/**
 * A story on the recommended list.
 */
open class RecommendedStory(
    var id: String = "",
    var story: Story? = null,
    var date: Date = Date()
) : RealmObject()
