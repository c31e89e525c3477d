/*
 * Gathers the preference keys, notification identifiers and intent extra names used by the APK
 * download code, so every place that writes or reads the same preferences, notifications and
 * intents uses one set of names. The two helpers read the default APK file name and the brand name
 * from string resources through the given context.
 */
package com.evbeto.app

import android.content.Context

internal object ApkDownloadConstants {
    const val PREF_NAME: String = "apk_download_pref"
    const val KEY_DOWNLOAD_URL: String = "apk_download_url"
    const val KEY_DOWNLOAD_ERROR: String = "apk_download_error"
    const val KEY_FILE_NAME: String = "apk_file_name"
    const val KEY_FILE_PATH: String = "apk_file_path"
    const val KEY_PART_FILE_PATH: String = "apk_part_file_path"
    const val KEY_DOWNLOAD_STATUS: String = "apk_download_status"
    const val KEY_DOWNLOAD_PROGRESS: String = "apk_download_progress"
    const val KEY_DOWNLOADED_BYTES: String = "apk_downloaded_bytes"
    const val KEY_TOTAL_BYTES: String = "apk_total_bytes"

    const val APK_NOTIFICATION_CHANNEL_ID: String = "apk_update_channel"
    const val APK_NOTIFICATION_CHANNEL_NAME: String = "App Updates"
    /**
     * The running and completion notifications use different ids, so posting one never replaces
     * the other.
     */
    const val APK_RUNNING_NOTIFICATION_ID: Int = 7001
    const val APK_COMPLETE_NOTIFICATION_ID: Int = 7002

    const val ACTION_APK_NOTIFICATION_OPEN_APP: String = "com.evbeto.app.ACTION_APK_NOTIFICATION_OPEN_APP"

    const val EXTRA_DOWNLOAD_URL: String = "extra_download_url"
    const val EXTRA_FROM_APK_NOTIFICATION: String = "from_apk_notification"
    const val EXTRA_APK_DOWNLOAD_COMPLETED: String = "apk_download_completed"
    /**
     * This has the same text as KEY_FILE_PATH, but one names an intent extra and the other a
     * preference key, so they live in separate stores.
     */
    const val EXTRA_APK_FILE_PATH: String = "apk_file_path"
    const val EXTRA_APK_FILE_NAME: String = "apk_file_name"

    fun defaultApkFileName(context: Context): String = context.getString(R.string.apk_file_name)

    fun brandName(context: Context): String = context.getString(R.string.brand_name)
}
