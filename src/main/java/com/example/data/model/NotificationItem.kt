/*
 * One notification: id, title and message are required, it is unread by default, and the other
 * fields are optional.
 */
package com.example.data.model

data class NotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val isRead: Boolean = false,
    val date: String? = null,
    val createdAt: String? = null,
    val sender: String? = null,
    val footer: String? = null
)
