/*
 * Holds a login result: token, student profile, and nullable dashboard and payment fields, with no
 * @Json key overrides.
 */
package com.example.data.model

data class LoginResponseData(
    val accessToken: String? = null,
    val student: StudentProfile? = null,
    val dashboardUnlocked: Boolean? = null,
    val paymentRequired: Boolean? = null,
    val nextScreen: String? = null,
    val canAttemptPayment: Boolean? = null,
    val paymentAction: String? = null,
    val paymentMessage: String? = null
)
