/*
 * Builds a small screen with a URL field, Play and Update buttons and a status line, and routes
 * each job elsewhere. Play starts GameActivity for a result, and the reason the game closes with
 * is shown in the status line. Update saves the URL and file name to the shared download prefs and
 * starts the foreground download service. onResume reads that service's progress back from the
 * same prefs. An intent from a finished download streams the APK into a PackageInstaller session,
 * and the installer's answer returns here through onNewIntent.
 */
package com.evbeto.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

class MainActivity : Activity() {

    companion object {
        /**
         * onActivityResult matches this code so that only the game's result changes the status
         * line.
         */
        private const val REQUEST_GAME = 1
    }

    /**
     * Both views are set in onCreate before any callback can read them, and onResume always runs
     * after onCreate.
     */
    private lateinit var urlField: EditText
    private lateinit var statusText: TextView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        urlField = EditText(this).apply { hint = "URL" }
        statusText = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(urlField)
            addView(Button(this@MainActivity).apply {
                text = "Play"
                setOnClickListener { play() }
            })
            addView(Button(this@MainActivity).apply {
                text = "Update"
                setOnClickListener { update() }
            })
            addView(statusText)
        })

        // Notifications need a runtime grant only from API 33 (TIRAMISU) onward, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        val themeConfigManager = ThemeConfigManager(this)
        // The callback may arrive off the main thread, so the view update is posted with
        // runOnUiThread. An open "eid" window shows as "Theme: eid (active: true)".
        themeConfigManager.fetchAndPrepareTheme {
            runOnUiThread {
                val theme = themeConfigManager.getPreparedThemeConfig()
                statusText.text = "Theme: ${theme["theme_name"]} (active: ${theme["is_active"]})"
            }
        }
        // On a recreate, savedInstanceState is non-null, so an install intent already handled is
        // not run a second time.
        if (savedInstanceState == null) handleIntent(intent)
    }

    /**
     * The installer's status intent carries SINGLE_TOP and CLEAR_TOP, so a running instance
     * receives it here instead of a new one being created.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences(ApkDownloadConstants.PREF_NAME, MODE_PRIVATE)
        // These prefs are written by the download service. If no status has been saved yet, the
        // theme text stays in place.
        val status = prefs.getString(ApkDownloadConstants.KEY_DOWNLOAD_STATUS, null) ?: return
        // A paused download at 25% reads "Update: paused 25% " followed by the saved error text,
        // if any.
        statusText.text = "Update: $status ${prefs.getInt(ApkDownloadConstants.KEY_DOWNLOAD_PROGRESS, 0)}% " +
                prefs.getString(ApkDownloadConstants.KEY_DOWNLOAD_ERROR, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_GAME) {
            // If the game closes without result data, the reason prints as "null".
            statusText.text = "Game closed: ${data?.getStringExtra("reason")}"
        }
    }

    private fun play() {
        // The field text is sent untrimmed, unlike in update(). GameActivity decides for itself
        // what to do with a blank payload.
        startActivityForResult(
            Intent(this, GameActivity::class.java)
                .putExtra(GameActivity.EXTRA_MODE, "url")
                .putExtra(GameActivity.EXTRA_PAYLOAD, urlField.text.toString()),
            REQUEST_GAME
        )
    }

    private fun update() {
        val url = urlField.text.toString().trim()
        val fileName = ApkDownloadConstants.defaultApkFileName(this)
        // The prefs hold the same URL and name as the intent extras, and the service can read them
        // back from there.
        getSharedPreferences(ApkDownloadConstants.PREF_NAME, MODE_PRIVATE).edit()
            .putString(ApkDownloadConstants.KEY_DOWNLOAD_URL, url)
            .putString(ApkDownloadConstants.KEY_FILE_NAME, fileName)
            .apply()
        // A service started this way must call startForeground soon after it starts, or the
        // platform stops it.
        startForegroundService(
            Intent(this, ApkResumableDownloadService::class.java)
                .putExtra(ApkDownloadConstants.EXTRA_DOWNLOAD_URL, url)
                .putExtra(ApkDownloadConstants.EXTRA_APK_FILE_NAME, fileName)
        )
    }

    /**
     * A completed download's notification hands the APK to the system installer; the installer's
     * answer comes back here, and a pending user action starts the confirmation it carries.
     */
    private fun handleIntent(intent: Intent) {
        // The flag set on the completed-download notification's intent selects the install path,
        // and the file path comes from that same intent.
        if (intent.getBooleanExtra(ApkDownloadConstants.EXTRA_APK_DOWNLOAD_COMPLETED, false)) {
            install(File(intent.getStringExtra(ApkDownloadConstants.EXTRA_APK_FILE_PATH).orEmpty()))
        } else if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // getParcelableExtra(String) is deprecated from API 33 but still returns the nested
            // confirmation intent.
            @Suppress("DEPRECATION")
            startActivity(intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
        }
    }

    /**
     * Writes the whole file into one stream at offset 0, sized by apk.length(), and then commits
     * the session. The status PendingIntent is FLAG_MUTABLE so that the installer can fill in its
     * status extras. Using sessionId as the request code keeps each session's PendingIntent
     * separate.
     */
    private fun install(apk: File) {
        val installer = packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        // use closes the session after commit, and the nested use blocks close the file and write
        // streams before commit runs.
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite(apk.name, 0, apk.length()).use { input.copyTo(it) }
            }
            // This intent points back at MainActivity, so the installer's answer arrives either in
            // onCreate or in onNewIntent.
            val statusIntent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            session.commit(
                PendingIntent.getActivity(
                    this,
                    sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                ).intentSender
            )
        }
    }
}
