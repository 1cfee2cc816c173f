/*
 * Carries the newer version's code, display name and host-checked download URL.
 */
package com.calreren.cadete

data class ApkUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
