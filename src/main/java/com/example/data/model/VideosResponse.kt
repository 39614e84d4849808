/*
 * Bundles level, payment and progress values with VideoItem entries; only videos is non-null,
 * defaulting to an empty list, so callers can iterate without null checks.
 */
package com.example.data.model

data class VideosResponse(
    val currentLevel: Int? = null,
    val domain: String? = null,
    val paymentStatus: String? = null,
    val totalVideos: Int? = null,
    val unlockedVideos: Int? = null,
    val completedVideos: Int? = null,
    val progressPercentage: Double? = null,
    val explicitAvailable: Boolean? = null,
    val explicitVideo: VideoItem? = null,
    val videos: List<VideoItem> = emptyList()
)
