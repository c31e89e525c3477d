/*
 * Runs ApkResumableDownloadService under Robolectric against a LocalServer. Each test starts the
 * service with URL and file-name extras and watches the result through the saved prefs status and
 * error, the posted notifications, and the Range headers the server records. Each test primes a
 * .part file and a scripted server reply to force one branch: resume, restart, finalise, permanent
 * failure, retry after an interruption, waiting for a network, or a rejected name. The download
 * runs on a worker thread, so most checks poll with waitFor while the main looper runs.
 */
package com.evbeto.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApkResumableDownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    private val prefs = app.getSharedPreferences(ApkDownloadConstants.PREF_NAME, 0)
    /**
     * With no file-name extra, the tests expect update.apk and update.apk.part in this folder.
     */
    private val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    private val part = File(dir, "update.apk.part")
    /**
     * A repeating pattern of 251 values, so any bytes written at a wrong offset fail the array
     * comparison.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    @After
    fun stopServer() = server.close()

    private fun start(url: String? = server.url("/app.apk"), fileName: String? = null): ApkResumableDownloadService {
        val intent = Intent()
            .putExtra(ApkDownloadConstants.EXTRA_DOWNLOAD_URL, url)
            .putExtra(ApkDownloadConstants.EXTRA_APK_FILE_NAME, fileName)
        // startCommand(0, 1) runs onStartCommand synchronously with startId 1, so anything the
        // service decides before its worker starts can be checked right away.
        return Robolectric.buildService(ApkResumableDownloadService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun status() = prefs.getString(ApkDownloadConstants.KEY_DOWNLOAD_STATUS, null)

    private fun error() = prefs.getString(ApkDownloadConstants.KEY_DOWNLOAD_ERROR, null)

    /** Waits for [status] and for the worker to be done, which releases its wake lock last. */
    private fun awaitStatus(status: String) =
        waitFor { status() == status && ShadowPowerManager.getLatestWakeLock()?.isHeld != true }

    private fun notification(id: Int): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(id)

    private fun assertDownloaded() {
        assertEquals("successful", status())
        assertArrayEquals(apk, File(dir, "update.apk").readBytes())
        assertFalse(part.exists())
    }

    @Test
    fun aPartFileIsResumedWith206() {
        useUsableNetwork(app)
        // 50,000 bytes are already on disk. The service must ask for "bytes=50000-" and append the
        // remaining 150,000.
        part.writeBytes(apk.copyOf(50_000))
        server.serve("/app.apk") {
            it.reply(206, apk.copyOfRange(50_000, apk.size), "Content-Range" to "bytes 50000-199999/200000")
        }

        start()
        awaitStatus("successful")

        assertEquals(listOf("bytes=50000-"), server.ranges)
        assertDownloaded()
    }

    @Test
    fun a200ToARangeRequestRestartsTheFile() {
        useUsableNetwork(app)
        // The server ignores the range and sends the full body with 200. The stale 50,000 bytes
        // must be dropped, or the file would be 250,000 bytes long.
        part.writeBytes(ByteArray(50_000))
        server.serve("/app.apk") { it.reply(200, apk) }

        start()
        awaitStatus("successful")

        assertDownloaded()
    }

    @Test
    fun a416WithAWholePartFileFinalisesIt() {
        useUsableNetwork(app)
        part.writeBytes(apk)
        // The total of 200000 in the 416 reply equals the part file's size, so nothing is left to
        // fetch and the part file becomes the APK.
        server.serve("/app.apk") { it.reply(416, headers = arrayOf("Content-Range" to "bytes */200000")) }

        start()
        awaitStatus("successful")

        assertDownloaded()
        assertTrue(notification(7002).extras.getString(Notification.EXTRA_TITLE)!!.endsWith("update downloaded"))
    }

    @Test
    fun clientErrorsAndRangeMismatchesFailForGood() {
        useUsableNetwork(app)
        server.serve("/missing.apk") { it.reply(404) }
        server.serve("/app.apk") {
            // The server answers a "bytes=50000-" request with a range starting at 0. The service
            // must fail rather than append at the wrong offset.
            it.reply(206, apk, "Content-Range" to "bytes 0-199999/200000")
        }

        val missing = start(server.url("/missing.apk"))
        // A 404 is final: the service fails, stops itself and posts a failure notification instead
        // of retrying.
        awaitStatus("failed")
        assertEquals("Unexpected HTTP response: 404", error())
        assertTrue(shadowOf(missing).isStoppedBySelf)
        assertEquals("Update download failed", notification(7001).extras.getString(Notification.EXTRA_TITLE))

        part.writeBytes(apk.copyOf(50_000))
        start()
        waitFor { error()?.startsWith("Range mismatch") == true }
        assertEquals("failed", status())
        // Only one ranged request has been made by the time the error is saved, so the mismatch is
        // not retried.
        assertEquals(1, server.ranges.count { it == "bytes=50000-" })
    }

    @Test
    fun anInterruptionPausesAndRetries() {
        useUsableNetwork(app)
        // The range is recorded before the handler runs, so the first request sees size 1 and gets
        // 429. Every later request gets the full body.
        server.serve("/app.apk") { if (server.ranges.size == 1) it.reply(429) else it.reply(200, apk) }

        start()
        awaitStatus("paused")
        assertEquals("Download interrupted. Retrying...", notification(7001).extras.getString(Notification.EXTRA_TEXT))

        // Advances the main looper's clock by 15 seconds. The paused download is expected to retry
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        awaitStatus("successful")
        assertDownloaded()
    }

    @Test
    fun destroyingTheServiceMidDownloadRetriesNothing() {
        useUsableNetwork(app)
        val destroyed = CountDownLatch(1)
        // Headers announce the full length, but only the first quarter is sent before the handler
        // blocks until the test has destroyed the service.
        server.serve("/app.apk") {
            it.sendResponseHeaders(200, apk.size.toLong())
            it.responseBody.write(apk, 0, 50_000)
            it.responseBody.flush()
            destroyed.await()
            it.responseBody.write(apk, 50_000, apk.size - 50_000)
        }
        val service = start()
        // 50,000 of 200,000 bytes is 25%, so this text shows the first write has arrived.
        waitFor { notification(7001).extras.getString(Notification.EXTRA_TEXT) == "Downloading update... 25%" }

        service.onDestroy()
        destroyed.countDown()
        // Waiting on the private executor lets the worker finish with the rest of the body after
        // onDestroy.
        ReflectionHelpers.getField<ExecutorService>(service, "downloadExecutor").awaitTermination(10, TimeUnit.SECONDS)
        // 30 seconds of looper time gives any delayed retry a chance to fire. None may fire, and
        // no notification may remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.isEmpty())
    }

    @Test
    fun noUsableNetworkPausesUntilTheNetworkComesBack() {
        // The network is not made usable here, so the service must pause without sending any
        // request, as the empty ranges list confirms.
        server.serve("/app.apk") { it.reply(200, apk) }

        start()
        assertEquals("paused", status())
        assertEquals("Waiting for internet connection", notification(7001).extras.getString(Notification.EXTRA_TEXT))
        assertTrue(server.ranges.isEmpty())

        useUsableNetwork(app)
        // Only granting the network capabilities follows, so the service must notice this on its
        // own and resume.
        waitFor { status() == "successful" }
        assertDownloaded()
    }

    @Test
    fun aNameOutsideTheDownloadFolderOrNoUrlFails() {
        // The name is rejected before any download begins, so the status can be read right after
        // start, without waiting.
        start(fileName = "../outside.apk")
        assertEquals("failed", status())
        assertEquals("Invalid APK file name", error())

        start(url = null)
        assertEquals("failed", status())
        assertEquals("Saved APK URL was not found", error())
    }
}
