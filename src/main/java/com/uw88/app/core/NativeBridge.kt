/*
 * Exposes a small set of methods to page JavaScript; only methods marked @JavascriptInterface can
 * be called from script. Calls arrive on a WebView background thread, so anything that touches the
 * activity is posted with runOnUiThread.
 */
package com.uw88.app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface

/**
 * `window.VQ68.*` — the only functions the page may call: API level,
 * haptics, opening an external link and closing the app.
 */
class NativeBridge(private val host: Activity) {

    @JavascriptInterface
    fun apiLevel(): Int = Build.VERSION.SDK_INT

    /** Haptic feedback; [strong] picks a longer pulse pattern. Best-effort, never throws. */
    @JavascriptInterface
    fun buzz(strong: Boolean) {
        try {
            val ctx = host.applicationContext
            // From API 31 the vibrator comes from VibratorManager and before that from the older
            // service. If neither is present, the method returns without vibrating.
            val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = if (strong) {
                    // Timings alternate off and on in milliseconds: pulses of 60, 90 and 120 ms
                    // with 40 ms gaps, which is 270 ms of vibration within 350 ms. Here -1 means
                    // the pattern does not repeat.
                    VibrationEffect.createWaveform(longArrayOf(0, 60, 40, 90, 40, 120), -1)
                } else {
                    // A single 28 ms tap at the default amplitude.
                    VibrationEffect.createOneShot(28, VibrationEffect.DEFAULT_AMPLITUDE)
                }
                vib.vibrate(effect)
            } else {
                // Before API 26 only a plain duration is available: 220 ms when strong, 28 ms
                // otherwise.
                @Suppress("DEPRECATION")
                vib.vibrate(if (strong) 220L else 28L)
            }
        } catch (e: Throwable) {
            // No vibrator: silence is acceptable.
        }
    }

    /**
     * Open a link in an external app. Only http://, https:// and mailto:
     * are accepted; anything else is ignored.
     */
    @JavascriptInterface
    fun browse(url: String?) {
        if (url.isNullOrBlank()) return
        val safe = url.startsWith("http://") || url.startsWith("https://") ||
                url.startsWith("mailto:")
        if (!safe) return
        host.runOnUiThread {
            try {
                host.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Throwable) {
                // No handler installed: nothing happens, quietly.
            }
        }
    }

    /** End the app. */
    @JavascriptInterface
    fun quit() {
        // finish() is posted because bridge calls do not run on the UI thread.
        host.runOnUiThread { host.finish() }
    }
}
