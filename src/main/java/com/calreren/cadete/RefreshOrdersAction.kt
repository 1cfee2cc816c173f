/*
 * Loads all orders and works out the open pool: delivery orders in "en_cocina" with no courier
 * whose payment passes isPoolPaymentOk. It then applies the list, pool and courier hint to the
 * activity on the UI thread. The new pool is compared with the previous poolIds to decide whether
 * to play the new-order sound.
 */
package com.calreren.cadete

/** Cuerpo de [MainActivity.refreshOrders]. */
internal class RefreshOrdersAction(
    private val token: String,
    private val activity: MainActivity,
    private val silent: Boolean,
) : () -> Unit {
    override fun invoke() {
        try {
            val list = ApiClient.listOrders(token, activity.tokenStore)
            // The hint comes from the first order that has a courier id. When no order has one,
            // the activity keeps its previous hint.
            val apiCid = list.firstOrNull { !it.courierId.isNullOrBlank() }?.courierId
            val newPool = list.filter {
                it.deliveryType == "delivery" &&
                    it.status == "en_cocina" &&
                    it.courierId.isNullOrBlank() &&
                    activity.isPoolPaymentOk(it)
            }
            val newIds = newPool.map { it.id }.toSet()
            // Example: a previous pool {A,B} and a new pool {B,C} give true because of C. A pool
            // that only shrinks plays no sound.
            val hasNew = newPool.any { it.id !in activity.poolIds }
            activity.runOnUiThread {
                activity.orders = list
                if (apiCid != null) activity.courierIdHint = apiCid
                if (hasNew) activity.playNewOrderSound()
                activity.poolIds = newIds.toMutableSet()
                if (!silent) activity.statusText.text = "Actualizado"
                activity.syncGps()
                activity.renderOrders()
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                if (!silent) activity.statusText.text = e.message ?: "Error al listar"
            }
        }
    }
}
