/*
 * Carries the order-creation payload, mapping snake_case JSON keys onto camelCase Kotlin
 * properties through Moshi's @Json names; CreateOrderResponse nests it as its data field.
 */
package com.example.data.model

import com.squareup.moshi.Json

/**
 * Every property is nullable with a default, so a no-argument instance has environment
 * "production", currency "INR" and every other field null; savings is stored as given and is not
 * derived here from originalPrice and offerPrice.
 */
data class CreateOrderData(
    @Json(name = "payment_required") val paymentRequired: Boolean? = null,
    @Json(name = "dashboard_unlocked") val dashboardUnlocked: Boolean? = null,
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "payment_session_id") val paymentSessionId: String? = null,
    @Json(name = "environment") val environment: String? = "production",
    @Json(name = "currency") val currency: String? = "INR",
    @Json(name = "amount") val amount: Double? = null,
    @Json(name = "domain") val domain: String? = null,
    @Json(name = "original_price") val originalPrice: Double? = null,
    @Json(name = "offer_price") val offerPrice: Double? = null,
    @Json(name = "savings") val savings: Double? = null,
    @Json(name = "account_status") val accountStatus: String? = null,
    @Json(name = "payment_status") val paymentStatus: String? = null,
    @Json(name = "next_screen") val nextScreen: String? = null,
    @Json(name = "can_attempt_payment") val canAttemptPayment: Boolean? = null,
    @Json(name = "payment_action") val paymentAction: String? = null,
    @Json(name = "payment_message") val paymentMessage: String? = null
)
