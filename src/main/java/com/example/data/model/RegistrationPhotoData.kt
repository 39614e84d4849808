package com.example.data.model

/**
 * A checked profile photo held in memory for the registration upload.
 */
data class RegistrationPhotoData(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray
)
