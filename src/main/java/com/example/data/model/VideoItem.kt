/*
 * Holds one video's fields, all optional except id, with defaults; level and status stay untyped
 * and are read only through parseLevel and isActiveVideo.
 */
package com.example.data.model

import com.example.util.isActiveVideo
import com.example.util.parseLevel

data class VideoItem(
    val id: String,
    val domain: String? = null,
    val level: Any? = null,
    val title: String? = null,
    val youtubeUrl: String? = null,
    val duration: String? = null,
    val description: String? = null,
    val isUnlocked: Boolean = true,
    val isLocked: Boolean = false,
    val completed: Boolean = false,
    val completedAt: String? = null,
    val status: Any? = null,
    val createdAt: String? = null
) {
    /**
     * Returns null when parseLevel cannot produce a number.
     */
    fun getParsedLevel(): Int? = parseLevel(level)
    fun isActive(): Boolean = isActiveVideo(status)
}
