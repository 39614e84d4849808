/*
 * Holds a parsed quiz and converts it into info and attempts DTOs, falling back to built defaults
 * when those DTOs are absent.
 */
package com.example.data.model

data class QuizData(
    val quizId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val level: String? = null,
    val timeLimitMinutes: Int? = null,
    val questions: List<QuizQuestion> = emptyList(),
    val rawJsonString: String? = null,
    val quizInfo: QuizInfoDto? = null,
    val attempts: QuizAttemptsDto? = null
) {
    fun toQuizInfoDto(): QuizInfoDto {
        // Without quizInfo, both question counts come from the list size, so 12 questions yields
        // 12 for each.
        return quizInfo ?: QuizInfoDto(
            id = quizId,
            title = title,
            level = level,
            totalQuestions = questions.size,
            configuredTotalQuestions = questions.size,
            timeLimitMinutes = timeLimitMinutes
        )
    }

    fun toQuizAttemptsDto(): QuizAttemptsDto {
        // Without attempts, reports zero attempts, no best score and not passed.
        return attempts ?: QuizAttemptsDto(
            attemptCount = 0,
            bestScore = null,
            hasPassed = false
        )
    }
}
