package com.example.data.model

// ─── CERTIFICATES ────────────────────────────────────────────────────────────

data class CertificateAccessResponse(
    val success: Boolean = false,
    val eligible: Boolean = false,
    val certificateNo: String? = null,
    val certificateUrl: String? = null,
    val verificationUrl: String? = null,
    val expiresIn: Int? = null,
    val currentLevel: Int? = null,
    val requiredLevel: Int? = null,
    val message: String? = null
)
