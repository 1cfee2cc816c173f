/*
 * Downloads the update APK into the app cache on a new background thread, then hands the file to
 * the system package installer. The callbacks report progress, success or a failure message, and
 * they run on that worker thread, so UI callers must switch threads themselves.
 */
package com.calreren.cadete

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

object ApkUpdateInstaller {
    private val http = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun downloadAndInstall(
        context: Context,
        update: ApkUpdateInfo,
        onStatus: (String) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ) {
        thread {
            try {
                onStatus(context.getString(R.string.update_downloading))
                val req = Request.Builder().url(update.apkUrl).get().build()
                // With a fixed name, each download overwrites the previous file instead of leaving
                // copies.
                val file = File(context.cacheDir, "express-cadete-update.apk")
                http.newCall(req).execute().use { res ->
                    if (!res.isSuccessful) {
                        onError(context.getString(R.string.update_download_failed))
                        // Leaves the whole thread lambda, so onDone and the install are skipped.
                        return@thread
                    }
                    val body = res.body ?: run {
                        onError(context.getString(R.string.update_download_failed))
                        return@thread
                    }
                    file.outputStream().use { out -> body.byteStream().copyTo(out) }
                }
                // onDone fires before the installer launches, so a launch failure reaches onError
                // after onDone has already run.
                onDone()
                launchInstall(context, file)
            } catch (e: Exception) {
                onError(e.message ?: context.getString(R.string.update_download_failed))
            }
        }
    }

    fun launchInstall(context: Context, apkFile: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer needs this grant to read the content URI, and NEW_TASK is required
            // when the context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
