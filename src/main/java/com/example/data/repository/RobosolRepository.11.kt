package com.example.data.repository

import android.util.Log
import com.example.data.model.ForgotPasswordSendOtpResponse
import com.example.data.model.PaymentStatusData
import com.example.data.model.StudentProfile
import com.example.data.model.VerifyOrderData
import com.example.data.remote.OtpApiException
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import kotlinx.coroutines.flow.MutableStateFlow

class RobosolRepository(
    private val apiService: RobosolApiService
) {

    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    suspend fun verifyPaymentOrder(orderId: String): Result<VerifyOrderData> =
        try {
            val requestBody = mapOf("order_id" to orderId.trim())
            val response = apiService.verifyPaymentOrderRaw(requestBody)
            // Reads the error body on non-2xx responses, so the parser still sees the server's
            // message. A missing body becomes an empty string, never null.
            val bodyString = (if (response.isSuccessful) response.body() else response.errorBody())?.string()?.trim() ?: ""
            ResponseParser.logRawResponse("payment/verify-order.php", response.code(), bodyString)

            val parsed = ResponseParser.parseVerifyOrderResponse(bodyString, response.code())
            val data = parsed.data

            if (response.isSuccessful && data != null) {
                // The profile changes only when both flags are true. Missing status fields default
                // to "Paid" and "Approved". A null profile stays null.
                if (data.verified == true && data.dashboardUnlocked == true) {
                    _studentProfile.value = _studentProfile.value?.copy(
                        paymentStatus = data.paymentStatus ?: "Paid",
                        status = data.accountStatus ?: "Approved"
                    )
                }
                Result.success(data)
            } else if (response.code() == 401) {
                Result.failure(Exception("401: Session expired."))
            } else {
                // A missing or blank server message is replaced by the default text.
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Payment verification failed."
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // The full exception goes to the log. The caller gets only the text from
            // sanitizeUserError, with the given fallback.
            Log.e("RobosolRepository", "verifyPaymentOrder failed: ${e.message}", e)
            Result.failure(
                Exception(sanitizeUserError(e.message, "Payment verification could not be completed."))
            )
        }

    suspend fun getPaymentStatus(): Result<PaymentStatusData> =
        try {
            val response = apiService.getPaymentStatusRaw()
            val bodyString = (if (response.isSuccessful) response.body() else response.errorBody())?.string()?.trim() ?: ""
            ResponseParser.logRawResponse("payment/payment-status.php", response.code(), bodyString)

            val parsed = ResponseParser.parsePaymentStatusResponse(bodyString, response.code())
            val data = parsed.data

            if (response.isSuccessful && data != null) {
                // Without a loaded profile nothing is cached. Fields the response omits keep their
                // current values.
                val current = _studentProfile.value
                if (current != null) {
                    _studentProfile.value = current.copy(
                        paymentStatus = data.paymentStatus ?: current.paymentStatus,
                        status = data.accountStatus ?: current.status,
                        domain = data.domain ?: current.domain
                    )
                }
                Result.success(data)
            } else {
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to fetch payment status."
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "getPaymentStatus failed: ${e.message}", e)
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch payment status.")))
        }

    suspend fun forgotPasswordSendOtp(identity: String): Result<ForgotPasswordSendOtpResponse> =
        try {
            val trimmedIdentity = identity.trim()
            // Send the identity under several keys
            val body = mapOf(
                "identity" to trimmedIdentity,
                "email" to trimmedIdentity,
                "mobile" to trimmedIdentity,
                "email_or_mobile" to trimmedIdentity,
                "identifier" to trimmedIdentity,
                "username" to trimmedIdentity
            )
            
            Log.d("RobosolRepository", "Requesting POST /api/auth/forgot-password-send-otp.php")
            var response = apiService.forgotPasswordSendOtpApiRaw(body)
            
            // A 404 on the /api path retries the same body on the alternate endpoint.
            if (response.code() == 404) {
                Log.d("RobosolRepository", "Fallback to POST auth/forgot-password-send-otp.php")
                val fallback = apiService.forgotPasswordSendOtpRaw(body)
                // Keep the first response if the fallback is also a 404
                if (fallback.isSuccessful || fallback.code() != 404) {
                    response = fallback
                }
            }

            val bodyString = (if (response.isSuccessful) response.body() else response.errorBody())?.string()?.trim() ?: ""
            ResponseParser.logRawResponse("auth/forgot-password-send-otp.php", response.code(), bodyString)

            val parsed = ResponseParser.parseForgotPasswordSendOtpResponse(bodyString, response.code())

            // Both must hold, so a 2xx reply whose body reports success false is still a failure.
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to send OTP. Please check your details."
                // Top-level wait times take precedence over the ones nested in data.
                val retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter
                val resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter
                
                Result.failure(
                    OtpApiException(
                        errorMsg,
                        response.code(),
                        retryAfter,
                        resendAfter,
                        parsed.data
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "forgotPasswordSendOtp failed: ${e.message}", e)
            // An OtpApiException is passed on unchanged, keeping its status code and wait times.
            // Any other error is reduced to a sanitized message.
            if (e is OtpApiException) {
                Result.failure(e)
            } else {
                Result.failure(Exception(sanitizeUserError(e.message, "Failed to send OTP. Please try again.")))
            }
        }

}
