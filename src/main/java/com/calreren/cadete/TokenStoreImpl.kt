/*
 * Keeps the API client's access and refresh tokens in the activity's shared preferences. When the
 * session expires, it posts work to the activity's handler that stops tracking and polling, wipes
 * the preferences and shows the logged-out screen with a notice.
 */
package com.calreren.cadete

import android.widget.Toast

/** Persistencia de tokens en las preferencias de [MainActivity]. */
class TokenStoreImpl(private val activity: MainActivity) : ApiClient.TokenStore {
    override fun accessToken(): String? = activity.prefs.getString(ApiConfig.KEY_TOKEN, null)

    override fun refreshToken(): String? = activity.prefs.getString(ApiConfig.KEY_REFRESH, null)

    override fun saveTokens(access: String, refresh: String) {
        activity.prefs.edit()
            .putString(ApiConfig.KEY_TOKEN, access)
            .putString(ApiConfig.KEY_REFRESH, refresh)
            .apply()
    }

    override fun onSessionExpired() {
        activity.handler.post {
            activity.stopTrackingService()
            activity.handler.removeCallbacks(activity.pollRunnable)
            // clear() removes every stored key, so the saved email, name and role are wiped along
            // with both tokens.
            activity.prefs.edit().clear().apply()
            activity.renderLoggedOut()
            Toast.makeText(activity, "Sesión vencida, volvé a entrar", Toast.LENGTH_LONG).show()
        }
    }
}
