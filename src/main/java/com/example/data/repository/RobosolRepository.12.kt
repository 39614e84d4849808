package com.example.data.repository

import android.util.Log
import com.example.data.model.ForgotPasswordVerifyOtpResponse
import com.example.data.model.ResetPasswordResponse
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService

/**
 * Wraps the password-recovery calls so that every outcome, including exceptions, reaches callers
 * as a Result rather than being thrown.
 */
class RobosolRepository(
    private val apiService: RobosolApiService
) {
    private val TAG = "RobosolRepository"

    /**
     * Verify a forgot-password OTP by POST to [RobosolApiService.forgotPasswordVerifyOtpApiRaw],
     * falling back to [RobosolApiService.forgotPasswordVerifyOtpRaw] when the first endpoint returns 404.
     */
    suspend fun forgotPasswordVerifyOtp(
        requestId: String,
        otp: String,
        identity: String
    ): Result<ForgotPasswordVerifyOtpResponse> {
        // Any exception from building the request, the network or parsing ends in the catch below.
        return try {
            val cleanReqId = requestId.trim()
            val cleanOtp = otp.trim()
            val cleanIdentity = identity.trim()
            // The one identity value is sent under three keys, so either key name is satisfied by
            // the same body.
            val bodyMap = mapOf(
                "request_id" to cleanReqId,
                "otp" to cleanOtp,
                "identity" to cleanIdentity,
                "email" to cleanIdentity,
                "mobile" to cleanIdentity
            )

            Log.d(TAG, "Requesting POST /api/auth/forgot-password-verify-otp.php")
            var response = apiService.forgotPasswordVerifyOtpApiRaw(bodyMap)

            if (response.code() == 404) {
                Log.d(TAG, "Fallback to POST auth/forgot-password-verify-otp.php")
                val fallback = apiService.forgotPasswordVerifyOtpRaw(bodyMap)
                // The fallback replaces the first response unless it also returns 404. When both
                // return 404, the first response is parsed.
                if (fallback.isSuccessful || fallback.code() != 404) {
                    response = fallback
                }
            }

            val statusCode = response.code()
            // A non-2xx body comes from errorBody, so the server's own message can still be
            // parsed. A missing body becomes "".
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            val bodyString = rawBody.trim()
            ResponseParser.logRawResponse("auth/forgot-password-verify-otp.php", statusCode, bodyString)

            val verifyOtpResponse = ResponseParser.parseForgotPasswordVerifyOtpResponse(bodyString, statusCode)

            // Success needs both a 2xx code and the parsed success flag, so a 200 whose body
            // reports failure still gives a failure.
            if (response.isSuccessful && verifyOtpResponse.success) {
                Result.success(verifyOtpResponse)
            } else {
                // A null or blank server message is replaced by the fixed text.
                Result.failure(Exception(verifyOtpResponse.message?.takeIf { it.isNotBlank() } ?: "Invalid OTP. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "forgotPasswordVerifyOtp failed: ${e.message}", e)
            Result.failure(Exception(sanitizeUserError(e.message, "OTP verification failed. Please try again.")))
        }
    }

    /**
     * Reset password by POST to [RobosolApiService.resetPasswordApiRaw], falling back to
     * [RobosolApiService.resetPasswordRaw] when the first endpoint returns 404.
     * Body includes `request_id`, `otp`, dual password keys, and `identity` (also mapped to `email`/`mobile`).
     */
    suspend fun resetPassword(
        requestId: String,
        otp: String,
        password: String,
        confirmPassword: String,
        identity: String = ""
    ): Result<ResetPasswordResponse> {
        return try {
            val cleanReqId = requestId.trim()
            val cleanOtp = otp.trim()
            // Leading and trailing spaces are stripped from both passwords, so " abc " is sent as
            // "abc".
            val cleanPassword = password.trim()
            val cleanConfirm = confirmPassword.trim()
            val cleanIdentity = identity.trim()
            val bodyMap = mapOf(
                "request_id" to cleanReqId,
                "otp" to cleanOtp,
                "password" to cleanPassword,
                "new_password" to cleanPassword,
                "password_confirmation" to cleanConfirm,
                "confirm_password" to cleanConfirm,
                "identity" to cleanIdentity,
                "email" to cleanIdentity,
                "mobile" to cleanIdentity
            )

            Log.d(TAG, "Requesting POST /api/auth/reset-password.php")
            var response = apiService.resetPasswordApiRaw(bodyMap)

            if (response.code() == 404) {
                Log.d(TAG, "Fallback to POST auth/reset-password.php")
                val fallback = apiService.resetPasswordRaw(bodyMap)
                // Same rule as the OTP call: a second 404 keeps the first response.
                if (fallback.isSuccessful || fallback.code() != 404) {
                    response = fallback
                }
            }

            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            val bodyString = rawBody.trim()
            ResponseParser.logRawResponse("auth/reset-password.php", statusCode, bodyString)

            val resetResponse = ResponseParser.parseResetPasswordResponse(bodyString, statusCode)

            // Both the HTTP status and the parsed flag must agree before the reset counts as done.
            if (response.isSuccessful && resetResponse.success) {
                Result.success(resetResponse)
            } else {
                Result.failure(Exception(resetResponse.message?.takeIf { it.isNotBlank() } ?: "Failed to reset password. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "resetPassword failed: ${e.message}", e)
            Result.failure(Exception(sanitizeUserError(e.message, "Password reset failed. Please try again.")))
        }
    }

}
