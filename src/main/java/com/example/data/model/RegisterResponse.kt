package com.example.data.model

/**
 * Reference and timing fields appear both here and under data; every field defaults, so a failure
 * needs only success and message.
 */
data class RegisterResponse(
    val success: Boolean = false,
    val registrationReference: String? = null,
    val email: String? = null,
    val expiresIn: Int? = null,
    val resendAfter: Int? = null,
    val retryAfter: Int? = null,
    val message: String? = null,
    val data: OtpResponseData? = null
)
