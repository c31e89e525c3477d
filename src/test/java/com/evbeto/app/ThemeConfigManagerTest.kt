/*
 * Checks ThemeConfigManager against a LocalServer whose reply the test swaps between fetches. A
 * ContextWrapper hands the manager Resources that return the server's URL as the theme config URL.
 * Each fetch waits for the manager's callback and then reads its prepared map. The tests expect
 * any rejected or failed config to give the inactive "normal" theme.
 */
package com.evbeto.app

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeConfigManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    /**
     * Volatile because the server's handler thread reads the pair the test thread writes.
     */
    @Volatile
    private var answer: Pair<Int, String> = 200 to themeJson("eid")
    private val manager = ThemeConfigManager(object : ContextWrapper(app) {
        private val resources = resourcesWithConfigUrl(app, server.url("/theme.json"))
        override fun getResources() = resources
    })

    init {
        server.serve("/theme.json") { it.reply(answer.first, answer.second.toByteArray()) }
    }

    @After
    fun stopServer() = server.close()

    private fun fetch(code: Int, body: String): Map<String, Any?> {
        answer = code to body
        val done = CountDownLatch(1)
        manager.fetchAndPrepareTheme { done.countDown() }
        // The await result is ignored, so the assertions run after the callback or after ten
        // seconds, whichever comes first.
        done.await(10, TimeUnit.SECONDS)
        return manager.getPreparedThemeConfig()
    }

    @Test
    fun anyThemeOutsideTheRulesGivesNormalInactive() {
        val active = mapOf("theme_name" to "eid", "is_active" to true)
        val normal = mapOf("theme_name" to "normal", "is_active" to false)
        val outside = listOf(
            themeJson("eid", open = false),
            themeJson("Eid"),
            """{"theme_name":"eid","start_at":"2020-01-01T00:00:00Z"}"""
        )
        // Each rejected body follows a good fetch, so "normal" has to come from rejecting that
        // body rather than from state left over.
        for (body in outside) {
            assertEquals(active, fetch(200, themeJson("eid")))
            assertEquals(body, normal, fetch(200, body))
        }
    }

    @Test
    fun aFailedFetchResetsToNormalAndKeepsTheStoredJson() {
        val good = themeJson("new_year")
        assertEquals(true, fetch(200, good)["is_active"])

        assertEquals(mapOf("theme_name" to "normal", "is_active" to false), fetch(500, "down"))
        // After the 500, the stored JSON in these prefs is still the body of the last good fetch.
        val stored = app.getSharedPreferences("app_icon_prefs", Context.MODE_PRIVATE).getString("theme_config_json", null)
        assertEquals(good, stored)
    }
}
