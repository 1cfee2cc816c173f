/*
 * Checks GPS tracking end to end: departing starts the service with the order id, posted fixes
 * count towards the stats, delivery stops the service, and the location payload is checked field
 * by field. Robolectric records started services without running them, so each test builds
 * TrackingService itself and feeds it simulated fixes.
 */
package com.calreren.cadete

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TrackingTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a fix at a fixed longitude with the current elapsed realtime, then applies any extra
     * settings.
     */
    private fun fix(lat: Double, configure: Location.() -> Unit = {}) =
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = -58.4
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                configure()
            })

    @Test
    fun fixes_are_posted_while_an_order_is_en_camino_and_tracking_stops_after() {
        // Without the permission, syncGps would only ask for it and start no service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = departed("A101")
        val intent = shadowOf(a).nextStartedService
        assertEquals("o1", intent.getStringExtra(TrackingService.EXTRA_ORDER_ID))
        // The service is built from the captured intent, so it tracks o1.
        Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        fix(-34.60)
        // Six seconds passes the five-second minimum between fixes, so the second fix is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // 0.01 degree of latitude is about 1.1 km, enough to push totalKm past 1.0.
        fix(-34.61)
        waitFor { ApiClient.courierStats(a.token()).totalKm > 1.0 }
        button(a, "A101", "Entregado")!!.performClick()
        waitFor { shadowOf(a).nextStoppedService?.component?.className == TrackingService::class.java.name }
    }

    @Test
    fun location_payload_leaves_out_unknown_values_and_carries_the_order() {
        val bodies = Collections.synchronizedList(mutableListOf<JSONObject>())
        Backend.fake("{}") { bodies.add(JSONObject(it)) }
        // NaN heading, speed -1 and timestamp 0 are all left out, and only lat, lng and orderId
        // remain.
        ApiClient.postLocation("t", -34.6, -58.4, Double.NaN, -1, 0L, orderId = "o1")
        assertEquals(setOf("lat", "lng", "orderId"), bodies[0].keys().asSequence().toSet())

        app.getSharedPreferences(ApiConfig.PREFS, Context.MODE_PRIVATE).edit().putString(ApiConfig.KEY_TOKEN, "t").commit()
        val intent = Intent(app, TrackingService::class.java).putExtra(TrackingService.EXTRA_ORDER_ID, "o2")
        Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        // Bearing 90 and 10 m/s become heading 90.0 and speed 36 in the body.
        fix(-34.6) { bearing = 90f; speed = 10f; time = 1234L }
        waitFor { bodies.size == 2 }
        assertEquals("90.0 36 1234 o2", with(bodies[1]) { "${getDouble("heading")} ${get("speed")} ${get("locationTimestamp")} ${get("orderId")}" })
    }
}
