/*
 * Carries the single order identifier that is sent when a payment order is verified.
 */
package com.example.data.model

data class VerifyOrderRequest(
    val order_id: String
)
