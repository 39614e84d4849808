package com.example.data.model

/**
 * Every field defaults to null, so counters and texts the dashboard response omits stay null.
 */
data class DashboardData(
    val student: StudentProfile? = null,
    val pendingTasksCount: Int? = null,
    val completedQuizzesCount: Int? = null,
    val certificatesCount: Int? = null,
    val unreadNotificationsCount: Int? = null,
    val announcement: String? = null,
    val rank: String? = null,
    val quizProgressText: String? = null,
    val pendingTasksText: String? = null,
    val certificatesText: String? = null,
    val rankText: String? = null,
    val rawJsonString: String? = null
)
