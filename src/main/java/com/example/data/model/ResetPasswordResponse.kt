/*
 * Reply to a password reset: a success flag defaulting to false, and an optional message.
 */
package com.example.data.model

data class ResetPasswordResponse(
    val success: Boolean = false,
    val message: String? = null
)
