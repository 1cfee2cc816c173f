/*
 * Tells the API that the courier is outside for one order and then shows a short "Avisado" toast
 * on the UI thread. On any exception it shows the exception's message, or a fallback text, as a
 * long toast instead.
 */
package com.calreren.cadete

import android.widget.Toast

/** Avisa que el cadete llegó y muestra el Toast "Avisado". */
internal class AvisarQueLlegueAction(
    private val activity: MainActivity,
    private val order: OrderDto,
) : () -> Unit {
    override fun invoke() {
        try {
            ApiClient.notifyOutside(activity.token(), order.id, activity.tokenStore)
            activity.runOnUiThread { Toast.makeText(activity, "Avisado", Toast.LENGTH_SHORT).show() }
        } catch (e: Exception) {
            activity.runOnUiThread {
                Toast.makeText(activity, e.message ?: "No se pudo avisar", Toast.LENGTH_LONG).show()
            }
        }
    }
}
