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

    /** Clicks the button [label] of the row of order [code]. */
    fun click(a: MainActivity, code: String, label: String) {
        var row = ""
        for (i in 0 until a.binding.ordersList.childCount) {
            val v = a.binding.ordersList.getChildAt(i) as TextView
            if (v !is Button) row = v.text.toString()
            else if (row.startsWith("#$code ") && v.text == label) return run { v.performClick() }
        }
        error("no $label on $code")
    }
}
