/*
 * Thrown when a quiz has no questions to show.
 */
package com.example.data.repository

class QuizNoQuestionsException(message: String) : Exception(message)
