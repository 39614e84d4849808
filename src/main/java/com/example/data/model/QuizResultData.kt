/*
 * Holds one quiz outcome; every property is nullable and defaults to null, so an instance can
 * carry any subset.
 */
package com.example.data.model

/**
 * Marks, totals and percentage are strings while score and question counts are ints, and
 * currentLevel is Any?, so callers must check which fields are set and cast currentLevel
 * themselves.
 */
data class QuizResultData(
    val marks: String? = null,
    val totalMarks: String? = null,
    val status: String? = null,
    val pass: Boolean? = null,
    val passed: Boolean? = null,
    val levelAdvanced: Boolean? = null,
    val currentLevel: Any? = null,
    val unlockedLevel: String? = null,
    val percentage: String? = null,
    val remarks: String? = null,
    val score: Int? = null,
    val totalQuestions: Int? = null,
    val passMarks: Int? = null,
    val correct: Int? = null,
    val incorrect: Int? = null,
    val unanswered: Int? = null,
    val answered: Int? = null,
    val nextLevelUnlocked: Boolean? = null,
    val internshipCompleted: Boolean? = null
)
