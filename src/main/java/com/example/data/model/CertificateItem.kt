/*
 * Holds one certificate's display fields and links; every property is nullable, so partial records
 * still construct.
 */
package com.example.data.model

data class CertificateItem(
    val id: String? = null,
    val title: String? = "Internship Certificate",
    val certificateNumber: String? = null,
    val issueDate: String? = null,
    val eligibility: String? = null,
    val status: String? = null,
    val downloadUrl: String? = null,
    val verifyUrl: String? = null
)
