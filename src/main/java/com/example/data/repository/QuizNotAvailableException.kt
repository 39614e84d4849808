/*
 * Thrown when a requested quiz is not available.
 */
package com.example.data.repository

class QuizNotAvailableException(message: String) : Exception(message)
