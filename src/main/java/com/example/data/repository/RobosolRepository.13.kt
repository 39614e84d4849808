package com.example.data.repository

import android.util.Log
import com.example.data.model.LoginOtpSendResponse
import com.example.data.model.RegisterResponse
import com.example.data.remote.OtpApiException
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService

// OTP resend and login OTP send requests: each tries the primary endpoint, falls back
// to a legacy one on a 404, parses the reply and maps failures to errors.
class RobosolRepository(private val apiService: RobosolApiService) {

    suspend fun resendRegistrationOtp(registrationReference: String, email: String = ""): Result<RegisterResponse> {
        return try {
            val cleanRef = registrationReference.trim()
            val cleanEmail = email.trim()

            // The same trimmed reference is sent under three keys.
            val payload = mapOf(
                "registration_reference" to cleanRef,
                "reference" to cleanRef,
                "reg_ref" to cleanRef,
                "email" to cleanEmail
            )

            Log.d("RobosolRepository", "Requesting POST /api/auth/resend-registration-otp.php")
            var response = apiService.resendRegistrationOtpApiRaw(payload)
            if (response.code() == 404) {
                val legacyResponse = apiService.resendRegistrationOtpRaw(payload)
                // The legacy reply replaces the original unless it also 404s, so a legacy 500 or
                // 400 becomes the reported result.
                if (!legacyResponse.isSuccessful && legacyResponse.code() == 404) {
                    // Keep the original response if the legacy fallback also misses.
                } else {
                    response = legacyResponse
                }
            }
            val statusCode = response.code()
            // On failure the text comes from the error body, so the server's own message and retry
            // fields can still be parsed; a missing body becomes an empty string.
            val rawBody = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }.trim()

            ResponseParser.logRawResponse("auth/resend-registration-otp.php", statusCode, rawBody)
            val parsed = ResponseParser.parseRegisterResponse(rawBody)
            // Both checks must pass, so an HTTP 200 whose parsed body reports no success still
            // returns a failure.
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                val message = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to resend registration OTP."
                // Top-level retryAfter and resendAfter take precedence over the copies inside
                // data.
                Result.failure(
                    OtpApiException(
                        message = message,
                        statusCode = statusCode,
                        retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter,
                        resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter,
                        data = parsed.data
                    )
                )
            }
        } catch (e: Exception) {
            // An OtpApiException passes through unchanged so its status code and retry fields
            // reach the caller; any other exception keeps only a message from sanitizeUserError.
            if (e is OtpApiException) {
                Result.failure(e)
            } else {
                Result.failure(Exception(sanitizeUserError(e.message, "Failed to resend OTP. Please try again.")))
            }
        }
    }

    suspend fun sendLoginOtp(identity: String): Result<LoginOtpSendResponse> {
        return try {
            val cleanIdentity = identity.trim()
            // The one trimmed identity fills all four keys, whether it is an email or a mobile
            // number.
            val payload = mapOf(
                "identity" to cleanIdentity,
                "login" to cleanIdentity,
                "email" to cleanIdentity,
                "mobile" to cleanIdentity
            )

            var response = apiService.sendLoginOtpApiRaw(payload)
            if (response.code() == 404) {
                val legacyResponse = apiService.sendLoginOtpRaw(payload)
                if (!legacyResponse.isSuccessful && legacyResponse.code() == 404) {
                    // Keep the original response if the legacy fallback also misses.
                } else {
                    response = legacyResponse
                }
            }
            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }.trim()

            // Unlike the registration parser, this one also receives the HTTP status code.
            val parsed = ResponseParser.parseLoginOtpSendResponse(rawBody, statusCode)
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to send Login OTP."
                Result.failure(
                    OtpApiException(
                        message = errorMsg,
                        statusCode = statusCode,
                        retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter,
                        resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter,
                        data = parsed.data
                    )
                )
            }
        } catch (e: Exception) {
            if (e is OtpApiException) {
                Result.failure(e)
            } else {
                Result.failure(Exception(sanitizeUserError(e.message, "Failed to send Login OTP.")))
            }
        }
    }

}
