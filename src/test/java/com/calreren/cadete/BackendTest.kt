package com.calreren.cadete

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity as the app starts it, against a fresh stubs/backend.py. */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    @Before fun startBackend() = Backend.restart()

    @After fun stopBackend() = Backend.stop()

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun login(a: MainActivity, email: String, password: String) {
        a.binding.emailInput.setText(email)
        a.binding.passwordInput.setText(password)
        a.binding.loginButton.performClick()
    }

    /** Ana, logged in, with her orders and stats loaded. */
    fun loggedIn(): MainActivity = start().also { a ->
        login(a, "ana@cadete.test", "ana123")
        waitFor { a.orders.isNotEmpty() && a.binding.statsDeliveries.text.isNotEmpty() }
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The order codes in ordersList, in their order. */
    fun rowCodes(a: MainActivity): List<String> = (0 until a.binding.ordersList.childCount)
        .map { a.binding.ordersList.getChildAt(it) }
        .filter { it !is Button }
        .map { (it as TextView).text.toString().substringBefore(" ").removePrefix("#") }

    /** The button [label] of the row of order [code], or null. */
    fun button(a: MainActivity, code: String, label: String): Button? {
        var row = ""
        for (i in 0 until a.binding.ordersList.childCount) {
            val v = a.binding.ordersList.getChildAt(i) as TextView
            if (v !is Button) row = v.text.toString()
            else if (row.startsWith("#$code ") && v.text == label) return v
        }
        return null
    }

    /** Ana, logged in, with the orders [codes] taken from the pool. */
    fun taken(vararg codes: String): MainActivity = loggedIn().also { a ->
        for (code in codes) {
            button(a, code, "Tomar")!!.performClick()
            waitFor { button(a, code, "Soltar") != null }
        }
    }

    /** Ana, having departed with the orders [codes]. */
    fun departed(vararg codes: String): MainActivity = taken(*codes).also { a ->
        a.binding.primaryAction.performClick()
        waitFor { codes.all { button(a, it, "Llegué") != null } }
    }
}
