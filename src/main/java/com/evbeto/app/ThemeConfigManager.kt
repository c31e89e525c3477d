/*
 * Fetches a JSON theme description on a background thread. The theme name is kept only if it is in
 * availableThemes and the current instant lies within start_at..end_at; the choice is stored in
 * the app_icon_prefs preferences, where getPreparedThemeConfig reads it later. Any failure stores
 * the default theme instead.
 */
package com.evbeto.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import org.json.JSONObject

class ThemeConfigManager(private val context: Context) {
    val configUrl: String = context.getString(R.string.theme_config_url)
    private val prefs: SharedPreferences = context.getSharedPreferences("app_icon_prefs", Context.MODE_PRIVATE)
    //Update default theme if needed
    private val defaultTheme = "normal"
    //Update/Add available themes here
    private val availableThemes = listOf("normal", "WorldCup","eid","new_year")

    /**
     * The callback runs in finally on the worker thread, after either outcome; callers that touch
     * UI must switch threads themselves.
     */
    fun fetchAndPrepareTheme(callback: (() -> Unit)? = null) {
        Thread {
            try {
                val url = URL(configUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                val stream = conn.inputStream
                val text = stream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                val themeName = json.optString("theme_name", defaultTheme)
                val startAt = json.optString("start_at")
                val endAt = json.optString("end_at")
                // Both fields must parse as ISO-8601 instants. A missing field becomes "", which
                // fails to parse and selects the default.
                val inTime = isWithinTime(startAt, endAt)
                val validTheme = if (inTime && isValidTheme(themeName)) themeName else defaultTheme
                // theme_active is true only for a non-default theme, and the raw response text is
                // kept alongside the choice.
                prefs.edit()
                    .putString("prepared_theme", validTheme)
                    .putBoolean("theme_active", validTheme != defaultTheme)
                    .putString("theme_config_json", text)
                    .apply()
                Log.d("ThemeConfigManager", "Prepared theme: $validTheme")
            } catch (e: Exception) {
                Log.e("ThemeConfigManager", "Config fetch failed", e)
                prefs.edit().putString("prepared_theme", defaultTheme).putBoolean("theme_active", false).apply()
            } finally {
                callback?.invoke()
            }
        }.start()
    }

    fun getPreparedThemeConfig(): Map<String, Any?> {
        // Before any fetch has stored a value, this returns the default theme with is_active
        // false.
        val theme = prefs.getString("prepared_theme", defaultTheme) ?: defaultTheme
        return mapOf(
            "theme_name" to theme,
            "is_active" to prefs.getBoolean("theme_active", false)
        )
    }

    private fun isWithinTime(startAt: String, endAt: String): Boolean {
        return try {
            val now = Instant.now()
            val start = Instant.parse(startAt)
            val end = Instant.parse(endAt)
            // Both ends are inclusive: now equal to start or to end counts as inside the window.
            !now.isBefore(start) && !now.isAfter(end)
        } catch (e: Exception) {
            false
        }
    }

    private fun isValidTheme(themeName: String): Boolean {
        return availableThemes.contains(themeName)
    }
}
