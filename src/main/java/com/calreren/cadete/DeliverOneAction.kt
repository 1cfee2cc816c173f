/*
 * Marks one order as delivered through the API and, on success, reloads the order list on the UI
 * thread. On failure the list stays as it is and the error is shown in a toast.
 */
package com.calreren.cadete

import android.widget.Toast

/** Entregar un pedido individual y refrescar la lista. */
internal class DeliverOneAction(
    private val activity: MainActivity,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        try {
            ApiClient.deliver(activity.token(), id, activity.tokenStore)
            activity.runOnUiThread { activity.refreshOrders() }
        } catch (e: Exception) {
            activity.runOnUiThread { Toast.makeText(activity, e.message ?: "Error", Toast.LENGTH_LONG).show() }
        }
    }
}
