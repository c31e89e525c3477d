/*
 * Drives GameActivity under Robolectric by building it from an intent whose payload defaults to a
 * game URL, plus any extras a test adds. Tests call the activity's WebViewClient, WebChromeClient
 * and "AndroidBridge" JavaScript interface directly, and advance the main looper's clock to fire
 * its timers. Most tests check the reason string the activity puts in its result intent: error,
 * timeout, amigo_lobby, js_close or user. Two tests check functions without a result: the HTML
 * injection and the lobby URL predicate.
 */
package com.evbeto.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /**
     * Only String and Int values are copied, and any other type is silently skipped. A payload
     * extra overwrites the default one, because putExtra replaces the value under the same key.
     */
    private fun start(vararg extras: Pair<String, Any>): GameActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java)
            .putExtra(GameActivity.EXTRA_PAYLOAD, "https://game.example/play")
        for ((name, value) in extras) {
            when (value) {
                is String -> intent.putExtra(name, value)
                is Int -> intent.putExtra(name, value)
            }
        }
        // setup() runs create, start and resume, so the WebView is built and its first load has
        // begun before the test acts.
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
    }

    /**
     * Assumes the content root's first child is a ViewGroup whose first child is the WebView.
     * MainActivityTest finds the overlay as its second child.
     */
    private val GameActivity.webView
        get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /**
     * Null until the activity has set a result intent.
     */
    private val GameActivity.reason
        get() = shadowOf(this).resultIntent?.getStringExtra("reason")

    /**
     * A minimal request stub. mainFrame separates page-load errors from subresource errors, which
     * tests expect to be ignored.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Moves the looper's virtual clock forward, so runnables due within that time run.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun htmlIsLoadedWithTheInjectedCssAndScriptAtItsBaseUrl() {
        val withHead = start(GameActivity.EXTRA_MODE to "html", GameActivity.EXTRA_PAYLOAD to "<html><head></head><body>Hi</body></html>",
            GameActivity.EXTRA_BASE_URL to "https://game.example/")
        val loaded = shadowOf(withHead.webView).lastLoadDataWithBaseURL
        assertEquals("https://game.example/", loaded.baseUrl)
        // The style block must come straight after the existing head tag, and the page body is
        // left unchanged at the end.
        assertTrue(loaded.data.startsWith("<html><head><style>"))
        assertTrue(loaded.data.contains("post('contentReady')") && loaded.data.endsWith("<body>Hi</body></html>"))

        // One page has an attributed html tag and no head, and the other is a bare fragment. Both
        // must gain a head with the style and fall back to a default base URL.
        for (payload in listOf("<html lang=\"en\"><body>Hi</body></html>", "<p>Hi</p>")) {
            val other = shadowOf(start(GameActivity.EXTRA_MODE to "html", GameActivity.EXTRA_PAYLOAD to payload).webView).lastLoadDataWithBaseURL
            assertEquals("https://localhost/", other.baseUrl)
            assertTrue(payload, other.data.contains("<head><style>") && other.data.contains("Hi</"))
        }
    }

    @Test
    fun mainFrameErrorsRetryUpToMaxRetriesThenFinishWithError() {
        val game = start(GameActivity.EXTRA_MAX_RETRIES to 1)
        val client = shadowOf(game.webView).webViewClient

        // The subresource error must not count. The main-frame error uses the single retry, which
        // has to be scheduled within 1300 ms.
        client.onReceivedError(game.webView, request("https://game.example/a.png", mainFrame = false), null)
        client.onReceivedError(game.webView, request("https://game.example/play"), null)
        idle(1300)
        assertFalse(game.isFinishing)

        // The second main-frame error exceeds the limit of 1, so the activity finishes at once
        // with "error".
        client.onReceivedError(game.webView, request("https://game.example/play"), null)
        assertEquals("error", game.reason)
    }

    @Test
    fun timeOutsRetryUpToMaxRetriesThenFinishWithTimeout() {
        // With a 1-second timeout and one retry, the first timeout fires near 1 s and starts a
        // retry, so nothing has finished at 1.5 s. The second timeout has passed by 3.5 s.
        val game = start(GameActivity.EXTRA_TIMEOUT_SECONDS to 1, GameActivity.EXTRA_MAX_RETRIES to 1)

        idle(1500)
        assertFalse(game.isFinishing)
        idle(2000)
        assertEquals("timeout", game.reason)
    }

    @Test
    fun aLobbyLinkFinishesWithAmigoLobby() {
        val game = start()
        val client = shadowOf(game.webView).webViewClient

        // Ordinary in-game navigation returns false, so the WebView loads it itself. Only the
        // lobby URL is taken over and ends the game.
        assertFalse(client.shouldOverrideUrlLoading(game.webView, request("https://game.example/level2")))
        assertFalse(game.isFinishing)
        assertTrue(client.shouldOverrideUrlLoading(game.webView, request("https://portal.example/app/lobby?source=amigo")))
        assertEquals("amigo_lobby", game.reason)
    }

    @Test
    fun lobbyUrlsNeedHttpsAListedHostTheExactPathAndSourceAmigo() {
        // Scheme and host match regardless of case, and a subdomain of a listed host is accepted.
        // source=amigo may appear anywhere in the query. A trailing slash on the path, plain HTTP,
        // an unlisted host, another source value or no source are all rejected, as are null and
        // empty input.
        assertTrue(isAmigoLobbyUrl("https://Staging.Portal.example/app/lobby?source=amigo"))
        assertTrue(isAmigoLobbyUrl("HTTPS://preview.mirror.example/app/lobby?x=1&source=amigo"))
        for (url in listOf(
            null, "",
            "http://portal.example/app/lobby?source=amigo",
            "https://other.example/app/lobby?source=amigo",
            "https://portal.example/app/lobby/?source=amigo",
            "https://portal.example/app/lobby?source=other",
            "https://portal.example/app/lobby"
        )) {
            assertFalse(url, isAmigoLobbyUrl(url))
        }
    }

    @Test
    fun theBridgeCloseFinishesWithJsClose() {
        val game = start()
        val bridge = shadowOf(game.webView).getJavascriptInterface("AndroidBridge") as GameActivity.NativeBridge

        // The bridge takes JSON messages, and a callHandler message named closeWindow ends the
        // game.
        bridge.postMessage("""{"type":"callHandler","name":"closeWindow","args":[]}""")
        assertEquals("js_close", game.reason)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backLeavesFullscreenFirstThenFinishesWithUser() {
        val game = start()
        val bridge = shadowOf(game.webView).getJavascriptInterface("AndroidBridge") as GameActivity.NativeBridge
        val decor = game.window.decorView

        // Clearing the flags first makes sure the immersive flag checked next was set by the
        // bridge message.
        decor.systemUiVisibility = 0
        bridge.postMessage("fullscreenEntered")
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        // While the page is fullscreen, back asks the page to exit through evaluated JavaScript
        // instead of finishing. The page then reports fullscreenExited.
        game.onBackPressed()
        assertTrue(shadowOf(game.webView).lastEvaluatedJavascript.contains("exitFullscreen"))
        bridge.postMessage("fullscreenExited")

        val chrome = shadowOf(game.webView).webChromeClient
        // A custom view, such as a video going fullscreen, hides the WebView. The next back closes
        // the custom view, shows the WebView again and keeps the immersive flags.
        chrome.onShowCustomView(View(game), WebChromeClient.CustomViewCallback { })
        assertEquals(View.GONE, game.webView.visibility)
        game.onBackPressed()
        assertEquals(View.VISIBLE, game.webView.visibility)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        assertFalse(game.isFinishing)

        // With no fullscreen state left, back finishes the activity with reason "user".
        game.onBackPressed()
        assertEquals("user", game.reason)
    }
}
