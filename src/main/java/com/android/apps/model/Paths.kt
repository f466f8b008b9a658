package com.android.apps.model

import android.os.Environment
import com.android.apps.BuildConfig

/**
 * The app's folder under the device's external storage, where chapters are downloaded.
 */
val ROOT_PATH: String
    get() = "${Environment.getExternalStorageDirectory().absolutePath}/${BuildConfig.APPLICATION_ID}"
