package com.example.data.repository

import android.util.Log
import com.example.data.model.CreateOrderData
import com.example.data.model.StudentProfile
import com.example.data.model.VerifyRegistrationOtpResponse
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Wraps each API call in a Result. Exceptions are caught and returned as failures, so callers
 * never see a thrown exception from these methods.
 */
class RobosolRepository(
    private val apiService: RobosolApiService
) {
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    suspend fun verifyRegistrationOtp(registrationReference: String, otp: String): Result<VerifyRegistrationOtpResponse> {
        return try {
            // Both values are trimmed so stray whitespace from input fields does not make an
            // otherwise valid code fail.
            val safeRef = registrationReference.trim()
            val safeOtp = otp.trim()
            val payload = mapOf(
                "registration_reference" to safeRef,
                "otp" to safeOtp
            )
            
            var httpResponse = apiService.verifyRegistrationOtpApiRaw(payload)
            if (httpResponse.code() == 404) {
                // Fall back to the legacy endpoint, but keep the first response if that one is missing too
                val fallbackResponse = apiService.verifyRegistrationOtpRaw(payload)
                // A 404 from the legacy endpoint means it is missing too, so the first 404 is kept
                // and its body is parsed.
                if (fallbackResponse.isSuccessful || fallbackResponse.code() != 404) {
                    httpResponse = fallbackResponse
                }
            }
            val statusCode = httpResponse.code()
            // The body can be read only once. A missing body becomes an empty string, which the
            // parser receives together with the status code.
            val rawBodyString: String = if (httpResponse.isSuccessful) {
                httpResponse.body()?.string()?.trim() ?: ""
            } else {
                httpResponse.errorBody()?.string()?.trim() ?: ""
            }

            Log.d("RobosolRepository", "verifyRegistrationOtp HTTP Status: $statusCode")
            ResponseParser.logRawResponse("auth/verify-registration-otp.php", statusCode, rawBodyString)

            val parsed = ResponseParser.parseVerifyRegistrationOtpResponse(rawBodyString, statusCode)

            // Both checks must pass. A 200 whose payload reports success = false is still a
            // failure.
            if (httpResponse.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                Result.failure(Exception(parsed.message?.takeIf { it.isNotBlank() } ?: "Invalid OTP. Please try again."))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "verifyRegistrationOtp failed: ${e.message}", e)
            val userError = sanitizeUserError(e.message, "OTP verification failed. Please try again.")
            Result.failure(Exception(userError))
        }
    }

    suspend fun createPaymentOrder(): Result<CreateOrderData> {
        return try {
            Log.d("RobosolRepository", "create-order request started")
            val httpResponse = apiService.createPaymentOrderRaw()
            val statusCode = httpResponse.code()
            Log.d("RobosolRepository", "create-order HTTP response code: $statusCode")

            val rawBodyString: String = if (httpResponse.isSuccessful) {
                httpResponse.body()?.string()?.trim() ?: ""
            } else {
                httpResponse.errorBody()?.string()?.trim() ?: ""
            }

            ResponseParser.logRawResponse("payment/create-order.php", statusCode, rawBodyString)

            val parsed = ResponseParser.parseCreateOrderResponse(rawBodyString, statusCode)
            if (parsed.data != null) {
                Log.d("RobosolRepository", "order ID received: ${parsed.data.orderId}, payment_session_id non-empty: ${!parsed.data.paymentSessionId.isNullOrBlank()}")
            }

            // Only exactly 200 counts as success here, so another 2xx code falls through to the
            // generic failure branch.
            if (statusCode == 200 && parsed.success && parsed.data != null) {
                // If unlocked, update student profile status
                if (parsed.data.dashboardUnlocked == true) {
                    // The profile is changed only if one is already held. A null accountStatus
                    // keeps the current status.
                    val cur = _studentProfile.value
                    if (cur != null) {
                        _studentProfile.value = cur.copy(
                            paymentStatus = "Paid",
                            status = parsed.data.accountStatus ?: cur.status
                        )
                    }
                }
                Result.success(parsed.data)
            } else if (statusCode == 401) {
                Result.failure(Exception("401: Authentication expired. Please log in again."))
            } else if (statusCode == 403) {
                // Unlike the final branch, a blank server message is passed through as is here.
                Result.failure(Exception(parsed.message ?: "Access forbidden for payment creation."))
            } else if (statusCode == 422) {
                Result.failure(Exception(parsed.message ?: "Invalid request for order creation."))
            } else {
                Result.failure(Exception(parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to create payment order (HTTP $statusCode)."))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "createPaymentOrder failed: ${e.message}", e)
            val userError = sanitizeUserError(e.message, "Failed to create payment order. Please check your connection.")
            Result.failure(Exception(userError))
        }
    }

    suspend fun getWebviewSession(): Result<String> {
        return try {
            Log.d("RobosolRepository", "webview-session request started")
            Log.d("RobosolRepository", "create-order request started before webview session")
            // The result is discarded. The session request runs whether or not the order
            // succeeded.
            createPaymentOrder()
            
            Log.d("RobosolRepository", "Requesting POST /api/payment/webview-session.php")
            var httpResponse = apiService.getWebviewSessionApiRaw()
            // Unlike the OTP path, the fallback response always replaces the first one, even if it
            // is also a 404.
            if (!httpResponse.isSuccessful && httpResponse.code() == 404) {
                Log.d("RobosolRepository", "Fallback to POST payment/webview-session.php")
                httpResponse = apiService.getWebviewSessionRaw()
            }
            
            val statusCode = httpResponse.code()
            Log.d("RobosolRepository", "HTTP response code: $statusCode")

            val rawBodyString: String = if (httpResponse.isSuccessful) {
                httpResponse.body()?.string()?.trim() ?: ""
            } else {
                httpResponse.errorBody()?.string()?.trim() ?: ""
            }
            
            ResponseParser.logRawResponse("payment/webview-session.php", statusCode, rawBodyString)
            
            val parsed = ResponseParser.parseWebviewSessionResponse(rawBodyString, statusCode)
            val paymentUrl = parsed.data?.paymentUrl
            
            // Leave the session token out of the log
            Log.d("RobosolRepository", "raw payment_url returned: ${paymentUrl?.substringBefore("?token=")}")

            if (parsed.success && !paymentUrl.isNullOrBlank()) {
                // Only the logged copy is masked. A 12-character token "abcdefghijkl" is logged as
                // "abcd...ijkl". Any text after a second "?token=" is dropped from the log.
                val maskedUrl = if (paymentUrl.contains("?token=")) {
                    val parts = paymentUrl.split("?token=")
                    val tokenPart = parts.getOrNull(1) ?: ""
                    val maskedToken = if (tokenPart.length > 8) {
                        "${tokenPart.take(4)}...${tokenPart.takeLast(4)}"
                    } else {
                        tokenPart
                    }
                    "${parts[0]}?token=$maskedToken"
                } else {
                    paymentUrl
                }
                Log.d("PaymentWebView", "Opening complete payment URL: $maskedUrl")
                // The caller receives the full, unmasked URL.
                Result.success(paymentUrl)
            } else {
                val errorMsg = parsed.message ?: "Payment URL was not returned."
                Log.e("RobosolRepository", "getWebviewSession failed: $errorMsg")
                Result.failure(IllegalStateException(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "getWebviewSession failed: ${e.message}", e)
            // Unlike the other methods, the exception is returned unchanged rather than run
            // through sanitizeUserError.
            Result.failure(e)
        }
    }

}
