/*
 * Checks the order list against the backend stub: which orders the pool holds and in what order,
 * polling, taking, releasing, departing, arriving, delivering and cancelling, the new-order beep,
 * and a backend that answers with a bare array. Each test starts from a fresh stub, so the seeded
 * orders A101 to A106 are back every time.
 */
package com.calreren.cadete

import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

class OrdersTest : BackendTest() {
    @Test
    fun pool_holds_unassigned_delivery_orders_en_cocina_paid_or_cash_exact_addresses_first() {
        // A103 is unpaid online, A104 a pickup, A105 not yet cooking.
        assertEquals(listOf("A101", "A106", "A102"), rowCodes(loggedIn()))
    }

    @Test
    fun polling_refreshes_the_list_every_3_seconds() {
        val a = loggedIn()
        // A second courier claims o1 through the API, outside the app, so only polling can show
        // the change.
        val beto = ApiClient.login("beto@cadete.test", "beto123").accessToken
        ApiClient.claim(beto, "o1")
        // Advancing the main looper three seconds lets the queued poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { rowCodes(a) == listOf("A106", "A102") }
    }

    @Test
    fun taking_an_order_moves_it_out_of_the_pool() {
        val a = taken("A101")
        assertDeparture(a, View.VISIBLE)
        assertEquals(setOf("o2", "o6"), a.poolIds)
    }

    @Test
    fun giving_an_order_back_returns_it_to_the_pool() {
        val a = taken("A101")
        button(a, "A101", "Soltar")!!.performClick()
        waitFor { button(a, "A101", "Tomar") != null }
        assertDeparture(a, View.GONE)
    }

    @Test
    fun depart_sets_every_taken_order_en_camino() {
        val a = departed("A101", "A106")
        // After departing, the two en camino rows come first and A102 stays in the pool below
        // them.
        assertEquals(listOf("A101", "A106", "A102"), rowCodes(a))
        assertDeparture(a, View.GONE)
    }

    @Test
    fun arrived_tells_the_customer_or_shows_the_backend_error() {
        val a = departed("A101", "A106")
        button(a, "A101", "Llegué")!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Avisado" }
        button(a, "A106", "Llegué")!!.performClick()
        // The backend's own error message is shown as the Toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "El cliente no tiene teléfono" }
    }

    @Test
    fun delivered_leaves_the_list_and_counts_in_stats() {
        val a = departed("A101")
        button(a, "A101", "Entregado")!!.performClick()
        waitFor { "A101" !in rowCodes(a) }
        a.refreshCourierStats()
        waitFor { a.binding.statsDeliveries.text == "Entregas: 1" }
        assertEquals("Ganancia: $1500", a.binding.statsEarnings.text.toString())
    }

    @Test
    fun cancelled_leaves_the_list() {
        val a = departed("A101")
        button(a, "A101", "Cancelar")!!.performClick()
        waitFor { "A101" !in rowCodes(a) }
    }

    @Test
    fun new_order_sound_plays_only_for_an_id_not_in_the_last_pool() {
        val a = taken("A101")
        val played = ShadowToneGenerator.getPlayedTones().size
        // Clearing the status text lets the wait see this refresh finish rather than an earlier
        // one.
        a.statusText.text = ""
        a.refreshOrders()
        waitFor { a.statusText.text == "Actualizado" }
        // A refresh with an unchanged pool plays no tone.
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size)
        button(a, "A101", "Soltar")!!.performClick()
        waitFor { button(a, "A101", "Tomar") != null }
        // Releasing A101 puts o1 back in the pool as an id missing from the last pool, so exactly
        // one tone plays.
        assertEquals(played + 1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun a_backend_answering_a_bare_array_still_lists_and_departs() {
        val a = loggedIn()
        // The fake answers every request with this body, so the depart call below gets the same
        // array back.
        Backend.fake("""[{"id": "o9", "code": "A109", "status": "en_cocina", "paymentMethod": "efectivo", "courierId": null}]""")
        a.refreshOrders()
        waitFor { rowCodes(a) == listOf("A109") }
        assertEquals(listOf("o9"), ApiClient.depart(a.token(), listOf("o9")).map { it.id })
    }

    private fun assertDeparture(a: MainActivity, visibility: Int) = assertEquals(visibility, a.binding.primaryAction.visibility)
}
