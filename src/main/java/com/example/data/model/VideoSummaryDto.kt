/*
 * Carries optional video counts and a progress percentage, each defaulting to null.
 */
package com.example.data.model

data class VideoSummaryDto(
    val totalVideos: Int? = null,
    val unlockedVideos: Int? = null,
    val completedVideos: Int? = null,
    val progressPercentage: Double? = null
)
