/*
 * The app's only screen, covering login, the courier's orders and the pool, delivery stats, the
 * update banner and GPS tracking. onCreate wires the buttons and renders the logged-in or
 * logged-out layout from whether a token is stored. onResume starts polling through handler and
 * pollRunnable, and onPause stops it. Network calls run on plain threads and post their UI changes
 * back with runOnUiThread. renderOrders rebuilds the list from orders, poolIds and courierIdHint,
 * and syncGps starts or stops TrackingService from the first order en camino.
 */
package com.calreren.cadete

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.calreren.cadete.databinding.ActivityMainBinding
import kotlin.concurrent.thread

/** Pantalla única: login, pedidos del cadete y del pool, estadísticas y seguimiento GPS. */
class MainActivity : Activity() {
    /**
     * Assigned in onCreate; binding, statusText and every render method throw if used before then.
     */
    lateinit var binding: ActivityMainBinding
    lateinit var prefs: SharedPreferences
    val handler = Handler(Looper.getMainLooper())
    /**
     * Internal so tests can ask handler.hasCallbacks whether polling is queued.
     */
    internal val pollRunnable = PollRunnable(this)
    val tokenStore = TokenStoreImpl(this)
    val statusText: TextView get() = binding.statusText

    /**
     * The list renderOrders draws from: rows owned by courierIdHint, plus pool rows whose id is in
     * poolIds.
     */
    var orders: List<OrderDto> = emptyList()
    var poolIds: MutableSet<String> = mutableSetOf()
    var courierIdHint: String? = null
    /**
     * Built on the first beep only, on the notification stream at volume 100.
     */
    private val tone by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = getSharedPreferences(ApiConfig.PREFS, MODE_PRIVATE)
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        binding.versionText.text = "v${packageInfo.versionName}"
        binding.loginButton.setOnClickListener { doLogin() }
        binding.logoutButton.setOnClickListener { logout() }
        // The ids are read on the UI thread before the worker starts, so the depart call sends the
        // taken orders as they were when tapped.
        binding.primaryAction.setOnClickListener {
            val ids = takenOrders().map { it.id }
            thread { orderAction { ApiClient.depart(token(), ids, tokenStore) }() }
        }
        val versionCode = packageInfo.longVersionCode.toInt()
        // The check runs off the UI thread; a null result means no update and shows nothing.
        thread { ApkUpdateChecker.check(versionCode)?.let { runOnUiThread { showUpdate(it) } } }
        // A blank token means no session; with a token only stats are fetched here, and onResume
        // starts the polling.
        if (token().isBlank()) {
            renderLoggedOut()
        } else {
            renderLoggedIn()
            refreshCourierStats()
        }
    }

    override fun onResume() {
        super.onResume()
        // Polling runs while the courier is logged in and the screen is shown.
        if (token().isNotBlank()) {
            // Removing first keeps a repeated resume from queuing a second copy of the runnable.
            handler.removeCallbacks(pollRunnable)
            handler.post(pollRunnable)
        }
    }

    override fun onPause() {
        handler.removeCallbacks(pollRunnable)
        super.onPause()
    }

    /**
     * Returns "" when no token is stored, so callers test isBlank rather than null.
     */
    fun token(): String = prefs.getString(ApiConfig.KEY_TOKEN, null).orEmpty()

    fun doLogin() {
        val email = binding.emailInput.text.toString()
        val password = binding.passwordInput.text.toString()
        thread { DoLoginAction(email, password, this)() }
    }

    /**
     * Clearing every pref also drops the refresh token and the last update-dialog code, so the
     * dialog can show again after logout.
     */
    private fun logout() {
        stopTrackingService()
        handler.removeCallbacks(pollRunnable)
        prefs.edit().clear().apply()
        renderLoggedOut()
    }

    fun renderLoggedIn() {
        binding.loginBox.visibility = View.GONE
        binding.trackBox.visibility = View.VISIBLE
        // Falls back to the email when no name is stored, and to "" when neither is.
        binding.userText.text = prefs.getString(ApiConfig.KEY_NAME, null) ?: prefs.getString(ApiConfig.KEY_EMAIL, "")
    }

    fun renderLoggedOut() {
        binding.trackBox.visibility = View.GONE
        binding.loginBox.visibility = View.VISIBLE
    }

    fun refreshOrders(silent: Boolean = false) {
        val token = token()
        thread { RefreshOrdersAction(token, this, silent)() }
    }

    fun refreshCourierStats(silent: Boolean = false) {
        val token = token()
        thread { RefreshCourierStatsAction(token, this, silent)() }
    }

    /**
     * Pool orders count as payable when paid in cash or already marked paid; an unpaid online
     * order fails both tests.
     */
    fun isPoolPaymentOk(order: OrderDto): Boolean =
        order.paymentMethod == "efectivo" || order.paymentStatus == "pagado"

    fun playNewOrderSound() {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
    }

    /**
     * A null courierId never matches, even when courierIdHint is also null.
     */
    private fun myOrders(): List<OrderDto> =
        orders.filter { it.courierId != null && it.courierId == courierIdHint }

    private fun enCaminoOrders(): List<OrderDto> =
        myOrders().filter { it.status == EN_CAMINO }.sortedWith(EnCaminoComparator())

    /**
     * Any status other than en camino counts as taken but not yet departed.
     */
    private fun takenOrders(): List<OrderDto> = myOrders().filter { it.status != EN_CAMINO }

    /**
     * Rebuilds the whole list: en camino rows with three buttons, then taken rows with Soltar,
     * then pool rows with Tomar.
     */
    fun renderOrders() {
        val list = binding.ordersList
        list.removeAllViews()
        for (o in enCaminoOrders()) {
            addRow(
                list, o,
                "Llegué" to AvisarQueLlegueAction(this, o),
                "Entregado" to DeliverOneAction(this, o.id),
                "Cancelar" to orderAction { ApiClient.cancelDelivery(token(), o.id, tokenStore) },
            )
        }
        val taken = takenOrders()
        for (o in taken) addRow(list, o, "Soltar" to orderAction { ApiClient.release(token(), o.id, tokenStore) })
        val pool = orders.filter { it.id in poolIds }
            .sortedWith(PickableThenByComparator(compareBy { it.addressApproximate }))
        for (o in pool) addRow(list, o, "Tomar" to orderAction { ApiClient.claim(token(), o.id, tokenStore) })
        // The depart button shows only while at least one order is taken.
        binding.primaryAction.visibility = if (taken.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Each order is a TextView followed by its buttons as siblings in one LinearLayout; tests find
     * a button by the text row above it.
     */
    private fun addRow(list: LinearLayout, o: OrderDto, vararg actions: Pair<String, () -> Unit>) {
        val address = listOfNotNull(o.address, o.addressDetail).joinToString(", ") +
            if (o.addressApproximate) " (aprox.)" else ""
        val payment = listOfNotNull(o.paymentMethod, o.paymentStatus).joinToString(" ")
        list.addView(TextView(this).apply {
            // Null fields are dropped and blank lines filtered, so a missing summary or notes
            // leaves no empty line.
            text = listOfNotNull(
                "#${o.code} · ${o.customerName ?: "-"} · ${o.customerPhone ?: "-"}",
                address,
                o.itemsSummary,
                o.notes,
                "Total $${o.total} · $payment",
            ).filter { it.isNotBlank() }.joinToString("\n")
        })
        for ((label, action) in actions) {
            list.addView(Button(this).apply {
                text = label
                // Each tap runs its action on a new thread; orderAction bodies catch their own
                // errors and show them as a Toast.
                setOnClickListener { thread { action() } }
            })
        }
    }

    /** A row button's body, run off the UI thread: [call], then the list refreshes; an error shows as a Toast. */
    private fun orderAction(call: () -> Unit): () -> Unit = {
        try {
            call()
            runOnUiThread { refreshOrders() }
        } catch (e: Exception) {
            runOnUiThread { Toast.makeText(this, e.message ?: "Error", Toast.LENGTH_LONG).show() }
        }
    }

    fun renderCourierStats(stats: ApiClient.CourierStatsDto) {
        binding.statsBox.visibility = View.VISIBLE
        binding.statsDeliveries.text = "Entregas: ${stats.deliveredCount}"
        // One decimal, so 2.345 km shows as 2.3 km.
        binding.statsKm.text = "%.1f km".format(stats.totalKm)
        binding.statsEarnings.text = "Ganancia: $${stats.deliveryEarnings}"
    }

    /** The update banner, and once per versionCode a dialog; both can start the download. */
    private fun showUpdate(update: ApkUpdateInfo) {
        binding.updateBanner.visibility = View.VISIBLE
        binding.updateBannerText.text = getString(R.string.update_banner, update.versionName)
        binding.updateButton.setOnClickListener { installUpdate(update) }
        // The stored code is written before the dialog shows, so a later start with the same
        // versionCode shows only the banner; the default 0 never matches a real code.
        if (prefs.getInt(ApiConfig.KEY_LAST_UPDATE_DIALOG, 0) == update.versionCode) return
        prefs.edit().putInt(ApiConfig.KEY_LAST_UPDATE_DIALOG, update.versionCode).apply()
        AlertDialog.Builder(this)
            .setTitle(R.string.update_dialog_title)
            .setMessage(R.string.update_dialog_message)
            .setPositiveButton(R.string.update_button) { _, _ -> installUpdate(update) }
            .setNegativeButton(R.string.update_dialog_later, null)
            .show()
    }

    private fun installUpdate(update: ApkUpdateInfo) {
        val show = { text: String -> runOnUiThread { binding.updateBannerText.text = text } }
        // The same show lambda goes in twice, so both of those callbacks write the banner text;
        // the other callback does nothing.
        ApkUpdateInstaller.downloadAndInstall(this, update, show, {}, show)
    }

    fun syncGps() {
        // Tracks only the first en camino order; with none, the service is stopped.
        val first = enCaminoOrders().firstOrNull() ?: return stopTrackingService()
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The next refresh starts tracking once the courier allows it.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        // Called again on later refreshes; each start hands the current order id to the running
        // service.
        startForegroundService(
            Intent(this, TrackingService::class.java).putExtra(TrackingService.EXTRA_ORDER_ID, first.id),
        )
    }

    fun stopTrackingService() {
        stopService(Intent(this, TrackingService::class.java))
    }

    companion object {
        /**
         * The status value compared against OrderDto.status.
         */
        const val EN_CAMINO = "en_camino"
    }
}
