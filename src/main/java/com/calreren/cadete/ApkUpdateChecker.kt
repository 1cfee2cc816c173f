/*
 * Asks the site's version JSON whether a newer APK exists and returns its details, or null when
 * there is no update or anything fails. check fetches the file synchronously, compares versionCode
 * with the caller's code, and accepts the download URL only if its host is in the allowed set. The
 * request blocks the calling thread.
 */
package com.calreren.cadete

import android.net.Uri
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ApkUpdateChecker {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Hosts an update APK may be downloaded from, and the host of the site setting
    private val allowedHosts = setOf(
        "delivery.example",
        "www.delivery.example",
        Uri.parse(ApiConfig.BASE_URL).host?.lowercase(),
    )

    fun check(currentVersionCode: Int): ApkUpdateInfo? {
        val req = Request.Builder()
            .url(ApiConfig.APK_VERSION_URL)
            .get()
            .build()
        return try {
            http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return null
                val json = JSONObject(res.body?.string().orEmpty())
                val serverCode = json.optInt("versionCode", 0)
                // Equal or older codes mean no update; a missing or non-numeric versionCode reads
                // as 0, which never beats a positive current code.
                if (serverCode <= currentVersionCode) return null
                // Without apkUrl the fixed download URL is used, and it still goes through the
                // host check.
                val apkUrl = json.optString("apkUrl", ApiConfig.APK_DOWNLOAD_URL)
                if (!isAllowedApkUrl(apkUrl)) return null
                ApkUpdateInfo(
                    versionCode = serverCode,
                    versionName = json.optString("versionName", ""),
                    apkUrl = apkUrl,
                )
            }
        } catch (_: Exception) {
            // Network, HTTP and JSON errors all count as no update.
            null
        }
    }

    private fun isAllowedApkUrl(url: String): Boolean {
        return try {
            // A URL with no host, such as a relative path, is rejected.
            val host = Uri.parse(url).host?.lowercase() ?: return false
            host in allowedHosts
        } catch (_: Exception) {
            false
        }
    }
}
