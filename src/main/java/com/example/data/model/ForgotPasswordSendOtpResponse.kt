package com.example.data.model

/**
 * Timing fields appear both here and under data; every field defaults, so a failure needs only
 * success and message.
 */
data class ForgotPasswordSendOtpResponse(
    val success: Boolean = false,
    val message: String? = null,
    val requestId: String? = null,
    val maskedEmail: String? = null,
    val maskedMobile: String? = null,
    val expiresIn: Int? = null,
    val resendAfter: Int? = null,
    val retryAfter: Int? = null,
    val data: OtpResponseData? = null
)
