/*
 * Wraps the order payload in a success flag that defaults to false.
 */
package com.example.data.model

data class CreateOrderResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: CreateOrderData? = null
)
