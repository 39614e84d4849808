/*
 * Summarizes attempts on a quiz: count, best score and pass flag.
 */
package com.example.data.model

data class QuizAttemptsDto(
    val attemptCount: Int? = null,
    val bestScore: Any? = null,
    val hasPassed: Boolean? = null
)
