package com.android.apps

import android.app.Application
import androidx.work.Configuration
import com.android.apps.model.RealmListStory
import com.android.apps.realm.migrate.AppMigration
import com.android.apps.repository.config.ConfigRepository
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * The app's start: the default Realm, WorkManager's configuration and the admin config.
 */
class App : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .schemaVersion(4)
                .migration(AppMigration())
                .initialData { it.copyToRealm(RealmListStory()) }
                .build()
        )
        // The system property config.url points a run at another config server.
        ConfigRepository.getInstance().load(System.getProperty("config.url") ?: BuildConfig.CONFIG_URL)
    }
}
