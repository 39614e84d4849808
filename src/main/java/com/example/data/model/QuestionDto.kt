/*
 * Question record whose fields are all nullable, defaulting to null.
 */
package com.example.data.model

data class QuestionDto(
    val id: Any? = null,
    val number: Int? = null,
    val question: String? = null,
    val options: Map<String, String>? = null
)
