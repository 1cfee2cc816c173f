package com.calreren.cadete

/**
 * Cuerpo de [MainActivity.pollRunnable]: refresca los pedidos en silencio y se repite cada 3s.
 */
internal class PollRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.refreshOrders(true)
        // Reposting itself keeps the loop going. removeCallbacks with this same instance stops it.
        activity.handler.postDelayed(this, 3_000L)
    }
}
