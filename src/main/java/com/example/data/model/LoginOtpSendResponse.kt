/*
 * Models the reply to a login OTP send, with each property bound by Moshi to a snake_case JSON
 * key.
 */
package com.example.data.model

import com.squareup.moshi.Json

/**
 * Every field has a default, so a bare instance reads as unsuccessful and empty.
 */
data class LoginOtpSendResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "message") val message: String? = null,
    @Json(name = "login_reference") val loginReference: String? = null,
    @Json(name = "masked_contact") val maskedContact: String? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    @Json(name = "resend_after") val resendAfter: Int? = null,
    @Json(name = "retry_after") val retryAfter: Int? = null,
    @Json(name = "data") val data: OtpResponseData? = null
)
