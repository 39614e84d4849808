package com.example.data.model

import com.squareup.moshi.Json

/**
 * Body of student/submit-quiz.php: answers maps each question id to the chosen option key.
 */
data class SubmitQuizRequest(
    @Json(name = "quiz_id") val quizId: Int,
    @Json(name = "answers") val answers: Map<String, String>
)
