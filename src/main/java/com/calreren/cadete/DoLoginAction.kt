/*
 * Logs in with the given credentials and saves the returned session fields in the activity's
 * preferences. It then switches the UI to the logged-in state, loads orders and stats, and starts
 * polling. On failure the error message goes to both the status text and a toast.
 */
package com.calreren.cadete

import android.widget.Toast

/** Cuerpo de [MainActivity.doLogin]. */
internal class DoLoginAction(
    private val email: String,
    private val password: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        try {
            val result = ApiClient.login(email, password)
            // The stored name falls back to the email when the server sends no name.
            val ed = activity.prefs.edit()
                .putString(ApiConfig.KEY_TOKEN, result.accessToken)
                .putString(ApiConfig.KEY_EMAIL, result.email)
                .putString(ApiConfig.KEY_NAME, result.name ?: result.email)
                .putString(ApiConfig.KEY_ROLE, result.role)
            // A null or blank refresh token is not written, so any refresh token already stored
            // stays in place.
            if (!result.refreshToken.isNullOrBlank()) {
                ed.putString(ApiConfig.KEY_REFRESH, result.refreshToken)
            }
            ed.apply()

            activity.runOnUiThread {
                Toast.makeText(activity, "Listo", Toast.LENGTH_SHORT).show()
                activity.renderLoggedIn()
                activity.refreshOrders()
                activity.refreshCourierStats()
                // PollRunnable reposts itself, so any pending run is removed before posting. This
                // keeps a second login from starting a second polling loop.
                activity.handler.removeCallbacks(activity.pollRunnable)
                activity.handler.post(activity.pollRunnable)
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                activity.statusText.text = e.message ?: "Error de login"
                Toast.makeText(activity, e.message ?: "Error", Toast.LENGTH_LONG).show()
            }
        }
    }
}
