/*
 * Thrown when a quiz cannot be opened because it is locked.
 */
package com.example.data.repository

class QuizLockedException(message: String) : Exception(message)
