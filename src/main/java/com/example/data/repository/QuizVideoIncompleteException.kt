/*
 * Thrown when a quiz needs its video watched first.
 */
package com.example.data.repository

class QuizVideoIncompleteException(message: String) : Exception(message)
