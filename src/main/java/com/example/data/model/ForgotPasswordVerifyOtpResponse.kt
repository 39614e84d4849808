/*
 * Reply to a forgot-password OTP check; every field has a default.
 */
package com.example.data.model

data class ForgotPasswordVerifyOtpResponse(
    val success: Boolean = false,
    val message: String? = null,
    val requestId: String? = null,
    val isVerified: Boolean = false
)
