package com.calreren.cadete

import android.widget.Toast

/** Persistencia de tokens en las preferencias de [MainActivity]. */
class TokenStoreImpl(private val activity: MainActivity) : ApiClient.TokenStore {
    override fun accessToken(): String? = activity.prefs.getString("access_token", null)

    override fun refreshToken(): String? = activity.prefs.getString("refresh_token", null)

    override fun saveTokens(access: String, refresh: String) {
        activity.prefs.edit()
            .putString("access_token", access)
            .putString("refresh_token", refresh)
            .apply()
    }

    override fun onSessionExpired() {
        // Posted to the handler so the session teardown and UI work run on the handler's thread,
        // whatever thread calls this.
        activity.handler.post {
            activity.stopTrackingService()
            activity.handler.removeCallbacks(activity.pollRunnable)
            // clear() removes every stored preference, including user name, email and role, not
            // just the tokens.
            activity.prefs.edit().clear().apply()
            activity.renderLoggedOut()
            Toast.makeText(activity, "Sesión vencida, volvé a entrar", Toast.LENGTH_LONG).show()
        }
    }
}
