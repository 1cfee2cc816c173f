/*
 * Central constants: site URLs all built from one base address, plus the shared-preferences file
 * name and its key names.
 */
package com.calreren.cadete

object ApiConfig {
    // The setting cadete.siteBase points the app at another site, such as stubs/backend.py.
    val BASE_URL: String = System.getProperty("cadete.siteBase", "https://delivery.example")
    /**
     * Built once when the object first loads, so changing the property afterwards has no effect.
     */
    val ORDERS_WEB_URL = "$BASE_URL/cadete"
    val APK_VERSION_URL = "$BASE_URL/cadete-apk/version.json"
    val APK_DOWNLOAD_URL = "$BASE_URL/cadete-apk/Express-Cadete.apk"
    const val PREFS = "express_cadete_prefs"
    const val KEY_TOKEN = "access_token"
    const val KEY_REFRESH = "refresh_token"
    const val KEY_EMAIL = "user_email"
    const val KEY_NAME = "user_name"
    const val KEY_ROLE = "user_role"
    const val KEY_LAST_UPDATE_DIALOG = "last_update_dialog_code"
}
