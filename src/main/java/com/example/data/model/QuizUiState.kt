/*
 * Models each state a quiz screen can be in as one sealed interface, so a `when` over QuizUiState
 * must cover every case, from loading and lesson steps through answering, submitting and the pass
 * or fail outcome. Each state carries only the data that case needs.
 */
package com.example.data.model

sealed interface QuizUiState {
    data object Loading : QuizUiState
    data class CompletingVideo(
        val video: VideoItem
    ) : QuizUiState
    data class Error(val message: String) : QuizUiState

    /**
     * Only message must be supplied, since title has a default.
     */
    data class QuizUnavailable(
        val title: String = "Quiz Not Available",
        val message: String
    ) : QuizUiState

    data class LessonReady(
        val video: VideoItem,
        val errorMessage: String? = null
    ) : QuizUiState

    data class LessonUnavailable(
        val level: Int
    ) : QuizUiState

    data class LessonLocked(
        val level: Int
    ) : QuizUiState

    /**
     * Every field has a default, so QuizReady() is valid before any quiz data is set;
     * selectedAnswers maps string keys to string values.
     */
    data class QuizReady(
        val quiz: QuizInfoDto? = null,
        val attempts: QuizAttemptsDto? = null,
        val questions: List<QuizQuestion> = emptyList(),
        val selectedAnswers: Map<String, String> = emptyMap(),
        val video: VideoItem? = null,
        val submissionError: String? = null
    ) : QuizUiState

    data object Submitting : QuizUiState

    data class Submitted(
        val result: QuizResultData
    ) : QuizUiState

    /**
     * Score, pass marks and total questions are untyped and nullable; check the runtime type before
     * formatting or comparing.
     */
    data class Passed(
        val score: Any? = null,
        val passMarks: Any? = null,
        val backendMessage: String = "",
        val resultData: QuizResultData? = null,
        val totalQuestions: Any? = null
    ) : QuizUiState

    /**
     * Mirrors Passed field for field, so the same untyped type checks apply.
     */
    data class Failed(
        val score: Any? = null,
        val passMarks: Any? = null,
        val backendMessage: String = "",
        val resultData: QuizResultData? = null,
        val totalQuestions: Any? = null
    ) : QuizUiState
}
