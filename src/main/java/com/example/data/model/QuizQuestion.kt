/*
 * Holds one quiz question; options default to an empty map, and marks, level and status stay as
 * unparsed strings.
 */
package com.example.data.model

data class QuizQuestion(
    val id: String,
    val question: String,
    val options: Map<String, String> = emptyMap(),
    val selectedAnswer: String? = null,
    val correctAnswer: String? = null,
    val marks: String? = null,
    val level: String? = null,
    val status: String? = null
)
