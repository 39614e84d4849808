/*
 * Registration OTP verification reply with a success flag, plus nullable student id, account
 * status and payment status.
 */
package com.example.data.model

data class VerifyRegistrationOtpResponse(
    val success: Boolean = false,
    val studentId: String? = null,
    val accountStatus: String? = null,
    val paymentStatus: String? = null,
    val message: String? = null
)
