/*
 * Thrown for quiz requests that fail on authentication.
 */
package com.example.data.repository

class QuizAuthException(message: String) : Exception(message)
