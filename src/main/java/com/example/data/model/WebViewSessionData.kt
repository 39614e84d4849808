/*
 * Payment page URL to open, with an optional lifetime sent by the server.
 */
package com.example.data.model

data class WebViewSessionData(
    val paymentUrl: String,
    val expiresIn: Int? = null
)
