package com.android.apps.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * The single row that holds the favorite and history lists.
 */
open class RealmListStory(
    var realmListFavorite: RealmList<Story> = RealmList(),
    var realmListHistory: RealmList<Story> = RealmList()
) : RealmObject()
