/*
 * Holds the tutor screen's full state as one immutable value, so each update is made by copying it
 * with changed fields.
 */
package com.example.ui.viewmodel

/**
 * The defaults describe a fresh session: no messages or lesson, level 1, quizSubmitted true, a
 * daily limit of 30 with none used, and six fixed suggested prompts.
 */
data class AiTutorUiState(
    val messages: List<AiChatMessage> = emptyList(),
    val isLoading: Boolean = false,
    val isTyping: Boolean = false,
    val errorMessage: String? = null,
    val lessonTitle: String? = null,
    val lessonContext: String? = null,
    val quizSubmitted: Boolean = true,
    val conversationId: Long? = null,
    val studentName: String? = null,
    val domain: String? = null,
    val level: Int = 1,
    val usageRemaining: Int? = null,
    val dailyLimit: Int = 30,
    val usedToday: Int = 0,
    val suggestedPrompts: List<String> = listOf(
        "Explain this lesson",
        "Summarize lesson",
        "Explain code",
        "Generate practice questions",
        "Explain my mistakes",
        "What should I study next?"
    )
)
