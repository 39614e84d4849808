package com.example.data.repository

import com.example.data.local.SessionManager
import com.example.data.model.LoginOtpSendResponse
import com.example.data.model.LoginResponseData
import com.example.data.remote.OtpApiException
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService

// Login OTP handling: resends and verifies login OTPs. Each call goes to the API,
// falls back to a second endpoint on a 404, parses the response, and saves the
// session on success.
class RobosolRepository(
    private val apiService: RobosolApiService,
    private val sessionManager: SessionManager
) {
    suspend fun resendLoginOtp(
        loginReference: String,
        identity: String
    ): Result<LoginOtpSendResponse> {
        try {
            val payload = mapOf(
                "login_reference" to loginReference.trim(),
                "reference" to loginReference.trim(),
                "identity" to identity.trim(),
                "email" to identity.trim(),
                "mobile" to identity.trim()
            )

            var response = apiService.resendLoginOtpApiRaw(payload)

            if (response.code() == 404) {
                val fallbackResponse = apiService.resendLoginOtpRaw(payload)
                // The fallback replaces the first response unless it is also a 404. If both return
                // 404, the first response is kept and reported.
                if (fallbackResponse.isSuccessful || fallbackResponse.code() != 404) {
                    response = fallbackResponse
                }
            }

            val statusCode = response.code()
            // The body is read from errorBody on failure so the server's message and retry fields
            // can still be parsed.
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }
            val cleanBody = rawBody.orEmpty().trim()

            val parsed = ResponseParser.parseLoginOtpSendResponse(cleanBody, statusCode)

            // Both the HTTP status and the parsed success flag must agree before success is
            // returned.
            if (response.isSuccessful && parsed.success) {
                return Result.success(parsed)
            }

            val errorMsg = parsed.message.takeUnless { it.isNullOrBlank() }
                ?: "Failed to resend Login OTP."

            return Result.failure(
                OtpApiException(
                    message = errorMsg,
                    statusCode = statusCode,
                    retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter,
                    resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter,
                    data = parsed.data
                )
            )
        } catch (e: Exception) {
            val safeMsg = sanitizeUserError(e.message, "Failed to resend Login OTP.")
            // OtpApiException passes through unchanged. Other exceptions become a plain Exception
            // carrying the sanitized message, without the original as cause.
            return if (e is OtpApiException) Result.failure(e) else Result.failure(Exception(safeMsg))
        }
    }

    suspend fun verifyLoginOtp(
        loginReference: String,
        otp: String,
        identity: String = ""
    ): Result<LoginResponseData> {
        try {
            val payload = mapOf(
                "login_reference" to loginReference.trim(),
                "otp" to otp.trim(),
                "identity" to identity.trim()
            )

            var response = apiService.verifyLoginOtpApiRaw(payload)

            if (response.code() == 404) {
                val fallbackResponse = apiService.verifyLoginOtpRaw(payload)
                // As in resend, a second 404 leaves the first response in place.
                if (fallbackResponse.isSuccessful || fallbackResponse.code() != 404) {
                    response = fallbackResponse
                }
            }

            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }

            val cleanBody = rawBody.orEmpty().trim()

            val parsed = ResponseParser.parseLoginResponse(cleanBody, statusCode)

            if (response.isSuccessful && parsed.success) {
                val data = parsed.data
                val accessToken = data?.accessToken
                // The session is only stored when the server returned a token
                if (data != null && !accessToken.isNullOrEmpty()) {
                    // Missing student fields are saved as empty strings.
                    val email = data.student?.email ?: ""
                    val internshipId = data.student?.internshipId ?: ""
                    val fullName = data.student?.fullName ?: ""
                    sessionManager.saveSession(accessToken, email, internshipId, fullName, true)
                }
                // Success without data still yields an empty LoginResponseData, but no session is
                // stored.
                return Result.success(data ?: LoginResponseData())
            }

            val errorMsg = parsed.message.takeUnless { it.isNullOrBlank() }
                ?: "Login OTP verification failed."
            return Result.failure(Exception(errorMsg))
        } catch (e: Exception) {
            val safeMsg = sanitizeUserError(e.message, "Failed to verify Login OTP.")
            // Unlike resend, every exception here is rewrapped, including OtpApiException, so its
            // status code and retry fields are lost.
            return Result.failure(Exception(safeMsg))
        }
    }
}
