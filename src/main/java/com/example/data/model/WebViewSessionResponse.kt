package com.example.data.model

/**
 * data is null when the server sent no payment URL.
 */
data class WebViewSessionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: WebViewSessionData? = null
)
