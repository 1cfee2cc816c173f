/*
 * Fetches courier statistics with the given token and renders them on the UI thread. A failure
 * changes the status text only when the call is not silent, and the stats already shown stay
 * unchanged.
 */
package com.calreren.cadete

/** Cuerpo de [MainActivity.refreshCourierStats]. */
internal class RefreshCourierStatsAction(
    private val token: String,
    private val activity: MainActivity,
    private val silent: Boolean,
) : () -> Unit {
    override fun invoke() {
        try {
            val stats = ApiClient.courierStats(token, activity.tokenStore)
            activity.runOnUiThread { activity.renderCourierStats(stats) }
        } catch (e: Exception) {
            if (!silent) {
                activity.runOnUiThread { activity.statusText.text = "No se pudieron cargar estadísticas" }
            }
        }
    }
}
