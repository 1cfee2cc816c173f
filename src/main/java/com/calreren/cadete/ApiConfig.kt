package com.calreren.cadete

object ApiConfig {
    const val BASE_URL = "https://delivery.example"
    const val ORDERS_WEB_URL = "$BASE_URL/cadete"
    const val APK_VERSION_URL = "$BASE_URL/cadete-apk/version.json"
    const val APK_DOWNLOAD_URL = "$BASE_URL/cadete-apk/Express-Cadete.apk"
    const val PREFS = "express_cadete_prefs"
    const val KEY_TOKEN = "access_token"
    const val KEY_REFRESH = "refresh_token"
    const val KEY_EMAIL = "user_email"
    const val KEY_NAME = "user_name"
    const val KEY_ROLE = "user_role"
    const val KEY_LAST_UPDATE_DIALOG = "last_update_dialog_code"
}
