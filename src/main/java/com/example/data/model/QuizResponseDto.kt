/*
 * Wraps a quiz response; every field may be null, so success can be absent rather than false.
 */
package com.example.data.model

data class QuizResponseDto(
    val success: Boolean? = null,
    val message: String? = null,
    val data: QuizDataDto? = null
)
