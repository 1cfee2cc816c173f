/*
 * Checks token handling: a refused access token is refreshed and the call repeated, and a missing
 * or refused refresh token ends the session.
 */
package com.calreren.cadete

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SessionTest : BackendTest() {
    @Test
    fun a_refused_access_token_is_refreshed_and_the_call_repeated() {
        val a = loggedIn()
        val refresh = a.prefs.getString(ApiConfig.KEY_REFRESH, null)
        // commit writes synchronously, so the refresh thread sees the expired token.
        a.prefs.edit().putString(ApiConfig.KEY_TOKEN, "vencido").commit()
        a.statusText.text = ""
        a.refreshOrders()
        waitFor { a.statusText.text == "Actualizado" }
        assertNotEquals("vencido", a.prefs.getString(ApiConfig.KEY_TOKEN, null))
        assertNotEquals(refresh, a.prefs.getString(ApiConfig.KEY_REFRESH, null))
    }

    @Test
    fun without_a_valid_refresh_token_the_session_expires() {
        val a = loggedIn()
        // Both a missing and a rejected refresh token must end the session; renderLoggedIn resets
        // the screen before each round.
        for (refresh in listOf(null, "rechazado")) {
            a.renderLoggedIn()
            a.prefs.edit().putString(ApiConfig.KEY_TOKEN, "vencido").putString(ApiConfig.KEY_REFRESH, refresh).commit()
            a.refreshOrders()
            waitFor { a.binding.loginBox.visibility == View.VISIBLE }
            // Expiry leaves no pref behind, neither token nor name.
            assertEquals(emptyMap<String, Any>(), a.prefs.all)
            assertEquals("Sesión vencida, volvé a entrar", ShadowToast.getTextOfLatestToast())
        }
    }
}
