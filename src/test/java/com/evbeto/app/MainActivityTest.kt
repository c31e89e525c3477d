/*
 * Drives MainActivity end to end under Robolectric. A LocalServer serves both the theme config and
 * the APK. Each test follows one user path: the screen and theme, Play through to the revealed
 * game, the close reason shown on return, Update through to a finished download, and the completed
 * notification through to the installer's confirmation. The download service and the game activity
 * are built by hand from the intents MainActivity records, because Robolectric records those
 * starts but does not run them. The install path uses the RecordingSession shadow to capture the
 * bytes written into the session.
 */
package com.evbeto.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

/** The jobs, each as its user starts it from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    private val prefs = app.getSharedPreferences(ApkDownloadConstants.PREF_NAME, 0)
    private val apkBytes = ByteArray(300_000) { (it % 251).toByte() }

    @After
    fun stopServer() = server.close()

    /** Starts MainActivity as the launcher does, its theme config served by the local server. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        // launch registers the theme context, so each test launches only once and never serves
        // /theme.json itself.
        server.serve("/theme.json") { it.reply(200, themeJson("eid").toByteArray()) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // The Resources are swapped before setup() runs onCreate, which is where
        // ThemeConfigManager reads the config URL.
        ReflectionHelpers.setField(controller.get(), "mResources", resourcesWithConfigUrl(app, server.url("/theme.json")))
        return controller.setup()
    }

    /** The URL field, Play, Update and the status text. */
    private fun MainActivity.views(): List<View> {
        // The root is the vertical LinearLayout built in onCreate, and its children come in the
        // order they were added.
        val root = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return List(root.childCount) { root.getChildAt(it) }
    }

    @Test
    fun startShowsTheScreenAndFetchesTheTheme() {
        val views = launch().get().views()

        assertEquals(4, views.size)
        assertTrue(views[0] is EditText)
        assertEquals("Play", (views[1] as Button).text.toString())
        assertEquals("Update", (views[2] as Button).text.toString())
        assertTrue(views[3] is TextView)
        // Exactly one request has reached the server, the theme fetch, since ranges gains one
        // entry per request.
        waitFor { server.ranges.size == 1 }
    }

    @Test
    fun startShowsThePreparedTheme() {
        val status = launch().get().views()[3] as TextView

        // themeJson("eid") gives a window that is open now, so the theme is shown as active.
        waitFor { status.text.toString() == "Theme: eid (active: true)" }
    }

    @Test
    fun playLoadsTheGameBehindTheOverlayAndRevealsIt() {
        val activity = launch().get()
        (activity.views()[0] as EditText).setText("https://game.example/play")
        activity.views()[1].performClick()

        // Play's intent is only recorded, so GameActivity is built from it directly.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("url", started.intent.getStringExtra(GameActivity.EXTRA_MODE))
        val game = Robolectric.buildActivity(GameActivity::class.java, started.intent).setup().get()
        val root = game.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val webView = root.getChildAt(0) as WebView
        val overlay = root.getChildAt(1) as ViewGroup
        assertEquals("https://game.example/play", shadowOf(webView).lastLoadedUrl)
        // The WebView starts fully transparent behind the loading overlay.
        assertEquals(0f, webView.alpha)

        // Reports the page as visible, then gives two seconds of looper time for the overlay to
        // reach 100% and hide.
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, "https://game.example/play")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals("100%", (overlay.getChildAt(0) as TextView).text.toString())
        assertEquals(1f, webView.alpha)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun theReasonTheGameClosesWithIsShown() {
        val activity = launch().get()
        // Play with the URL field still empty: GameActivity finishes while still in create, with
        // reason invalid_payload.
        activity.views()[1].performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        val game = Robolectric.buildActivity(GameActivity::class.java, started.intent).create().get()
        assertTrue(game.isFinishing)
        // Feeds the game's result to MainActivity's onActivityResult, matched to the intent that
        // asked for it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(game).resultCode, shadowOf(game).resultIntent)

        assertEquals("Game closed: invalid_payload", (activity.views()[3] as TextView).text.toString())
    }

    @Test
    fun updateSavesThePrefsAndDownloadsTheApk() {
        useUsableNetwork(app)
        server.serve("/app.apk") { it.reply(200, apkBytes) }
        val activity = launch().get()
        (activity.views()[0] as EditText).setText(server.url("/app.apk"))
        activity.views()[2].performClick()

        assertEquals(server.url("/app.apk"), prefs.getString(ApkDownloadConstants.KEY_DOWNLOAD_URL, null))
        // The default file name saved for this app is "update.apk".
        assertEquals("update.apk", prefs.getString(ApkDownloadConstants.KEY_FILE_NAME, null))
        // Robolectric only records started services, so the test builds and starts the service
        // from the recorded intent.
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(ApkResumableDownloadService::class.java, service).create().startCommand(0, 1)
        waitFor {
            prefs.getString(ApkDownloadConstants.KEY_DOWNLOAD_STATUS, null) == "successful" &&
                ShadowPowerManager.getLatestWakeLock()?.isHeld != true
        }

        val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertArrayEquals(apkBytes, File(dir, "update.apk").readBytes())
        assertFalse(File(dir, "update.apk.part").exists())
        assertEquals(100, prefs.getInt(ApkDownloadConstants.KEY_DOWNLOAD_PROGRESS, 0))
        // The saved byte count equals the full 300,000-byte body.
        assertEquals(apkBytes.size.toLong(), prefs.getLong(ApkDownloadConstants.KEY_DOWNLOADED_BYTES, 0))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        assertEquals("Game Hub update downloaded", notifications.getNotification(7002).extras.getString("android.title"))
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun theCompletedNotificationHandsTheApkToTheInstaller() {
        // The APK is already at its final name, so the service posts the completed notification
        // straight from startCommand, with no network and no server reply.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        apk.writeBytes(apkBytes)
        val start = Intent().putExtra(ApkDownloadConstants.EXTRA_DOWNLOAD_URL, server.url("/app.apk"))
        Robolectric.buildService(ApkResumableDownloadService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(7002)

        // Launching with the notification's saved intent acts like a tap on it, and handleIntent
        // in onCreate runs the install.
        val controller = launch(shadowOf(notification.contentIntent).savedIntent)

        assertArrayEquals(apkBytes, RecordingSession.written.toByteArray())
        // The committed session's status intent shows up as a started activity aimed at
        // MainActivity.
        val installerAnswer = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, installerAnswer.component?.className)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Plays the installer's answer back through onNewIntent, carrying a pending-user-action
        // status and the confirmation intent.
        controller.newIntent(
            installerAnswer
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)
        )
        assertEquals(confirm.action, shadowOf(controller.get()).nextStartedActivity.action)
    }
}

/** Keeps what is written into a PackageInstaller session, which Robolectric's own shadow drops. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Every stream opened in the session writes into one shared buffer. Closing a
     * ByteArrayOutputStream has no effect, so the bytes stay readable after install() closes it.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    companion object {
        val written = ByteArrayOutputStream()
    }
}
