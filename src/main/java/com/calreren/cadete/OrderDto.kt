/*
 * Holds one order as an immutable value, with equals, hashCode, copy and toString generated over
 * every constructor property.
 */
package com.calreren.cadete

/**
 * Only addressApproximate, destAccuracyM and destSource have defaults, so callers may leave those
 * three out; destLat and destLng are separately nullable, so either one can be missing.
 */
data class OrderDto(
    val id: String,
    val code: String,
    val status: String,
    val deliveryType: String,
    val address: String?,
    val addressDetail: String?,
    val addressApproximate: Boolean = false,
    val notes: String?,
    val total: Int,
    val paymentMethod: String,
    val paymentStatus: String?,
    val courierId: String?,
    val customerName: String?,
    val customerPhone: String?,
    val destLat: Double?,
    val destLng: Double?,
    val destAccuracyM: Double? = null,
    val destSource: String? = null,
    val createdAt: String,
    val itemsSummary: String,
)
