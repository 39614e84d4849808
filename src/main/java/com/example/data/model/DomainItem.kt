package com.example.data.model

/**
 * Only name is required; a domain given as a plain string has no id or price.
 */
data class DomainItem(
    val id: String? = null,
    val name: String,
    val price: String? = null
)
