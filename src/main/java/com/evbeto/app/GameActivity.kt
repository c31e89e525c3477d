/*
 * Shows a full-screen WebView that loads either a URL or an HTML string from the launch intent,
 * hides it behind a colored overlay with a percentage bar, and fades it in once a readiness signal
 * arrives. onCreate reads the extras, then builds the views, configures the WebView and starts
 * loading, in that order. WebView client callbacks and NativeBridge messages set shared flags
 * (chromeProgress, commitVisible, isContentReady), and a 50 ms loop on mainHandler turns them into
 * uiProgress and decides when to reveal. Timeouts and main-frame errors schedule delayed reloads
 * up to maxRetries, after which finishWithReason stores a reason in the result and closes the
 * activity.
 */
package com.evbeto.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Callers tell outcomes apart by the "reason" extra, because finishWithReason always sets
 * RESULT_OK.
 */
class GameActivity : Activity() {

    companion object {
        /**
         * loadContent treats any value other than "html" as a URL.
         */
        const val EXTRA_MODE = "mode" // "url" или "html"
        const val EXTRA_PAYLOAD = "payload"
        const val EXTRA_BASE_URL = "baseUrl" // для HTML контента
        const val EXTRA_MAX_RETRIES = "maxRetries"
        const val EXTRA_TIMEOUT_SECONDS = "timeoutSeconds"
        const val EXTRA_IMMERSIVE = "immersiveSticky"
        const val EXTRA_ROTATION = "allowRotation"

        /**
         * The same color is used for the root, the overlay, the injected CSS and the
         * background-fix script, so the backgrounds match during the fade.
         */
        private const val BG = "#174683"
        /**
         * revealNow runs both fades at the same time: the overlay fades out over 220 ms while the
         * WebView fades in over 240 ms.
         */
        private const val FADE_OUT_DURATION = 220L
        private const val FADE_IN_DURATION = 240L
        private const val RESULT_REASON_KEY = "reason"
    }

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var loadingContainer: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    // normalized inputs
    private var mode: String = "url"
    private var payload: String = ""
    private var baseUrl: String? = null
    private var gameBaseUrl: String = ""
    /**
     * These defaults match the fallback values passed to getIntExtra in onCreate.
     */
    private var maxRetries: Int = 2
    private var timeoutSeconds: Int = 30
    private var immersiveSticky: Boolean = true
    private var allowRotation: Boolean = false

    // loading state
    private var isLoading = true
    /**
     * The timeout, retry, progress loop and post-finish delay are all posted here, so they run on
     * the main thread alongside the WebView callbacks.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Once this is true, the progress loop stops rescheduling itself and chrome progress no longer
     * moves the bar.
     */
    private var revealed = false
    /**
     * finishWithReason sets this once, and callbacks and runnables check it so nothing reloads or
     * updates after finishing begins.
     */
    internal var isFinishingSafe = false

    /**
     * resetLoadingState never resets this, so timeouts and main-frame errors share one retry
     * budget for the whole life of the activity.
     */
    private var retryCount = 0
    private var timeoutRunnable: Runnable? = null
    private var retryRunnable: Runnable? = null
    private var progressRunnable: Runnable? = null

    // progress
    private var chromeProgress = 0
    private var uiProgress = 0
    /**
     * onPageCommitVisible sets this; it is one of the three signals checked by shouldRevealSoon.
     */
    internal var commitVisible = false
    /**
     * This is set when the injected script posts "contentReady" through NativeBridge.
     */
    private var isContentReady = false

    // fullscreen support
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * onShowCustomView saves this value and onHideCustomView restores it.
     */
    private var originalSystemUiVisibility: Int = 0
    /**
     * This is tracked from bridge messages; a back press leaves DOM fullscreen before it navigates
     * back.
     */
    private var isDomFullscreen = false

    // cleanup guard
    private var didCleanup = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // read extras
        mode = intent.getStringExtra(EXTRA_MODE) ?: "url"
        payload = intent.getStringExtra(EXTRA_PAYLOAD) ?: ""
        baseUrl = intent.getStringExtra(EXTRA_BASE_URL)
        gameBaseUrl = intent.getStringExtra(EXTRA_BASE_URL) ?: ""
        maxRetries = intent.getIntExtra(EXTRA_MAX_RETRIES, 2)
        timeoutSeconds = intent.getIntExtra(EXTRA_TIMEOUT_SECONDS, 30)
        immersiveSticky = intent.getBooleanExtra(EXTRA_IMMERSIVE, true)
        allowRotation = intent.getBooleanExtra(EXTRA_ROTATION, false)

