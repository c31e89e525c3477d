/*
 * Runs a foreground Android service that downloads an APK into a ".part" file in the app's
 * downloads directory and resumes it after network loss, retries and service restarts.
 * onStartCommand takes the URL and file name from intent extras or shared preferences, goes
 * foreground, and calls startOrResumeDownload. That method hands the transfer to one background
 * worker, guarded by the downloadRunning flag. A default-network callback and a delayed
 * retryRunnable on the main handler call it again, while saveState persists status and progress to
 * shared preferences and one ongoing notification mirrors them. markSuccessfulAndStop and
 * markFailedAndStop end the run, replace the ongoing notification and stop the service, and
 * onDestroy tears down the handler, callback, wake lock and executor.
 */
package com.evbeto.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ApkResumableDownloadService : Service() {

    companion object {
        private const val TAG = "ApkResumableService"

        /**
         * Poll interval used when no validated network exists; the network callback can start the
         * download sooner.
         */
        private const val RETRY_DELAY_WITHOUT_NETWORK_MS = 30_000L
        /**
         * Shorter back-off used when a run failed even though a validated network was present.
         */
        private const val RETRY_DELAY_WITH_NETWORK_MS = 15_000L
    }

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var notificationManager: NotificationManager
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * A single thread keeps download runs strictly one after another; onDestroy calls shutdownNow
     * on it, which interrupts a running transfer.
     */
    private val downloadExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set before work is submitted and cleared in the worker's finally block, so callbacks,
     * retries and new start commands that arrive mid-run are ignored instead of starting a second
     * transfer.
     */
    private val downloadRunning = AtomicBoolean(false)
    /**
     * Network reactions and retries are posted here, so startOrResumeDownload's checks and the
     * retry bookkeeping happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val defaultApkFileName: String by lazy {
        ApkDownloadConstants.defaultApkFileName(this)
    }
    private val brandName: String by lazy {
        ApkDownloadConstants.brandName(this)
    }
    /**
     * Written on the main thread in onStartCommand and read by startOrResumeDownload, which may
     * run from a handler post.
     */
    @Volatile
    private var currentUrl: String? = null
    /**
     * Also read on the worker thread when notifications and their PendingIntents are built.
     */
    @Volatile
    private var currentFileName: String = ""
    /**
     * Throttle state for the progress callback; both values are reset at the start of every run so
     * the first callback always reports.
     */
    private var lastProgressUpdateTime = 0L
    private var lastReportedProgress = -1

    /**
     * Keeps register and unregister balanced so the callback is never registered twice or
     * unregistered when absent.
     */
    private var networkCallbackRegistered = false

    /**
     * A single instance lets removeCallbacks cancel whatever retry is pending before a new one is
     * scheduled or a run starts.
     */
    private val retryRunnable = Runnable {
        startOrResumeDownload()
    }

    /**
     * Tracks the default network; each reaction is posted to mainHandler rather than run on the
     * callback's own thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post {
                // A newly available network may not be validated yet; in that case nothing happens
                // here and onCapabilitiesChanged starts the download once validation arrives.
                if (hasUsableNetwork()) {
                    Log.d(TAG, "Usable network available")
                    mainHandler.removeCallbacks(retryRunnable)
                    startOrResumeDownload()
                }
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val internetAvailable =
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            val validated =
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            // This can fire many times for the same network; repeated starts are absorbed by the
            // final-file check and the downloadRunning compareAndSet.
            if (internetAvailable && validated) {
                mainHandler.post {
                    mainHandler.removeCallbacks(retryRunnable)
                    startOrResumeDownload()
                }
            }
        }

        override fun onLost(network: Network) {
            mainHandler.post {
                // Another network may already have become default, so the pause is shown only when
                // none is usable; a running transfer is not stopped here and ends through its own
                // I/O error.
                if (!hasUsableNetwork()) {
                    Log.d(TAG, "Network unavailable")
                    markPaused("Waiting for internet connection")
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Gives markPaused and markFailedAndStop a valid name even if they run before
        // onStartCommand has resolved one.
        currentFileName = defaultApkFileName

        connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        createNotificationChannel()
        registerNetworkCallback()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {

        val sharedPrefs =
            getSharedPreferences(ApkDownloadConstants.PREF_NAME, MODE_PRIVATE)

        // A non-blank URL extra wins; an absent, empty or whitespace-only extra falls back to the
        // URL saved under KEY_DOWNLOAD_URL, which is what a sticky restart with a null intent
        // relies on.
        val intentUrl =
            intent
                ?.getStringExtra(ApkDownloadConstants.EXTRA_DOWNLOAD_URL)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

        currentUrl =
            intentUrl
                ?: sharedPrefs.getString(ApkDownloadConstants.KEY_DOWNLOAD_URL, null)

        // Same precedence as the URL: trimmed non-empty extra, then the saved name, then
        // defaultApkFileName when neither exists.
        currentFileName =
            intent
                ?.getStringExtra(ApkDownloadConstants.EXTRA_APK_FILE_NAME)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: sharedPrefs.getString(
                    ApkDownloadConstants.KEY_FILE_NAME,
                    defaultApkFileName
                )
                ?: defaultApkFileName

        // Goes foreground before any validation, so the service satisfies the foreground
        // requirement even when it stops immediately after; the bar starts from the last saved
        // percent.
        startServiceInForeground(
            buildActiveNotification(
                status = "pending",
                progress = sharedPrefs.getInt(
                    ApkDownloadConstants.KEY_DOWNLOAD_PROGRESS,
                    0
                )
            )
        )

        val activeUrl = currentUrl

        if (activeUrl.isNullOrBlank()) {
            markFailedAndStop("Saved APK URL was not found")
            // A failed start is not restarted by the system, unlike the START_STICKY path below.
            return START_NOT_STICKY
        }

        // Rejects names that escape the download directory, such as "../x.apk"; the name is reset
        // first so the failure state and notification refer to the default file.
        if (!isInsideDownloadDir(currentFileName)) {
            currentFileName = defaultApkFileName
            markFailedAndStop("Invalid APK file name")
            return START_NOT_STICKY
        }

        // A start command cancels any pending retry and tries at once; duplicate starts while a
        // worker runs are ignored inside startOrResumeDownload.
        mainHandler.removeCallbacks(retryRunnable)
        startOrResumeDownload()

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) {
            return
        }

        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        } catch (error: Exception) {
            Log.e(TAG, "Unable to register network callback", error)
        }
    }

    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) {
            return
        }

        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to unregister network callback", error)
        } finally {
            // Cleared even when unregistering throws, so a later registerNetworkCallback call is
            // not skipped.
            networkCallbackRegistered = false
        }
    }

    /**
     * A network counts only with both INTERNET and VALIDATED, so one that is connected but not
     * validated, such as a captive portal, is treated like no network.
     */
    private fun hasUsableNetwork(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false

        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Called at the start of each worker run; reuses a lock that is still held rather than
     * creating a second one.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) {
            return
        }

        val powerManager =
            getSystemService(POWER_SERVICE) as PowerManager

        wakeLock =
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "$packageName:ApkDownloadWakeLock"
            ).apply {
                // Not reference-counted, so one release frees it however often acquire was called;
                // the 30 * 60 * 1000 = 1,800,000 ms timeout lets it lapse on its own if a run
                // never releases it.
                setReferenceCounted(false)
                acquire(30 * 60 * 1000L)
            }
    }

    /**
     * Called from the worker's finally block and from onDestroy; nulling the field makes a second
     * call a no-op and makes the next run create a fresh lock.
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (error: Exception) {
            Log.w(TAG, "Unable to release wake lock", error)
        } finally {
            wakeLock = null
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0; the low importance keeps progress
        // updates silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channel =
            NotificationChannel(
                ApkDownloadConstants.APK_NOTIFICATION_CHANNEL_ID,
                "APK Update Download",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "$brandName update downloads"
                setShowBadge(false)
            }

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Uses the same ID as updateActiveNotification, so later notify calls replace the foreground
     * notification in place; from Android 10 the data-sync service type is declared as well.
     */
    private fun startServiceInForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                ApkDownloadConstants.APK_RUNNING_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(
                ApkDownloadConstants.APK_RUNNING_NOTIFICATION_ID,
                notification
            )
        }
    }

    /**
     * Gate for every start: it finishes at once if the APK is already complete, waits when
     * offline, and otherwise submits exactly one worker run.
     */
    private fun startOrResumeDownload() {
        val url = currentUrl?.takeIf { it.isNotBlank() } ?: return

        val fileName = currentFileName
        val downloadDir = getDownloadDir()

        val partFile =
            File(
                downloadDir,
                "$fileName.part"
            )

        val finalFile =
            File(
                downloadDir,
                fileName
            )

        // A non-empty final file with no .part beside it means an earlier run completed, so the
        // service finishes without touching the network; a .part file present means the transfer
        // is not finished.
        if (finalFile.exists() && finalFile.length() > 0L && !partFile.exists()) {
            markSuccessfulAndStop(finalFile)
            return
        }

        // Besides the network callback, this 30 s poll keeps retrying in case no callback arrives.
        if (!hasUsableNetwork()) {
            markPaused("Waiting for internet connection")
            scheduleRetry(RETRY_DELAY_WITHOUT_NETWORK_MS)
            return
        }

        if (!downloadRunning.compareAndSet(false, true)) {
            Log.d(TAG, "Download worker already running")
            return
        }

        downloadExecutor.execute {
            acquireWakeLock()

            try {
                // Progress is rebuilt from disk, not memory. Example: a 25,000,000-byte .part
                // against a saved total of 50,000,000 gives 50%; on a first run the total is 0, so
                // it shows 0%.
                val savedTotalBytes =
                    getSharedPreferences(
                        ApkDownloadConstants.PREF_NAME,
                        MODE_PRIVATE
                    ).getLong(
                        ApkDownloadConstants.KEY_TOTAL_BYTES,
                        0L
                    )

                val currentDownloadedBytes =
                    if (partFile.exists()) {
                        partFile.length()
                    } else {
                        0L
                    }

                val currentProgress =
                    calculateProgress(
                        currentDownloadedBytes,
                        savedTotalBytes
                    )

                saveState(
                    status = "running",
                    progress = currentProgress,
                    downloadedBytes = currentDownloadedBytes,
                    totalBytes = savedTotalBytes,
                    error = null
                )

                updateActiveNotification(
                    status = "running",
                    progress = currentProgress
                )

                Log.d(
                    TAG,
                    "Starting download. Existing bytes: ${partFile.length()}"
                )

                lastReportedProgress = -1
                lastProgressUpdateTime = 0L

                // Blocks the worker until the transfer returns. The progress callback throws
                // IOException once the calling thread is interrupted, which is how shutdownNow
                // ends a run.
                ResumableApkDownloader.download(
                    url,
                    partFile,
                    finalFile,
                    "$brandName Android App",
                    { downloadedBytes, totalBytes, progress ->
                        if (Thread.currentThread().isInterrupted) {
                            throw IOException(
                                "Download worker interrupted"
                            )
                        }

                        val now =
                            SystemClock.elapsedRealtime()

                        // Persists and notifies only when the percent changes or 1000 ms have
                        // passed. Example: stuck at 42% with callbacks every 100 ms, state is
                        // written about once per second until 43% arrives.
                        val progressChanged =
                            progress != lastReportedProgress

                        val intervalPassed =
                            now - lastProgressUpdateTime >= 1_000L

                        if (progressChanged || intervalPassed) {
                            lastReportedProgress = progress
                            lastProgressUpdateTime = now

                            saveState(
                                status = "running",
                                progress = progress,
                                downloadedBytes = downloadedBytes,
                                totalBytes = totalBytes,
                                error = null
                            )

                            updateActiveNotification(
                                status = "running",
                                progress = progress
                            )
                        }
                    }
                )

                // The transfer returning normally is not taken as success; a missing or empty
                // final file sends the run into the IOException branch.
                if (!finalFile.exists() || finalFile.length() <= 0L) {
                    throw IOException("Final APK was not created")
                }

                markSuccessfulAndStop(finalFile)
            } catch (error: IOException) {
                Log.w(
                    TAG,
                    "Download interrupted. Partial file will be preserved.",
                    error
                )

                // Permanent errors stop the service; markFailedAndStop does not delete the .part
                // file, so a later start command can resume from it.
                if (isPermanentFailure(error)) {
                    markFailedAndStop(
                        error.message ?: "APK download failed"
                    )
                } else if (!downloadExecutor.isShutdown) {
                    // An interrupt from onDestroy's shutdownNow is neither shown nor retried.
                    // Network availability is checked again after the error, so the message and
                    // the retry delay match the current state.
                    markPaused(
                        if (hasUsableNetwork()) {
                            "Download interrupted. Retrying..."
                        } else {
                            "Waiting for internet connection"
                        }
                    )

                    // Example: a validated network gives a 15,000 ms retry, otherwise 30,000 ms.
                    scheduleRetry(
                        if (hasUsableNetwork()) {
                            RETRY_DELAY_WITH_NETWORK_MS
                        } else {
                            RETRY_DELAY_WITHOUT_NETWORK_MS
                        }
                    )
                }
            } catch (error: Exception) {
                Log.e(
                    TAG,
                    "Permanent APK download error",
                    error
                )

                markFailedAndStop(
                    error.message ?: "APK download failed"
                )
            } finally {
                // The flag is cleared first so the next retry or network event can submit a new
                // run; the wake lock is released only after the flag is cleared.
                downloadRunning.set(false)
                releaseWakeLock()
            }
        }
    }

    /**
     * Removing first keeps at most one retry pending, so repeated calls push the retry later
     * instead of stacking several.
     */
    private fun scheduleRetry(delayMs: Long) {
        mainHandler.removeCallbacks(retryRunnable)

        mainHandler.postDelayed(
            retryRunnable,
            delayMs
        )
    }

    /**
     * Keeps the service in the foreground with an ongoing notification; the progress comes from
     * the .part length on disk and the saved error is cleared.
     */
    private fun markPaused(message: String) {
        val fileName = currentFileName
        val downloadDir = getDownloadDir()

        val partFile =
            File(
                downloadDir,
                "$fileName.part"
            )

        val totalBytes =
            getSharedPreferences(
                ApkDownloadConstants.PREF_NAME,
                MODE_PRIVATE
            ).getLong(
                ApkDownloadConstants.KEY_TOTAL_BYTES,
                0L
            )

        val downloadedBytes =
            if (partFile.exists()) {
                partFile.length()
            } else {
                0L
            }

        val progress =
            calculateProgress(
                downloadedBytes = downloadedBytes,
                totalBytes = totalBytes
            )

        saveState(
            status = "paused",
            progress = progress,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            error = null
        )

        updateActiveNotification(
            status = "paused",
            progress = progress,
            message = message
        )
    }

    /**
     * Cancels any retry, records "failed" with the message, then removes the foreground
     * notification and reposts a dismissable failure notification under the same ID before
     * stopping, which leads to onDestroy.
     */
    private fun markFailedAndStop(message: String) {
        mainHandler.removeCallbacks(retryRunnable)

        val fileName = currentFileName
        val downloadDir = getDownloadDir()

        val partFile =
            File(
                downloadDir,
                "$fileName.part"
            )

        val totalBytes =
            getSharedPreferences(
                ApkDownloadConstants.PREF_NAME,
                MODE_PRIVATE
            ).getLong(
                ApkDownloadConstants.KEY_TOTAL_BYTES,
                0L
            )

        val downloadedBytes =
            if (partFile.exists()) {
                partFile.length()
            } else {
                0L
            }

        val progress =
            calculateProgress(
                downloadedBytes = downloadedBytes,
                totalBytes = totalBytes
            )

        saveState(
            status = "failed",
            progress = progress,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            error = message
        )

        stopForeground(true)

        notificationManager.notify(
            ApkDownloadConstants.APK_RUNNING_NOTIFICATION_ID,
            buildFailedNotification(
                message = message,
                progress = progress
            )
        )

        stopSelf()
    }

    /**
     * Marks the APK complete at 100% with both byte counts equal to the file length; the result is
     * posted under a separate ID because stopForeground(true) removes the running one.
     */
    private fun markSuccessfulAndStop(file: File) {
        mainHandler.removeCallbacks(retryRunnable)

        saveState(
            status = "successful",
            progress = 100,
            downloadedBytes = file.length(),
            totalBytes = file.length(),
            error = null
        )

        stopForeground(true)

        notificationManager.notify(
            ApkDownloadConstants.APK_COMPLETE_NOTIFICATION_ID,
            buildCompleteNotification(file)
        )

        Log.d(
            TAG,
            "APK download completed: ${file.absolutePath}"
        )

        stopSelf()
    }

    /**
     * Prefers the app-specific external Downloads directory and falls back to filesDir/downloads
     * when that is unavailable; throws if the directory cannot be created.
     */
    private fun getDownloadDir(): File {
        val baseDir =
            getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS
            ) ?: File(
                filesDir,
                "downloads"
            )

        if (!baseDir.exists() && !baseDir.mkdirs()) {
            throw IllegalStateException(
                "Unable to create download directory"
            )
        }

        return baseDir
    }

    /**
     * Canonical paths resolve "." and ".." segments. Both the APK and its .part must fall strictly
     * under the directory: "app.apk" passes, while "../app.apk" resolves to the parent and fails.
     * An IOException while resolving also fails.
     */
    private fun isInsideDownloadDir(fileName: String): Boolean {
        return try {
            val dirPath = getDownloadDir().canonicalPath
            listOf(fileName, "$fileName.part").all { name ->
                File(getDownloadDir(), name).canonicalPath
                    .startsWith(dirPath + File.separator)
            }
        } catch (error: IOException) {
            false
        }
    }

    /**
     * Integer percent, rounded down and capped at 100 when the file outgrows the saved total.
     * Example: 1,234,567 of 10,000,000 gives 123,456,700 / 10,000,000 = 12; an unknown total or an
     * empty file gives 0.
     */
    private fun calculateProgress(
        downloadedBytes: Long,
        totalBytes: Long
    ): Int {
        return if (downloadedBytes > 0L && totalBytes > 0L) {
            ((downloadedBytes * 100L) / totalBytes)
                .toInt()
                .coerceAtMost(100)
        } else {
            0
        }
    }

    /**
     * Classifies errors only by message text. The status code is read from text of the form
     * "Unexpected HTTP response: 404". Example: 404 is permanent, 429 and 503 are retried, and the
     * three range-related messages below are always permanent.
     */
    private fun isPermanentFailure(
        error: IOException
    ): Boolean {
        val message =
            error.message.orEmpty()

        val statusCode =
            Regex(
                """Unexpected HTTP response:\s*(\d+)"""
            ).find(
                message
            )
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()

        // Client errors other than timeout and rate limiting will not succeed on retry
        if (
            statusCode != null &&
            statusCode in 400..499 &&
            statusCode != 408 &&
            statusCode != 429
        ) {
            return true
        }

        return message.contains(
            "Range mismatch",
            ignoreCase = true
        ) ||
                message.contains(
                    "206 response without Content-Range",
                    ignoreCase = true
                ) ||
                message.contains(
                    "Invalid Content-Range",
                    ignoreCase = true
                )
    }

    /**
     * Progress is capped at 100 and byte counts are floored at 0; a null or blank error removes
     * the stored error, so a later pause or success clears a message left by an earlier failure.
     * apply() writes asynchronously and is called from both threads.
     */
    private fun saveState(
        status: String,
        progress: Int,
        downloadedBytes: Long,
        totalBytes: Long,
        error: String?
    ) {
        val editor =
            getSharedPreferences(
                ApkDownloadConstants.PREF_NAME,
                MODE_PRIVATE
            ).edit()
                .putString(
                    ApkDownloadConstants.KEY_DOWNLOAD_STATUS,
                    status
                )
                .putInt(
                    ApkDownloadConstants.KEY_DOWNLOAD_PROGRESS,
                    progress.coerceAtMost(100)
                )
                .putLong(
                    ApkDownloadConstants.KEY_DOWNLOADED_BYTES,
                    downloadedBytes.coerceAtLeast(0L)
                )
                .putLong(
                    ApkDownloadConstants.KEY_TOTAL_BYTES,
                    totalBytes.coerceAtLeast(0L)
                )

        if (error != null && error.isNotBlank()) {
            editor.putString(
                ApkDownloadConstants.KEY_DOWNLOAD_ERROR,
                error
            )
        } else {
            editor.remove(
                ApkDownloadConstants.KEY_DOWNLOAD_ERROR
            )
        }

        editor.apply()
    }

    private fun updateActiveNotification(
        status: String,
        progress: Int,
        message: String? = null
    ) {
        notificationManager.notify(
            ApkDownloadConstants.APK_RUNNING_NOTIFICATION_ID,
            buildActiveNotification(
                status = status,
                progress = progress,
                message = message
            )
        )
    }

    private fun buildActiveNotification(
        status: String,
        progress: Int,
        message: String? = null
    ): Notification {
        // Example: status "pending" with saved progress 0 shows an indeterminate bar, while
        // "pending" at 35 shows a fixed bar at 35%; a non-null message replaces the status text.
        val safeProgress =
            progress.coerceAtMost(100)

        val text =
            message
                ?: when (status) {
                    "paused" -> {
                        "Waiting for internet... $safeProgress%"
                    }

                    "pending" -> {
                        "Preparing download..."
                    }

                    else -> {
                        "Downloading update... $safeProgress%"
                    }
                }

        val indeterminate =
            status == "pending" &&
                    safeProgress == 0

        return NotificationCompat.Builder(this, ApkDownloadConstants.APK_NOTIFICATION_CHANNEL_ID)
            .apply {
                setSmallIcon(
                    R.mipmap.launcher_icon
                )

                setContentTitle(
                    "$brandName update"
                )

                setContentText(
                    text
                )

                setContentIntent(
                    buildOpenAppPendingIntent(
                        completed = false
                    )
                )

                setProgress(
                    100,
                    safeProgress,
                    indeterminate
                )

                // Ongoing and never auto-cancelled, so the user cannot dismiss the notification
                // while the service owns it.
                setOngoing(
                    true
                )

                setAutoCancel(
                    false
                )

                setOnlyAlertOnce(
                    true
                )

                setCategory(
                    Notification.CATEGORY_PROGRESS
                )

                setPriority(
                    Notification.PRIORITY_LOW
                )
            }.build()
    }

    /**
     * Auto-cancelled on tap; its PendingIntent carries the finished file's absolute path and
     * completed = true.
     */
    private fun buildCompleteNotification(
        file: File
    ): Notification {
        return NotificationCompat.Builder(this, ApkDownloadConstants.APK_NOTIFICATION_CHANNEL_ID)
            .apply {
                setSmallIcon(
                    R.mipmap.launcher_icon
                )

                setContentTitle(
                    "$brandName update downloaded"
                )

                setContentText(
                    "Tap to return to app and install"
                )

                setContentIntent(
                    buildOpenAppPendingIntent(
                        completed = true,
                        filePath = file.absolutePath
                    )
                )

                setAutoCancel(
                    true
                )

                setOngoing(
                    false
                )

                setOnlyAlertOnce(
                    true
                )

                setCategory(
                    Notification.CATEGORY_STATUS
                )

                setPriority(
                    Notification.PRIORITY_LOW
                )
            }.build()
    }

    /**
     * Dismissable, not ongoing, and keeps the last bar position so the user sees how far the
     * transfer got.
     */
    private fun buildFailedNotification(
        message: String,
        progress: Int
    ): Notification {
        return NotificationCompat.Builder(this, ApkDownloadConstants.APK_NOTIFICATION_CHANNEL_ID)
            .apply {
                setSmallIcon(
                    R.mipmap.launcher_icon
                )

                setContentTitle(
                    "Update download failed"
                )

                setContentText(
                    message
                )

                setContentIntent(
                    buildOpenAppPendingIntent(
                        completed = false
                    )
                )

                setProgress(
                    100,
                    progress.coerceAtMost(
                        100
                    ),
                    false
                )

                setAutoCancel(
                    true
                )

                setOngoing(
                    false
                )

                setOnlyAlertOnce(
                    true
                )

                setCategory(
                    Notification.CATEGORY_ERROR
                )

                setPriority(
                    Notification.PRIORITY_LOW
                )
            }.build()
    }

    /**
     * Opens MainActivity with the file details; without an explicit path it falls back to the path
     * saved under KEY_FILE_PATH, or an empty string.
     */
    private fun buildOpenAppPendingIntent(
        completed: Boolean,
        filePath: String? = null
    ): PendingIntent {
        val sharedPrefs =
            getSharedPreferences(
                ApkDownloadConstants.PREF_NAME,
                MODE_PRIVATE
            )

        val resolvedPath =
            filePath
                ?: sharedPrefs.getString(
                    ApkDownloadConstants.KEY_FILE_PATH,
                    ""
                )
                ?: ""

        val intent =
            Intent(
                this,
                MainActivity::class.java
            ).apply {
                action =
                    ApkDownloadConstants.ACTION_APK_NOTIFICATION_OPEN_APP

                putExtra(
                    ApkDownloadConstants.EXTRA_FROM_APK_NOTIFICATION,
                    true
                )

                putExtra(
                    ApkDownloadConstants.EXTRA_APK_FILE_PATH,
                    resolvedPath
                )

                putExtra(
                    ApkDownloadConstants.EXTRA_APK_FILE_NAME,
                    currentFileName
                )

                putExtra(
                    ApkDownloadConstants.EXTRA_APK_DOWNLOAD_COMPLETED,
                    completed
                )

                // Brings an existing MainActivity to the front and reuses the top instance instead
                // of stacking a new one.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the active and failed notifications share the latest values.
        val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Distinct request codes keep the completed intent's extras from being overwritten by the
        // active or failed one.
        val requestCode =
            if (completed) {
                7002
            } else {
                7001
            }

        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            flags
        )
    }

    override fun onDestroy() {
        // Pending retries and network posts are dropped first so nothing starts a new run during
        // teardown; shutdownNow then interrupts the worker, and the worker's finally block runs
        // releaseWakeLock again harmlessly.
        mainHandler.removeCallbacksAndMessages(null)
        unregisterNetworkCallback()
        releaseWakeLock()
        downloadExecutor.shutdownNow()

        super.onDestroy()
    }
}
