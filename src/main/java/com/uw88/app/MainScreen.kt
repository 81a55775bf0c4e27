/*
 * Builds one full-screen WebView inside a FrameLayout, loads the asset-backed start page and keeps
 * the view in a field so the lifecycle callbacks can pass pause, resume and teardown on to it. If
 * assembly throws, onCreate shows the error as text instead. Back presses go first to the page
 * script, then to WebView history, and then finish the activity.
 */
package com.uw88.app

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.uw88.app.core.AssetPipe
import com.uw88.app.core.NativeBridge

/**
 * The whole shell: one full-screen WebView that loads the bundled game
 * from APK assets through [AssetPipe], with [NativeBridge] exposed to the
 * page as `VQ68`.
 */
class MainScreen : Activity() {

    /**
     * Null until assemble() succeeds and again after onDestroy(), so every user checks it first.
     */
    private var web: WebView? = null

    /**
     * Set in onDestroy(). Once set, a back press no longer walks the
     * WebView history and finishes the activity instead.
     */
    private var stale = false

    /**
     * One color is shared by the status bar, navigation bar, WebView and frame, so no other color
     * shows while the page loads.
     */
    private fun getBg(): Int {
        return Color.parseColor("#b81820")
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        try { assemble() } catch (t: Throwable) { showError(t) }
    }

    private fun assemble() {
        window.statusBarColor = getBg()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) window.navigationBarColor = getBg()
        // Clears only the light-status-bar bit and keeps the others, so the status bar icons draw
        // light on the colored bar.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        val view = WebView(this)

        view.setBackgroundColor(getBg())
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false

        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            javaScriptCanOpenWindowsAutomatically = false
        }

        // Set before loadUrl below, so the very first request for the start page is already served
        // from assets.
        view.webViewClient = AssetPipe(applicationContext)
        view.webChromeClient = WebChromeClient()
        view.addJavascriptInterface(NativeBridge(this), "VQ68")

        // Remote inspection is on only for debuggable builds.
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        WebView.setWebContentsDebuggingEnabled(debuggable)

        val frame = FrameLayout(this).apply {
            setBackgroundColor(getBg())
            addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(frame)
        // Stored only after setContentView; if assemble throws earlier, web stays null and a back
        // press just finishes.
        web = view

        view.loadUrl(AssetPipe.START)
    }

    private fun showError(t: Throwable) {
        // Last resort only: if the WebView itself cannot start, SHOW the
        // failure instead of dying blank. No retry, no "safe mode".
        try {
            val tv = TextView(this).apply {
                text = "Không mở được Vòng Quay 68.\n\n${t.javaClass.simpleName}: ${t.message}"
                setTextColor(Color.parseColor("#fff3e2"))
                setBackgroundColor(getBg())
                setPadding(48, 200, 48, 48)
                textSize = 15f
            }
            setContentView(tv)
        } catch (ignored: Throwable) {
            // nothing left to show
        }
    }

    /**
     * Back press is first offered to the page (`VQ.UI.backPress()`). If the
     * page does not handle it, the WebView history is walked; when there is
     * none left (or the screen is already stale), the activity finishes.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // With no WebView, after a failed start or after destroy, there is nothing to ask, so the
        // activity finishes directly.
        val view = web ?: run { finish(); return }

        // The result comes back later as a JSON string. The !! coercion and the catch make it
        // "true" or "false", and only an exact "true" stops further handling.
        view.evaluateJavascript(
            "(function(){try{return !!(window.VQ&&VQ.UI&&VQ.UI.backPress&&VQ.UI.backPress());}" +
                "catch(e){return false;}})()"
        ) { handled ->
            if (handled == "true") return@evaluateJavascript
            if (!stale && view.canGoBack()) {
                view.goBack()
            } else {
                finish()
            }
        }
    }

    override fun onPause() {
        web?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onDestroy() {
        val view = web
        // Set before teardown, so a back callback that arrives afterwards finishes instead of
        // calling goBack on the destroyed view.
        stale = true
        if (view != null) {
            // Replaces the game page with an empty one before the view is detached and destroyed.
            view.loadUrl("about:blank")
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        web = null
        super.onDestroy()
    }
}