        // A blank payload finishes before any view exists. onDestroy touches webView only inside a
        // try, so the uninitialized lateinit error is swallowed there.
        if (payload.isBlank()) {
            finishWithReason("invalid_payload")
            return
        }

        // Keep screen on + orientation policy
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyGameOrientation()

        if (immersiveSticky) {
            applyImmersiveSticky()
        }

        // The order matters: setupWebView configures the webView created by setupViews, and
        // startLoadingFlow needs both of them.
        setupViews()
        setupWebView()
        startLoadingFlow()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive flags are applied again each time the window regains focus.
        if (hasFocus && immersiveSticky) applyImmersiveSticky()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The call is posted instead of run directly, so the flags are applied after the current
        // configuration dispatch returns.
        if (immersiveSticky) mainHandler.post { applyImmersiveSticky() }
    }

    /**
     * Timers are cancelled first so no pending runnable touches the WebView after destroy. Plain
     * clients are then swapped in so late callbacks don't reach this activity's handlers.
     */
    public override fun onDestroy() {
        cancelTimeout()
        cancelRetry()
        cancelProgressLoop()
        try {
            webView.apply {
                webChromeClient = WebChromeClient()
                webViewClient = WebViewClient()
                removeAllViews()
                destroy()
            }
        } catch (_: Throwable) {}
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    private fun applyGameOrientation() {
        // USER follows the device's rotation setting; otherwise the screen is locked to portrait.
        requestedOrientation = if (allowRotation) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * The sticky immersive flags hide the status and navigation bars. The LAYOUT flags keep
     * content laid out as if the bars were hidden, so bars that appear briefly do not resize the
     * page.
     */
    private fun applyImmersiveSticky() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private fun setupViews() {
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor(BG))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // The WebView starts transparent at alpha 0 but VISIBLE, so it lays out and renders behind
        // the overlay until revealNow animates alpha to 1.
        webView = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            alpha = 0f
            visibility = View.VISIBLE
        }
        root.addView(
            webView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // The overlay is added after the WebView, so FrameLayout draws it on top.
        loadingContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor(BG))
            alpha = 1f
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
            val dp = resources.displayMetrics.density
            val w = (260 * dp).toInt()
            layoutParams = FrameLayout.LayoutParams(
                w,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            ).apply {
                // The bar is centered like the text, and this top margin moves it 38 dp below the
                // center so it sits under the percentage.
                topMargin = (38 * dp).toInt()
            }
        }

        progressText = TextView(this).apply {
            text = "0%"
            textSize = 18f
            setTextColor(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }

        loadingContainer.addView(progressText)
        loadingContainer.addView(progressBar)
        root.addView(loadingContainer)

        setContentView(root)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        // A hardware layer lets the alpha animation in revealNow run without redrawing the page
        // content.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            javaScriptCanOpenWindowsAutomatically = true
            @Suppress("DEPRECATION")
            setSupportMultipleWindows(true)
            allowContentAccess = true
            allowFileAccess = false
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            setRenderPriority(WebSettings.RenderPriority.NORMAL)
        }

        // Page scripts reach NativeBridge as AndroidBridge; the injected loading script,
        // INAPP_POLYFILL and FULLSCREEN_BRIDGE all call AndroidBridge.postMessage.
        webView.addJavascriptInterface(NativeBridge(), "AndroidBridge")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // max keeps chromeProgress from falling within a load.
                chromeProgress = max(chromeProgress, newProgress)
                if (!revealed) {
                    // Network progress alone is capped at 90, so the last 10% only comes from the
                    // reveal steps in the progress loop. Each callback moves the bar one step at
                    // most; for example, uiProgress 20 and newProgress 70 give 21.
                    val cap = min(90, chromeProgress)
                    bumpUiProgressTowards(cap)
                }
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view == null) return
                // A second custom view while one is already shown is refused by telling its
                // callback that it is hidden at once.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                originalSystemUiVisibility = window.decorView.systemUiVisibility
                customView = view
                customViewCallback = callback

                // The custom view is added last, so it draws above both the WebView and the
                // loading overlay.
                root.addView(customView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                webView.visibility = View.GONE
                if (immersiveSticky) applyImmersiveSticky()
            }

            override fun onHideCustomView() {
                if (customView == null) return
                try { root.removeView(customView) } catch (_: Throwable) {}
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null

                webView.visibility = View.VISIBLE
                // The saved flags are restored first; when immersiveSticky is on, the next line
                // sets the immersive flags again on top of them.
                window.decorView.systemUiVisibility = originalSystemUiVisibility
                if (immersiveSticky) applyImmersiveSticky()
            }
        }

        webView.webViewClient = object : WebViewClient() {

            // Returning true cancels the navigation and finishes with "amigo_lobby"; every other
            // URL loads in the WebView. The request overload serves newer API levels and the
            // String overload serves older ones, and both run the same check.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request returns false, which lets the WebView handle the navigation
                // itself.
                val url = request?.url?.toString() ?: return false
                if (isAmigoLobbyUrl(url)) {
                    finishWithReason("amigo_lobby")
                    return true
                }
                return false
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (isAmigoLobbyUrl(url)) {
                    finishWithReason("amigo_lobby")
                    return true
                }
                return false
            }

            // Setting commitVisible makes shouldRevealSoon true, so maybeFinishAndRevealSoon
            // raises the bar to 95 and the loop finishes the reveal.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                commitVisible = true
                injectBgFixJs()
                maybeFinishAndRevealSoon()
            }

            // This runs for every main-frame navigation, including the one started by loadContent.
            // Because startTimeout and startProgressLoop cancel their previous runnables, only one
            // of each stays pending. The overlay is not shown again, so after a reveal a later
            // navigation only restarts the counters and the loop.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (isFinishingSafe) return
                resetLoadingState()
                startTimeout()
                injectBridgesOnce()
                injectBgFixJs()
                startProgressLoop()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (isFinishingSafe) return
                // Only main-frame failures count toward retries; failed subresources are ignored.
                if (request?.isForMainFrame == true) {
                    handleMainFrameError()
                }
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                if (isFinishingSafe) return
                handleMainFrameError()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // query and fragment are stripped from the logged URL
                val safeUrl = request?.url?.buildUpon()?.clearQuery()?.fragment(null)?.build()
                // HTTP error statuses are only logged; they do not trigger a retry or finish.
                Log.e(
                    "GAME_WEBVIEW",
                    "HTTP ${errorResponse?.statusCode}: $safeUrl, mainFrame=${request?.isForMainFrame}"
                )
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (isFinishingSafe) return
                Log.d("GAME_WEBVIEW", "Finished: ${url?.substringBefore('?')?.substringBefore('#')}")

                // The timeout is cancelled here even when the page is not yet revealed, so a
                // finished page can no longer time out.
                cancelTimeout()
                // The scripts are injected again into the loaded document. FULLSCREEN_BRIDGE has
                // no guard, so each injection adds another listener pair; repeated fullscreen
                // messages only set the same flag again.
                injectBridgesOnce()
                injectBgFixJs()

                // After 220 ms this raises the bar only if a reveal signal already holds;
                // onPageFinished sets none of those signals itself.
                mainHandler.postDelayed({
                    if (!isFinishingSafe) maybeFinishAndRevealSoon()
                }, 220)
            }
        }
    }

    /**
     * This puts the overlay in its starting state before the first load; onPageStarted later
     * restarts the same timeout and loop.
     */
    private fun startLoadingFlow() {
        resetLoadingState()
        webView.alpha = 0f
        loadingContainer.apply {
            alpha = 1f
            visibility = View.VISIBLE
        }
        loadContent()
        startTimeout()
        startProgressLoop()
    }

    /**
     * retryCount is left alone and the overlay is not shown again; only the per-load flags and the
     * bar are reset.
     */
    internal fun resetLoadingState() {
        isLoading = true
        revealed = false
        commitVisible = false
        isContentReady = false
        chromeProgress = 0
        uiProgress = 0
        updateProgress(0)
    }

    private fun loadContent() {
        if (isFinishingSafe) return
        if (mode == "html") {
            val html = injectSmoothLoadingCSS(payload)
            val base = baseUrl ?: "https://localhost/"
            webView.loadDataWithBaseURL(base, html, "text/html", "utf-8", null)
        } else {
            // url
            webView.loadUrl(payload)
        }
    }

    /**
     * startTimeout cancels first so at most one timeout is pending. With timeoutSeconds 30 it
     * fires after 30000 ms, and only while the page is still loading does it retry or finish with
     * "timeout".
     */
    internal fun startTimeout() {
        cancelTimeout()
        timeoutRunnable = Runnable {
            if (isFinishingSafe) return@Runnable
            if (isLoading) {
                if (retryCount < maxRetries) {
                    retryCount++
                    scheduleRetry()
                } else {
                    finishWithReason("timeout")
                }
            }
        }
        mainHandler.postDelayed(timeoutRunnable!!, timeoutSeconds * 1000L)
    }

    internal fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * After a 1.2 s delay the content reloads from scratch with a fresh timeout and progress loop.
     * With maxRetries 2 there are at most three attempts: retryCount goes 0 to 1 to 2, and the
     * next failure finishes the activity.
     */
    private fun scheduleRetry() {
        cancelRetry()
        retryRunnable = Runnable {
            if (!isFinishingSafe) {
                resetLoadingState()
                loadContent()
                startTimeout()
                startProgressLoop()
            }
        }
        mainHandler.postDelayed(retryRunnable!!, 1200)
    }

    private fun cancelRetry() {
        retryRunnable?.let { mainHandler.removeCallbacks(it) }
        retryRunnable = null
    }

    /**
     * Each tick is 50 ms. While chromeProgress is under 25, the bar creeps up by 2 per tick up to
     * 55, so it goes from 0 to 55 in about 28 ticks (1.4 s). After that it climbs by 1 per tick
     * toward chromeProgress, capped at 90. Once a reveal signal holds, it adds 4 per tick and
     * reveals when it reaches 100.
     */
    internal fun startProgressLoop() {
        cancelProgressLoop()
        progressRunnable = object : Runnable {
            override fun run() {
                // The loop ends without posting itself again, so it stops for good until
                // startProgressLoop is called again.
                if (isFinishingSafe || revealed) return

                if (uiProgress < 55 && chromeProgress < 25) {
                    uiProgress = min(55, uiProgress + 2)
                    updateProgress(uiProgress)
                }

                val target = min(90, max(uiProgress, chromeProgress))
                if (uiProgress < target) {
                    uiProgress = min(target, uiProgress + 1)
                    updateProgress(uiProgress)
                }

                if (shouldRevealSoon()) {
                    uiProgress = min(100, uiProgress + 4)
                    updateProgress(uiProgress)
                    if (uiProgress >= 100) {
                        revealNow()
                        return
                    }
                }
                mainHandler.postDelayed(this, 50)
            }
        }
        // The first tick is posted without a delay so the bar starts moving at once.
        mainHandler.post(progressRunnable!!)
    }

    private fun cancelProgressLoop() {
        progressRunnable?.let { mainHandler.removeCallbacks(it) }
        progressRunnable = null
    }

    private fun bumpUiProgressTowards(target: Int) {
        if (uiProgress >= target) return
        uiProgress = min(target, uiProgress + 1)
        updateProgress(uiProgress)
    }

    /**
     * Any one of the three signals is enough; for an HTML payload, isContentReady comes from the
     * injected script about 80 ms after the window load event.
     */
    private fun shouldRevealSoon(): Boolean {
        return commitVisible || isContentReady || chromeProgress >= 90
    }

    /**
     * This does not reveal by itself. It jumps the bar to 95 so the loop's steps of 4 reach 100 in
     * two ticks (95, 99, 100) and then call revealNow.
     */
    internal fun maybeFinishAndRevealSoon() {
        if (!revealed && !isFinishingSafe && shouldRevealSoon()) {
            if (uiProgress < 95) {
                uiProgress = 95
                updateProgress(uiProgress)
            }
        }
    }

    /**
     * Setting isLoading to false makes any timeout still pending do nothing when it fires.
     */
    private fun revealNow() {
        if (revealed || isFinishingSafe) return
        revealed = true
        isLoading = false
        cancelProgressLoop()

        webView.animate()
            .alpha(1f)
            .setDuration(FADE_IN_DURATION)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        loadingContainer.animate()
            .alpha(0f)
            .setDuration(FADE_OUT_DURATION)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // The overlay is hidden only after its fade ends, so it keeps covering the WebView
                // until then.
                if (!isFinishingSafe) loadingContainer.visibility = View.GONE
            }
            .start()
    }

    internal fun handleMainFrameError() {
        // The timeout is cancelled first so the same failed attempt is not counted a second time
        // by the timer.
        cancelTimeout()
        if (retryCount < maxRetries) {
            retryCount++
            scheduleRetry()
        } else {
            finishWithReason("error")
        }
    }

    private fun updateProgress(value: Int) {
        // Only the upper bound is clamped; every caller passes a value of 0 or more.
        val v = value.coerceAtMost(100)
        progressBar.progress = v
        progressText.text = "$v%"
    }

    /**
     * The polyfill keeps an existing callHandler, so repeated injection leaves the first one in
     * place. Script failures are swallowed so injection cannot break loading.
     */
    internal fun injectBridgesOnce() {
        try {
            webView.evaluateJavascript(INAPP_POLYFILL, null)
            webView.evaluateJavascript(FULLSCREEN_BRIDGE, null)
        } catch (_: Throwable) {}
    }

    /**
     * Kotlin interpolates BG into the script. The body may not exist yet early in loading, so it
     * is checked before use.
     */
    internal fun injectBgFixJs() {
        try {
            webView.evaluateJavascript(
                """
                (function(){
                  try{
                    var c='$BG';
                    document.documentElement.style.background = c;
                    if(document.body) document.body.style.background = c;
                  }catch(e){}
                })();
                """.trimIndent(),
                null
            )
        } catch (_: Throwable) {}
    }

    /**
     * Both the standard and the webkit-prefixed APIs are tried. The resulting fullscreenchange
     * event reaches NativeBridge, which clears isDomFullscreen.
     */
    private fun exitDomFullscreen() {
        try {
            webView.evaluateJavascript(
                """
                (function(){
                  try{
                    if (document.fullscreenElement) document.exitFullscreen();
                    if (document.webkitFullscreenElement) document.webkitExitFullscreen();
                  }catch(e){}
                })();
                """.trimIndent(),
                null
            )
        } catch (_: Throwable) {}
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (customView != null) {
            // This goes through the chrome client so its cleanup restores the WebView's visibility
            // and the system UI flags.
            webView.webChromeClient?.onHideCustomView()
            return
        }
        if (isDomFullscreen) {
            exitDomFullscreen()
            return
        }
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWithReason("user")
        }
    }

    /**
     * Only the first call does anything. Timers stop before the cleanup runs, and the result is
     * set before finish().
     */
    internal fun finishWithReason(reason: String) {
        if (isFinishingSafe) return
        isFinishingSafe = true
        cancelTimeout()
        cancelRetry()
        cancelProgressLoop()

        clearWebViewCacheAndData()

        try {
            val data = Intent().apply { putExtra(RESULT_REASON_KEY, reason) }
            setResult(RESULT_OK, data)
        } catch (_: Throwable) {}
        finish()
    }

    /**
     * This stops the page, loads about:blank and clears the history and form data; cookies, DOM
     * storage and the HTTP cache are left untouched. The blank load's onPageStarted and
     * onPageFinished return early because isFinishingSafe is already set.
     */
    private fun clearWebViewCacheAndData() {
        if (didCleanup) return
        didCleanup = true
        try {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearFormData()
        } catch (_: Throwable) {}
    }

    // ===== JS / CSS =====
    private fun injectSmoothLoadingCSS(html: String): String {
        val css = """
<style>
  html, body { margin:0; padding:0; background:${BG} !important; }
  body { opacity:0; transition:opacity .25s ease-in-out; }
  body.loaded { opacity:1; }
  canvas, div { background:${BG} !important; }
</style>
<script>
  (function(){
    function post(msg){ try { AndroidBridge.postMessage(msg); } catch(e){} }
    function markReady(){
      try { document.body && document.body.classList.add('loaded'); } catch(e){}
      post('contentReady');
    }
    if (document.readyState === 'complete') {
      setTimeout(markReady, 80);
    } else {
      window.addEventListener('load', function(){ setTimeout(markReady, 80); });
    }
  })();
</script>
""".trimIndent()

        val lower = html.lowercase()
        return when {
            lower.contains("<head>") -> html.replace(Regex("<head>", RegexOption.IGNORE_CASE), "<head>$css")
            lower.contains("<html")  -> html.replaceFirst(Regex("<html[^>]*>", RegexOption.IGNORE_CASE), "<html><head>$css</head>")
            else -> """
                <!DOCTYPE html>
                <html>
                  <head>$css</head>
                  <body>$html</body>
                </html>
                """.trimIndent()
        }
    }

    /**
     * This defines flutter_inappwebview.callHandler only when it is missing. It forwards the name
     * and arguments as JSON with type "callHandler" and resolves to null, so page code that awaits
     * it gets null.
     */
    private val INAPP_POLYFILL = """
(function(){
  if (!window.flutter_inappwebview) window.flutter_inappwebview = {};
  if (typeof window.flutter_inappwebview.callHandler !== 'function') {
    window.flutter_inappwebview.callHandler = function(name){
      var args = Array.prototype.slice.call(arguments, 1);
      try {
        AndroidBridge.postMessage(JSON.stringify({
          type: 'callHandler',
          name: name,
          args: args
        }));
      } catch(e){}
      return Promise.resolve(null);
    };
  }
})();
""".trimIndent()

    /**
     * This posts plain "fullscreenEntered" or "fullscreenExited" strings on both standard and
     * webkit fullscreen change events.
     */
    private val FULLSCREEN_BRIDGE = """
(function(){
  function post(msg){
    try { AndroidBridge.postMessage(msg); } catch(e){}
  }
  function notify(){
    if (document.fullscreenElement || document.webkitFullscreenElement) {
      post('fullscreenEntered');
    } else {
      post('fullscreenExited');
    }
  }
  document.addEventListener('fullscreenchange', notify);
  document.addEventListener('webkitfullscreenchange', notify);
})();
""".trimIndent()

    // ===== Native Bridge =====
    inner class NativeBridge {

        // JavaScript calls this on a WebView background thread, so all of the state work is moved
        // to the UI thread.
        @JavascriptInterface
        fun postMessage(msg: String) {
            runOnUiThread {
                // Messages that arrive after finishing has begun are dropped.
                if (isFinishingSafe) return@runOnUiThread

                when (msg) {
                    "contentReady" -> {
                        isContentReady = true
                        maybeFinishAndRevealSoon()
                        return@runOnUiThread
                    }
                    "fullscreenEntered" -> {
                        isDomFullscreen = true
                        if (immersiveSticky) applyImmersiveSticky()
                        return@runOnUiThread
                    }
                    "fullscreenExited" -> {
                        isDomFullscreen = false
                        if (immersiveSticky) applyImmersiveSticky()
                        return@runOnUiThread
                    }
                }

                // возможный JSON от callHandler
                if (msg.startsWith("{")) {
                    try {
                        val obj = JSONObject(msg)
                        if (obj.optString("type") == "callHandler") {
                            // Only these names are acted on; any other handler name returns null
                            // to the page and changes nothing here.
                            when (obj.optString("name")) {
                                "exit", "close", "closeWindow" -> finishWithReason("js_close")
                                "fullscreenEntered" -> {
                                    isDomFullscreen = true
                                    if (immersiveSticky) applyImmersiveSticky()
                                }
                                "fullscreenExited" -> {
                                    isDomFullscreen = false
                                    if (immersiveSticky) applyImmersiveSticky()
                                }
                            }
                        }
                    } catch (_: Throwable) {}
                }
            }
        }
    }
}

/**
 * This returns true only for an https URL (scheme in any case) whose lowercased host is one of the
 * three listed hosts, whose path is exactly /app/lobby and whose source query value is exactly
 * "amigo". The same URL with path /app/lobby/ returns false, and a parse failure also gives false.
 */
internal fun isAmigoLobbyUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    return try {
        val uri = Uri.parse(url)
        val allowedHosts = setOf("portal.example", "staging.portal.example", "preview.mirror.example")
        val host = uri.host?.lowercase()
        uri.scheme.equals("https", ignoreCase = true) &&
                host in allowedHosts &&
                uri.path == "/app/lobby" &&
                uri.getQueryParameter("source") == "amigo"
    } catch (e: Throwable) {
        false
    }
}
