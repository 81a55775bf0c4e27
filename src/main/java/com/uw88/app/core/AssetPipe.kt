/*
 * Intercepts WebView requests for one fixed host and answers them from the APK's www/ asset
 * folder. It picks a MIME type from the file extension through mimeOf. Returning null hands a
 * request back to the WebView's normal loading.
 */
package com.uw88.app.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException

/**
 * Serves every request for [HOST] from the APK assets under `www/`.
 *
 * Requests for any other host are not intercepted and are left to the
 * WebView. Paths containing ".." are not served; a missing asset answers
 * with a 404.
 */
class AssetPipe(context: Context) : WebViewClient() {

    /**
     * Taken from the application context, so the pipe holds no reference to the activity.
     */
    private val assets = context.applicationContext.assets

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val uri = request.url ?: return null
        if (!HOST.equals(uri.host, ignoreCase = true)) return null
        var path = uri.path ?: "/"
        if (path.isEmpty() || path == "/") path = "/index.html"
        // No traversal out of the baked tree.
        if (path.contains("..")) return null
        // For example, "/js/app.js" becomes "www/js/app.js" and is served as
        // application/javascript with the utf-8 charset.
        val asset = "www" + path
        return try {
            // The open stream is handed to the response for the WebView to read; nothing here
            // closes it.
            val stream = assets.open(asset)
            WebResourceResponse(
                mimeOf(asset),
                if (asset.endsWith(".html") || asset.endsWith(".js") ||
                    asset.endsWith(".css")) "utf-8" else null,
                200,
                "OK",
                mapOf(
                    "Cache-Control" to "no-cache",
                    "Access-Control-Allow-Origin" to "*"
                ),
                stream
            )
        } catch (e: IOException) {
            // Any IOException, not only a missing file, produces this 404 with an empty body.
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), null)
        }
    }

    companion object {
        const val HOST = "assets.example"
        const val START = "https://$HOST/index.html"

        private val TYPES = mapOf(
            "html" to "text/html",
            "js" to "application/javascript",
            "css" to "text/css",
            "json" to "application/json",
            "webmanifest" to "application/manifest+json",
            "svg" to "image/svg+xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "webp" to "image/webp",
            "woff2" to "font/woff2",
            "ttf" to "font/ttf"
        )

        fun mimeOf(name: String): String {
            // Uses the last dot in the whole path: "www/img/Logo.PNG" gives "png" and image/png,
            // while "www/data" has no dot and falls back to octet-stream.
            val dot = name.lastIndexOf('.')
            if (dot < 0) return "application/octet-stream"
            return TYPES[name.substring(dot + 1).lowercase()]
                ?: "application/octet-stream"
        }
    }
}
