/*
 * Internship progress holder: domain, current level as an Int, and payment status, all nullable.
 */
package com.example.data.model

data class VideoInternshipDto(
    val domain: String? = null,
    val currentLevel: Int? = null,
    val paymentStatus: String? = null
)
