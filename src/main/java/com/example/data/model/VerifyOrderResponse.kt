/*
 * Order-verification reply: a success flag defaulting to false, plus an optional message and data.
 */
package com.example.data.model

data class VerifyOrderResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: VerifyOrderData? = null
)
