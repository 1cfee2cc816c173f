/*
 * Wraps the courier backend's JSON HTTP API as blocking calls on one shared OkHttp client. login
 * and refreshAccess post directly. The tracking, order and stats calls go through executeAuthed,
 * which sends a Bearer token and, on a 401, refreshes once through the caller's TokenStore and
 * repeats the request. Responses become LoginResult, CourierStatsDto or OrderDto, the last via
 * parseOrder. Most failures throw IllegalStateException with text from parseError or a fallback
 * that includes the HTTP code; courierStats returns zeros and postLocation returns false instead.
 */
package com.calreren.cadete

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ApiClient {
    // The setting cadete.apiBase points the app at another backend, such as stubs/backend.py.
    private val BASE = System.getProperty("cadete.apiBase", "https://backend.example/api")
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves every request here, so OkHttp can reuse pooled connections across calls.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Built inside each executeAuthed callback: the body is read fully inside use, so the response
     * is closed before parsing, and code is kept so executeAuthed can spot a 401.
     */
    private data class AuthedResult(val ok: Boolean, val body: String, val code: Int)

    /**
     * role is always "courier" here, because login throws for any other role; refreshToken is null
     * when the server sends none or a blank one.
     */
    data class LoginResult(
        val accessToken: String,
        val refreshToken: String?,
        val name: String?,
        val email: String,
        val role: String,
    )

    /**
     * All fields are zero when the stats request fails.
     */
    data class CourierStatsDto(
        val deliveredCount: Int,
        val totalKm: Double,
        val deliveryEarnings: Int,
    )

    /**
     * Lets executeAuthed prefer the stored access token over the one passed in, save a refreshed
     * pair, and report a session it cannot renew.
     */
    interface TokenStore {
        fun accessToken(): String?
        fun refreshToken(): String?
        fun saveTokens(access: String, refresh: String)
        fun onSessionExpired()
    }

    /**
     * Sends no Authorization header and stores nothing; the tokens are only returned to the
     * caller.
     */
    fun login(email: String, password: String): LoginResult {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .toString()
            .toRequestBody(json)
        val req = Request.Builder().url("$BASE/courier/login").post(body).build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                throw IllegalStateException(parseError(text) ?: "Login falló (${res.code})")
            }
            // A body that is not a JSON object, or has no "user" object, throws JSONException
            // rather than IllegalStateException.
            val o = JSONObject(text)
            val userObj = o.getJSONObject("user")
            // For example, {"token":"","accessToken":"abc"} yields "abc".
            val access =
                o.optString("token", "").ifBlank { o.optString("accessToken", "") }
            if (access.isBlank()) {
                throw IllegalStateException("El servidor no devolvió token")
            }
            val role = userObj.getString("role")
            if (role != "courier") {
                throw IllegalStateException("Esta app es solo para cadetes (rol=$role)")
            }
            val refresh = o.optString("refreshToken", "").ifBlank { null }
            return LoginResult(
                accessToken = access,
                refreshToken = refresh,
                name = userObj.optString("name", null),
                email = userObj.getString("email"),
                role = role,
            )
        }
    }

    /** Nuevo par (access, refresh) para [refreshToken], o null si el servidor no lo acepta. */
    fun refreshAccess(refreshToken: String): Pair<String, String>? {
        // Calls http directly instead of executeAuthed, so a 401 here cannot start another
        // refresh.
        val body = JSONObject().put("refreshToken", refreshToken).toString().toRequestBody(json)
        val req = Request.Builder().url("$BASE/courier/refresh").post(body).build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return null
            // A non-JSON success body throws JSONException, which escapes to tryRefresh's caller.
            val o = JSONObject(res.body?.string().orEmpty())
            // Read as login's answer: "token" or else "accessToken"; a blank refresh token keeps the given one.
            val access = o.optString("token", "").ifBlank { o.optString("accessToken", "") }
            if (access.isBlank()) return null
            return access to o.optString("refreshToken", "").ifBlank { refreshToken }
        }
    }

    /**
     * Returns only whether the post succeeded; the response body is ignored.
     */
    fun postLocation(
        token: String,
        lat: Double,
        lng: Double,
        heading: Double?,
        speedKmh: Int?,
        locationTimestamp: Long?,
        tokenStore: TokenStore? = null,
        orderId: String? = null,
    ): Boolean {
        val payload = JSONObject().put("lat", lat).put("lng", lng)
        // Optional fields are left out rather than sent as null. A NaN heading is skipped; a speed
        // of 0 is sent, but -1 is not.
        if (heading != null && !heading.isNaN()) payload.put("heading", heading)
        if (speedKmh != null && speedKmh >= 0) payload.put("speed", speedKmh)
        // Instante en que el fix fue medido en el dispositivo.
        if (locationTimestamp != null && locationTimestamp > 0L) {
            payload.put("locationTimestamp", locationTimestamp)
        }
        // orderId is attached only when it is non-blank.
        if (!orderId.isNullOrBlank()) payload.put("orderId", orderId)
        // payload is built once, outside the lambda, so a retry sends the same data; the request
        // is built inside it, so a retry carries the refreshed token.
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url("$BASE/tracking/location")
                    .addHeader("Authorization", "Bearer $access")
                    .post(payload.toString().toRequestBody(json))
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        return res.ok
    }

    fun listOrders(token: String, tokenStore: TokenStore? = null): List<OrderDto> {
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url("$BASE/courier/orders")
                    .addHeader("Authorization", "Bearer $access")
                    .get()
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        // Failures throw; only a successful body is parsed.
        if (!res.ok) {
            throw IllegalStateException(parseError(res.body) ?: "Error pedidos (${res.code})")
        }
        // nextValue shows the body's shape, so both a bare array and {"orders":[...]} are
        // accepted.
        val root = JSONTokener(res.body).nextValue()
        val arr =
            if (root is JSONObject && root.has("orders")) {
                root.getJSONArray("orders")
            } else {
                // An object without "orders" lands here and makes JSONArray throw JSONException.
                JSONArray(res.body)
            }
        val out = ArrayList<OrderDto>(arr.length())
        for (i in 0 until arr.length()) out.add(parseOrder(arr.getJSONObject(i)))
        return out
    }

    /** Totales del cadete: entregas, km y ganancia por delivery. */
    fun courierStats(token: String, tokenStore: TokenStore? = null): CourierStatsDto {
        // A failed request, including one still 401 after a refresh, yields zero stats instead of
        // an exception.
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url("$BASE/courier/orders/stats")
                    .addHeader("Authorization", "Bearer $access")
                    .get()
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        if (!res.ok) return CourierStatsDto(0, 0.0, 0)
        // Missing fields fall back to 0 via the opt calls.
        val o = JSONObject(res.body)
        return CourierStatsDto(
            deliveredCount = o.optInt("deliveredCount", 0),
            totalKm = o.optDouble("totalKm", 0.0),
            deliveryEarnings = o.optInt("deliveryEarnings", 0),
        )
    }

    /**
     * claim and release differ only in the path; orderId is inserted into the URL as given.
     */
    fun claim(token: String, orderId: String, tokenStore: TokenStore? = null): OrderDto =
        postOrderAction(token, "$BASE/courier/orders/$orderId/claim", tokenStore)

    fun release(token: String, orderId: String, tokenStore: TokenStore? = null): OrderDto =
        postOrderAction(token, "$BASE/courier/orders/$orderId/release", tokenStore)

    /** Marca la salida del cadete con uno o varios pedidos. */
    fun depart(token: String, orderIds: List<String>, tokenStore: TokenStore? = null): List<OrderDto> {
        // The body is built once and reused if executeAuthed retries after a refresh.
        val body = JSONObject().put("orderIds", JSONArray(orderIds)).toString().toRequestBody(json)
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url("$BASE/courier/orders/depart")
                    .addHeader("Authorization", "Bearer $access")
                    .post(body)
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        if (!res.ok) {
            throw IllegalStateException(parseError(res.body) ?: "Salí falló (${res.code})")
        }
        val root = JSONTokener(res.body).nextValue()
        val arr =
            if (root is JSONObject && root.has("orders")) {
                root.getJSONArray("orders")
            } else {
                JSONArray(res.body)
            }
        val out = ArrayList<OrderDto>(arr.length())
        for (i in 0 until arr.length()) out.add(parseOrder(arr.getJSONObject(i)))
        return out
    }

    fun deliver(token: String, orderId: String, tokenStore: TokenStore? = null): OrderDto {
        // deliver and cancelDelivery send the same PATCH and differ only in the status value.
        val body = JSONObject().put("status", "entregado").toString().toRequestBody(json)
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url("$BASE/courier/orders/$orderId/status")
                    .addHeader("Authorization", "Bearer $access")
                    .patch(body)
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        if (!res.ok) {
            throw IllegalStateException(parseError(res.body) ?: "Entrega falló (${res.code})")
        }
        val o = JSONObject(res.body)
        // The order may arrive wrapped under "order" or as the bare object.
        return parseOrder(if (o.has("order")) o.getJSONObject("order") else o)
    }

    fun cancelDelivery(token: String, orderId: String, tokenStore: TokenStore? = null): OrderDto {
        val body = JSONObject().put("status", "cancelado").toString().toRequestBody(json)
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url("$BASE/courier/orders/$orderId/status")
                    .addHeader("Authorization", "Bearer $access")
                    .patch(body)
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        if (!res.ok) {
            throw IllegalStateException(parseError(res.body) ?: "Cancelar falló (${res.code})")
        }
        val o = JSONObject(res.body)
        return parseOrder(if (o.has("order")) o.getJSONObject("order") else o)
    }

    /**
     * Success needs both a 2xx status and "ok": true in the body; a body with no "ok" field counts
     * as a failure.
     */
    fun notifyOutside(token: String, orderId: String, tokenStore: TokenStore? = null) {
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url("$BASE/courier/orders/$orderId/notify-outside")
                    .addHeader("Authorization", "Bearer $access")
                    .post("{}".toRequestBody(json))
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        if (!res.ok) {
            throw IllegalStateException(parseError(res.body) ?: "No se pudo avisar (${res.code})")
        }
        // A 2xx body that is not a JSON object throws JSONException.
        val o = JSONObject(res.body)
        if (!o.optBoolean("ok", false)) {
            throw IllegalStateException(o.optString("error").ifBlank { "No se pudo avisar" })
        }
    }

    /**
     * Posts an empty JSON object to url and parses the order from the response.
     */
    private fun postOrderAction(
        token: String,
        url: String,
        tokenStore: TokenStore?,
    ): OrderDto {
        val res = executeAuthed(token, tokenStore) { access ->
            val req =
                Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer $access")
                    .post("{}".toRequestBody(json))
                    .build()
            http.newCall(req).execute().use { r -> AuthedResult(r.isSuccessful, r.body?.string().orEmpty(), r.code) }
        }
        if (!res.ok) {
            throw IllegalStateException(parseError(res.body) ?: "Acción falló (${res.code})")
        }
        val o = JSONObject(res.body)
        return parseOrder(if (o.has("order")) o.getJSONObject("order") else o)
    }

    /**
     * Runs call with the store's access token, or with token if there is no store or it holds
     * none. Only a 401 with a store triggers a refresh. For example, with no store a 401 result
     * goes straight back to the caller.
     */
    private fun executeAuthed(
        token: String,
        tokenStore: TokenStore?,
        call: (String) -> AuthedResult,
    ): AuthedResult {
        val access = tokenStore?.accessToken() ?: token
        val first = call(access)
        if (first.code != 401 || tokenStore == null) return first
        // Ante un 401 se intenta refrescar la sesión y repetir la llamada una vez.
        val refreshed = tryRefresh(tokenStore) ?: return first
        // The retry happens at most once; if it also gets a 401, that result is returned
        // unchanged.
        return call(refreshed)
    }

    /**
     * Returns the new access token, or null when refreshing is impossible. The flag, checked under
     * the lock, lets one caller refresh at a time; a caller that arrives meanwhile does not wait
     * and gets whatever access token the store holds at that moment.
     */
    private fun tryRefresh(tokenStore: TokenStore): String? =
        synchronized(this) {
            // synchronized is inline, so this return exits tryRefresh itself, not just the block.
            if (refreshing) return tokenStore.accessToken()
            refreshing = true
        }.let {
            try {
                val refresh = tokenStore.refreshToken()
                // With no refresh token the session is reported as expired, and executeAuthed
                // returns the original 401 result.
                if (refresh == null) {
                    tokenStore.onSessionExpired()
                    return@let null
                }
                // A refused refresh ends in onSessionExpired, and the first response is returned.
                val pair = refreshAccess(refresh)
                if (pair == null) {
                    tokenStore.onSessionExpired()
                    return@let null
                }
                // Saved before returning, so later calls through executeAuthed read the new token
                // from the store.
                tokenStore.saveTokens(pair.first, pair.second)
                pair.first
            } finally {
                // Cleared in finally, so a network or JSON exception from refreshAccess does not
                // block later refreshes.
                refreshing = false
            }
        }

    /**
     * Volatile because it is cleared outside the lock, and that write must be visible to the next
     * thread that checks it.
     */
    @Volatile private var refreshing = false

    /**
     * id, code and status are required (getString throws if any is missing); every other field has
     * a default or becomes null.
     */
    private fun parseOrder(o: JSONObject): OrderDto {
        val items = o.optJSONArray("items") ?: JSONArray()
        val linesList = ArrayList<String>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // For example, quantity 2, name "Muzza" and size "grande" give "2x Muzza (grande)".
            val size = item.optString("size", "").takeIf { s -> s.isNotBlank() }?.let { " ($it)" } ?: ""
            linesList.add("${item.optInt("quantity")}x ${item.optString("name")}$size")
        }
        // Item lines are joined with " · "; with no items, the server's itemsSummary text is used,
        // or "" if that is missing.
        val itemsSummary = linesList.joinToString(" · ").ifBlank {
            cleanOptString(o, "itemsSummary") ?: ""
        }
        return OrderDto(
            id = o.getString("id"),
            code = o.getString("code"),
            status = o.getString("status"),
            deliveryType = o.optString("deliveryType", "delivery"),
            address = cleanOptString(o, "address"),
            addressDetail = cleanOptString(o, "addressDetail"),
            addressApproximate = o.optBoolean("addressApproximate", false),
            notes = cleanOptString(o, "notes"),
            total = o.optInt("total"),
            paymentMethod = o.optString("paymentMethod"),
            paymentStatus = cleanOptString(o, "paymentStatus"),
            courierId = if (o.isNull("courierId")) null else o.optString("courierId"),
            customerName = cleanOptString(o, "customerName"),
            customerPhone = cleanOptString(o, "customerPhone"),
            destLat = if (o.isNull("destLat")) null else o.optDouble("destLat"),
            destLng = if (o.isNull("destLng")) null else o.optDouble("destLng"),
            destAccuracyM = optionalDouble(o, "destAccuracyM"),
            destSource = cleanOptString(o, "destSource"),
            createdAt = o.optString("createdAt", ""),
            itemsSummary = itemsSummary,
        )
    }

    /** Lee un número opcional: null si falta, es null o no es numérico (NaN). */
    private fun optionalDouble(o: JSONObject, key: String): Double? {
        if (!o.has(key) || o.isNull(key)) return null
        val d = o.optDouble(key)
        return if (d.isNaN()) null else d
    }

    /** Devuelve el string recortado, o null si falta, queda vacío o es el literal "null". */
    private fun cleanOptString(o: JSONObject, key: String): String? {
        // isNull covers both a missing key and JSON null. After trimming, "" and the text "null"
        // also give null; for example, " null " gives null.
        if (o.isNull(key)) return null
        val s = o.optString(key, "").trim()
        if (s.isEmpty() || s == "null") return null
        return s
    }

    /**
     * Tries "error", then a "message" string, then the first entry of a "message" array. Any
     * failure, such as a non-JSON body, gives null, so the caller falls back to its own message
     * with the status code.
     */
    private fun parseError(text: String?): String? =
        try {
            val o = JSONObject(text)
            val raw =
                o.optString("error").takeIf { it.isNotBlank() }
                    ?: o.optString("message").takeIf { it.isNotBlank() }
                    ?: o.optJSONArray("message")?.optString(0)
            friendlyAuthMessage(raw)
        } catch (_: Exception) {
            null
        }

    /**
     * Replaces the known unauthorized messages with a session-expired message; blank input gives
     * null, and any other text passes through unchanged.
     */
    private fun friendlyAuthMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        if (raw.equals("Unauthorized", ignoreCase = true) ||
            raw.equals("unauthorized", ignoreCase = true) ||
            raw.equals("No autorizado", ignoreCase = true)
        ) {
            return "Sesión vencida, volvé a entrar"
        }
        return raw
    }
}
