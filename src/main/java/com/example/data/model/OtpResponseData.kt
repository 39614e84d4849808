/*
 * Nested OTP payload held in LoginOtpSendResponse.data and mapped from snake_case JSON, carrying
 * registration and login references, a request id and timing values.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class OtpResponseData(
    @Json(name = "registration_reference") val registrationReference: String? = null,
    @Json(name = "login_reference") val loginReference: String? = null,
    @Json(name = "request_id") val requestId: Long? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    @Json(name = "resend_after") val resendAfter: Int? = null,
    @Json(name = "retry_after") val retryAfter: Int? = null
)
