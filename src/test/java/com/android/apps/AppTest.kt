/*
 * Checks under Robolectric that the running application is App, that startup leaves exactly one
 * RealmListStory row, and that WorkManager can be obtained for it.
 */
package com.android.apps

import androidx.work.WorkManager
import com.android.apps.model.RealmListStory
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startSetsUpRealmAndWorkManager() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        Realm.getDefaultInstance().use {
            // App's initialData adds one RealmListStory when the default Realm is first opened;
            // any other count means it did not run or ran twice.
            assertEquals(1, it.where(RealmListStory::class.java).findAll().size)
        }
        // An unused tag should give no work; the lookup mainly proves WorkManager answers for this
        // app.
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag("none").get().size)
    }
}
