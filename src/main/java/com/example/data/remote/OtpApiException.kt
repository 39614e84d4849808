package com.example.data.remote

import com.example.data.model.OtpResponseData

/**
 * A failed OTP request that keeps the HTTP status and the server's wait times, so callers can
 * start the matching countdown.
 */
class OtpApiException(
    message: String,
    val statusCode: Int,
    val retryAfter: Int?,
    val resendAfter: Int?,
    val data: OtpResponseData?
) : Exception(message)
