/*
 * Checks startup and session screens: a logged-out start, a session restored from a stored token,
 * login success and its errors, and logout tearing down polling, tracking and prefs.
 */
package com.calreren.cadete

import android.content.Context
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : BackendTest() {
    /**
     * The same prefs file the activity reads, reached through the application context.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(ApiConfig.PREFS, Context.MODE_PRIVATE)

    @Test
    fun logged_out_start_shows_version_and_login() {
        val a = start()
        // The version name comes from the test build's package info.
        assertEquals("v1.0", a.binding.versionText.text.toString())
        assertEquals(View.VISIBLE, a.binding.loginBox.visibility)
        assertEquals(View.GONE, a.binding.trackBox.visibility)
    }

    @Test
    fun stored_token_restores_the_session() {
        prefs.edit().putString(ApiConfig.KEY_TOKEN, ApiClient.login("ana@cadete.test", "ana123").accessToken).commit()
        val a = start()
        assertEquals(View.VISIBLE, a.binding.trackBox.visibility)
        waitFor { a.orders.isNotEmpty() }
    }

    @Test
    fun login_shows_the_courier_with_orders_and_stats_and_starts_polling() {
        val a = loggedIn()
        assertEquals(View.GONE, a.binding.loginBox.visibility)
        assertEquals("Ana Cadete", a.binding.userText.text.toString())
        assertEquals("Entregas: 0", a.binding.statsDeliveries.text.toString())
        assertTrue(rowCodes(a).isNotEmpty())
        // Polling is queued once the logged-in activity has resumed.
        assertTrue(a.handler.hasCallbacks(a.pollRunnable))
    }

    @Test
    fun login_errors_show_in_status() {
        val a = start()
        login(a, "ana@cadete.test", "mala")
        waitFor { a.statusText.text == "Email o contraseña incorrectos" }
        login(a, "caja@local.test", "caja123")
        // A valid login for a non-courier role is refused with the role in the message.
        waitFor { a.statusText.text == "Esta app es solo para cadetes (rol=admin)" }
        login(a, "", "")
        waitFor { a.statusText.text == "Email y contraseña son obligatorios" }
        assertEquals(View.VISIBLE, a.binding.loginBox.visibility)
        // No failed login stores a token.
        assertEquals(null, prefs.getString(ApiConfig.KEY_TOKEN, null))
    }

    @Test
    fun logout_stops_polling_and_tracking_and_clears_prefs() {
        val a = loggedIn()
        a.binding.logoutButton.performClick()
        assertEquals(View.VISIBLE, a.binding.loginBox.visibility)
        assertTrue(prefs.all.isEmpty())
        assertFalse(a.handler.hasCallbacks(a.pollRunnable))
        // logout calls stopService even though no tracking ever started, so a stopped-service
        // intent is recorded.
        val stopped: Intent = shadowOf(a).nextStoppedService
        assertEquals(TrackingService::class.java.name, stopped.component?.className)
    }
}
