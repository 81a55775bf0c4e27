/*
 * Robolectric tests drive MainScreen through an ActivityController and check three things: the
 * WebView it builds, the AssetPipe client that serves the bundled page, and the NativeBridge that
 * page scripts reach under the name VQ68. Most tests call setup() first. They then reach the view
 * tree through getters that re-read the content frame on every access, so they always see the view
 * the activity holds at that moment. Back handling is checked by answering, by hand, the script
 * callback that onBackPressed leaves on the shadow WebView. One test installs a shadow that makes
 * WebView creation throw, to check the fallback text view.
 */
package com.uw88.app

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.VibratorManager
import android.util.AndroidRuntimeException
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.uw88.app.core.AssetPipe
import com.uw88.app.core.NativeBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * JUnit makes a new test-class instance per test, so each test gets its own unstarted
     * activity; nothing is created until setup() runs.
     */
    private val controller: ActivityController<MainScreen> =
        Robolectric.buildActivity(MainScreen::class.java)
    private val screen get() = controller.get()
    /**
     * The content view's first child is a FrameLayout holding the WebView, or a TextView when the
     * WebView could not be made.
     */
    private val frame get() = screen.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)
    private val web get() = (frame as FrameLayout).getChildAt(0) as WebView
    /**
     * This looks up the object registered under VQ68 on the WebView; the cast fails if anything
     * else was registered there.
     */
    private val bridge get() = shadowOf(web).getJavascriptInterface("VQ68") as NativeBridge
    private val pipe get() = shadowOf(web).webViewClient

    /**
     * A bare main-frame GET with no headers is enough here, because the pipe routes on the URL
     * alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * onBackPressed asks the page through evaluateJavascript; the string passed to the captured
     * callback plays the page's JSON answer, so "true" means the page handled the press itself.
     */
    private fun pressBack(pageAnswer: String) {
        screen.onBackPressed()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }

    @Test
    fun startShowsOneWebViewOnTheBrandColourLoadingTheStartPage() {
        controller.setup()
        assertEquals("Vòng Quay 68", screen.title)
        assertEquals(0xffb81820.toInt(), (frame.background as ColorDrawable).color)
        assertEquals(1, (frame as FrameLayout).childCount)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(pipe is AssetPipe)
        assertTrue(shadowOf(web).getJavascriptInterface("VQ68") is NativeBridge)
        assertEquals(0xffb81820.toInt(), shadowOf(web).backgroundColor)
        assertEquals(AssetPipe.START, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pipeServesTheStartPageFromAssets() {
        controller.setup()
        val page = screen.assets.open("www/index.html").readBytes()
        // Both the START address and the bare host root must resolve to www/index.html.
        for (url in listOf(AssetPipe.START, "https://${AssetPipe.HOST}/")) {
            val answer = pipe.shouldInterceptRequest(web, request(url))!!
            assertEquals(200, answer.statusCode)
            assertEquals("text/html", answer.mimeType)
            assertEquals("utf-8", answer.encoding)
            assertEquals("no-cache", answer.responseHeaders["Cache-Control"])
            assertArrayEquals(page, answer.data.readBytes())
        }
        val html = String(page)
        // The page has to contain these exact bridge calls, which ties the bundled HTML to the
        // bridge methods tested below.
        for (call in listOf("VQ68.apiLevel()", "onclick=\"VQ68.buzz(false)\"", "onclick=\"VQ68.buzz(true)\"",
                "href=\"https://example.com/\" onclick=\"VQ68.browse(this.href)", "onclick=\"VQ68.quit()\"")) {
            assertTrue(call, html.contains(call))
        }
    }

    @Test
    fun pipeLeavesOtherHostsAndTraversalAloneAndAnswersMissingFilesWith404() {
        controller.setup()
        // A missing file under the asset host still gets a response, a 404 with null data, whereas
        // a null return hands the request back to the WebView.
        val missing = pipe.shouldInterceptRequest(web, request("https://${AssetPipe.HOST}/nope.js"))!!
        assertEquals(404, missing.statusCode)
        assertNull(missing.data)
        assertNull(pipe.shouldInterceptRequest(web, request("https://example.com/index.html")))
        // A path containing ".." is not intercepted at all, even on the asset host.
        assertNull(pipe.shouldInterceptRequest(web, request("https://${AssetPipe.HOST}/a/../index.html")))
    }

    @Test
    fun mimeOfGoesByTheLastExtensionInAnyCase() {
        // The extension is taken after the last dot and matched without regard to case, so
        // "img.v2/Logo.PNG" gives image/png; a name with no extension or an unknown one falls back
        // to octet-stream.
        assertEquals("image/png", AssetPipe.mimeOf("www/img.v2/Logo.PNG"))
        assertEquals("application/octet-stream", AssetPipe.mimeOf("www/data"))
        assertEquals("application/octet-stream", AssetPipe.mimeOf("www/app.exe"))
    }

    @Test
    fun apiLevelIsTheDevices() {
        controller.setup()
        assertEquals(Build.VERSION.SDK_INT, bridge.apiLevel())
    }

    @Test
    fun buzzTapsOnceOrPlaysTheStrongWaveform() {
        controller.setup()
        // The shadow of the default vibrator records the last one-shot duration and the last
        // pattern.
        val vibrator = shadowOf((screen.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
            as VibratorManager).defaultVibrator)
        bridge.buzz(false)
        assertEquals(28L, vibrator.milliseconds)
        bridge.buzz(true)
        // The pattern alternates wait and vibrate times in milliseconds: no delay, 60 on, 40 off,
        // 90 on, 40 off, 120 on.
        assertArrayEquals(longArrayOf(0, 60, 40, 90, 40, 120), vibrator.pattern)
    }

    @Test
    fun browseOpensOnlyWebAndMailAddresses() {
        controller.setup()
        for (url in listOf("http://a.example/", "https://a.example/", "mailto:a@a.example")) {
            bridge.browse(url)
            val opened = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        // A blank string and a javascript: address must start nothing, so no intent is queued.
        bridge.browse(" ")
        bridge.browse("javascript:alert(1)")
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun quitFinishes() {
        controller.setup()
        bridge.quit()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backGoesToThePageThenHistoryThenFinishes() {
        controller.setup()
        // Trace: with history available, a "true" answer consumes the press, "false" goes back
        // once, and with no history a "null" answer finishes the activity.
        shadowOf(web).setCanGoBack(true)
        pressBack("true")
        assertEquals(0, shadowOf(web).goBackInvocations)
        pressBack("false")
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(screen.isFinishing)
        shadowOf(web).setCanGoBack(false)
        pressBack("null")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun lifecycleReachesTheWebViewAndDestroyTearsItDown() {
        controller.setup().pause()
        val view = web
        assertTrue(shadowOf(view).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(view).wasOnResumeCalled())
        shadowOf(view).setCanGoBack(true)
        // This leaves a back query unanswered, so its reply arrives only after destroy.
        screen.onBackPressed()
        val lateAnswer = shadowOf(view).lastEvaluatedJavascriptCallback
        controller.pause().stop().destroy()
        // Destroy loads about:blank, detaches the view and destroys it, and the late "false" reply
        // must not trigger goBack afterwards.
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
        assertNull(view.parent)
        assertTrue(shadowOf(view).wasDestroyCalled())
        lateAnswer.onReceiveValue("false")
        assertEquals(0, shadowOf(view).goBackInvocations)
        assertTrue(screen.isFinishing)
    }

    @Test
    @Config(shadows = [NoWebView::class])
    fun withoutAWebViewTheErrorShowsAndBackFinishes() {
        controller.setup()
        val text = frame as TextView
        // The text is the fixed message, a blank line, then the exception's simple class name and
        // message.
        assertEquals("Không mở được Vòng Quay 68.\n\nAndroidRuntimeException: no WebView", text.text.toString())
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    /** A device without a WebView: making one throws when the WebView asks for its provider. */
    @Implements(WebView::class)
    class NoWebView {
        /**
         * Robolectric runs this in place of WebView's own method, so constructing any WebView
         * throws.
         */
        @Implementation
        protected fun ensureProviderCreated(): Unit = throw AndroidRuntimeException("no WebView")
    }
}
