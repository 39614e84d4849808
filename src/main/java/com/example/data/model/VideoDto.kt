/*
 * Every field defaults to null; id and level are typed Any?, so they accept a value of any type.
 */
package com.example.data.model

import com.example.util.parseLevel

/** Server video metadata. */
data class VideoDto(
    val id: Any? = null,
    val domain: String? = null,
    val level: Any? = null,
    val title: String? = null,
    val duration: String? = null,
    val description: String? = null,
    val youtubeUrl: String? = null,
    val isUnlocked: Boolean? = null,
    val isLocked: Boolean? = null,
    val completed: Boolean? = null,
    val completedAt: String? = null,
    val createdAt: String? = null
) {
    /**
     * A computed getter with no backing field, so parseLevel runs again on every read.
     */
    val parsedLevel: Int? get() = parseLevel(level)
}
