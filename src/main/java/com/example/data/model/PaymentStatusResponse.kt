/*
 * Wraps a payment-status reply: success flag, optional message, optional payload.
 */
package com.example.data.model

data class PaymentStatusResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: PaymentStatusData? = null
)
