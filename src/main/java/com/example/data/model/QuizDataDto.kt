/*
 * Groups quiz info, attempt summary and question list, each nullable.
 */
package com.example.data.model

data class QuizDataDto(
    val quiz: QuizInfoDto? = null,
    val attempts: QuizAttemptsDto? = null,
    val questions: List<QuestionDto>? = null
)
