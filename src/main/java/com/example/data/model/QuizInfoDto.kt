/*
 * Quiz metadata record; id and level are typed Any, and QuizData fills them with strings.
 */
package com.example.data.model

data class QuizInfoDto(
    val id: Any? = null,
    val title: String? = null,
    val domain: String? = null,
    val level: Any? = null,
    val totalQuestions: Int? = null,
    val configuredTotalQuestions: Int? = null,
    val passMarks: Int? = null,
    val timeLimitMinutes: Int? = null
)
