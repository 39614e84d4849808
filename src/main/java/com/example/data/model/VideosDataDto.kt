/*
 * Groups optional internship, summary and VideoDto list parts, each null when absent.
 */
package com.example.data.model

data class VideosDataDto(
    val internship: VideoInternshipDto? = null,
    val summary: VideoSummaryDto? = null,
    val videos: List<VideoDto>? = null
)
