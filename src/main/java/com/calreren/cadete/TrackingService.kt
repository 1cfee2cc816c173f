/*
 * A foreground service that posts each GPS fix for the order passed in its start intent. The first
 * start command creates the notification channel, goes foreground and registers for GPS updates;
 * later commands only replace the order id. Each fix reads the token from prefs and posts on its
 * own thread. onDestroy unregisters the listener.
 */
package com.calreren.cadete

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/** Servicio en primer plano que envía cada fix de GPS mientras hay un pedido en camino. */
class TrackingService : Service(), LocationListener {
    /**
     * Kept across start commands whose intent has no extra, and null until one arrives.
     */
    private var orderId: String? = null
    /**
     * Guards the one-time setup, so repeated starts from syncGps never register the listener
     * twice.
     */
    private var tracking = false
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        orderId = intent?.getStringExtra(EXTRA_ORDER_ID) ?: orderId
        if (!tracking) {
            tracking = true
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
            channel.description = getString(R.string.channel_desc)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            val notification = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setSmallIcon(R.drawable.ic_logo)
                .setOngoing(true)
                .build()
            // Typed as a location service, which is needed to keep receiving fixes while in the
            // foreground.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            // Fixes come at most every 5 seconds and after at least 10 metres of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 10f, this)
        }
        // After the system kills the service it recreates it with a null intent, and orderId then
        // stays null.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // The token is read on every fix, so once logout clears prefs, fixes are dropped without
        // posting.
        val token = getSharedPreferences(ApiConfig.PREFS, MODE_PRIVATE).getString(ApiConfig.KEY_TOKEN, null) ?: return
        // Captured before the thread starts, so a start command arriving mid-post cannot change
        // what this fix carries.
        val id = orderId
        thread {
            try {
                ApiClient.postLocation(
                    token,
                    location.latitude,
                    location.longitude,
                    heading = if (location.hasBearing()) location.bearing.toDouble() else null,
                    speedKmh = if (location.hasSpeed()) (location.speed * 3.6f).roundToInt() else null,
                    locationTimestamp = location.time,
                    orderId = id,
                )
            } catch (_: Exception) {
                // A lost fix is not retried; the next one follows within seconds.
            }
        }
    }

    override fun onDestroy() {
        // Unregistering stops fixes reaching a destroyed service.
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ORDER_ID = "order_id"
        private const val CHANNEL_ID = "tracking"
        private const val NOTIFICATION_ID = 1
    }
}
