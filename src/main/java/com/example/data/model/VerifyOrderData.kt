/*
 * Holds the result of verifying a payment order. Every field is nullable and defaults to null, so
 * any value may be absent.
 */
package com.example.data.model

data class VerifyOrderData(
    val verified: Boolean? = null,
    val paymentStatus: String? = null,
    val accountStatus: String? = null,
    val dashboardUnlocked: Boolean? = null,
    val orderId: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val cashfreeOrderStatus: String? = null,
    val nextScreen: String? = null,
    val canAttemptPayment: Boolean? = null,
    val paymentAction: String? = null,
    val paymentMessage: String? = null
)
