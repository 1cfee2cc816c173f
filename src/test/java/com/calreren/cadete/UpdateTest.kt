/*
 * Checks the update flow against the stub: a newer version shows the banner and a one-time dialog,
 * the banner button downloads the APK into the cache and opens it through the file provider, and
 * no update is offered for the same or an older version or an APK on another host.
 */
package com.calreren.cadete

import android.content.Intent
import android.view.View
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UpdateTest : BackendTest() {
    @Test
    fun a_newer_version_shows_banner_and_dialog_once_and_downloads_the_apk_to_install() {
        val a = start()
        waitFor { a.binding.updateBanner.visibility == View.VISIBLE }
        assertEquals("Hay una nueva versión: 1.1", a.binding.updateBannerText.text.toString())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(true, dialog.isShowing)

        // A second start shows the banner again but opens no new dialog, because its versionCode
        // is already stored.
        val again = start()
        waitFor { again.binding.updateBanner.visibility == View.VISIBLE }
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())

        again.binding.updateButton.performClick()
        var install: Intent? = null
        waitFor { shadowOf(again).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The install intent points at the cached file through the app's file provider.
        assertEquals("content://com.calreren.cadete.fileprovider/updates/express-cadete-update.apk", install!!.data.toString())
        // The downloaded file must match the stub's APK byte for byte.
        assertArrayEquals(
            File("stubs/cadete-apk/Express-Cadete.apk").readBytes(),
            File(again.cacheDir, "express-cadete-update.apk").readBytes(),
        )
    }

    @Test
    fun no_update_for_the_same_or_an_older_version_or_an_apk_on_another_host() {
        // The stub offers nothing for version codes 2 or 3.
        assertNull(ApkUpdateChecker.check(2))
        assertNull(ApkUpdateChecker.check(3))
        // Even a higher version code is refused when the APK sits on another host.
        Backend.fake("""{"versionCode": 9, "apkUrl": "https://otro.example/cadete.apk"}""")
        assertNull(ApkUpdateChecker.check(1))
    }
}
