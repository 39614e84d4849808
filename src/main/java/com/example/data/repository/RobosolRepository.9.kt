package com.example.data.repository

import com.example.data.model.RegisterResponse
import com.example.data.model.RegistrationPhotoData
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class RobosolRepository(
    private val apiService: RobosolApiService
) {

    // Submits a student registration, trying each endpoint variant in turn until one succeeds.
    suspend fun registerStudent(
        params: Map<String, String>,
        photoData: RegistrationPhotoData
    ): Result<RegisterResponse> {
        return try {
            // Attempt 1: Multipart key 'profile_photo'
            val parts = mutableListOf<MultipartBody.Part>()
            if (photoData.bytes.isNotEmpty()) {
                val requestFile = photoData.bytes.toRequestBody(photoData.mimeType.toMediaTypeOrNull())
                // The same request body backs both photo parts, so the image is uploaded twice
                // under two keys. When the bytes are empty, no file part is added and only the
                // text fields go out.
                parts.add(MultipartBody.Part.createFormData("profile_photo", photoData.fileName, requestFile))
                // Also add key 'photo'
                parts.add(MultipartBody.Part.createFormData("photo", photoData.fileName, requestFile))
            }

            for ((key, value) in params) {
                parts.add(MultipartBody.Part.createFormData(key, value.trim()))
            }

            // Try the fallback routes in turn until one succeeds; a fallback that fails without
            // a JSON answer keeps the previous response, one with a JSON answer replaces it
            var response = apiService.registerApiMultipart(parts)
            var rawBody = ""
            var rawCode = response.code()
            // The body can be read only once, so it is captured here and reused for logging, the
            // JSON check and parsing.
            rawBody = if (response.isSuccessful) response.body()?.string() ?: "" else response.errorBody()?.string() ?: ""
            ResponseParser.logRawResponse("api/auth/register.php (Multipart)", rawCode, rawBody)
            // A 2xx reply that is not JSON, such as an HTML page, still counts as a failure and
            // moves on to the fallbacks.
            var isSuccess = response.isSuccessful && ResponseParser.isJsonResponse(rawBody)
            
            if (!isSuccess) {
                val fb = apiService.registerMultipart(parts)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("auth/register.php (Multipart)", fbCode, fbBody)
                // A fallback is adopted if it is 2xx or returns JSON. Only a 2xx reply stops the
                // chain; a JSON error is kept while later routes are still tried.
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                // The form and JSON routes send only the params, with no photo and no trimming.
                val fb = apiService.registerApiForm(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("api/auth/register.php (FormUrlEncoded)", fbCode, fbBody)
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                val fb = apiService.registerForm(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("auth/register.php (FormUrlEncoded)", fbCode, fbBody)
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                val fb = apiService.registerApiJson(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("api/auth/register.php (JSON)", fbCode, fbBody)
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                val fb = apiService.registerJson(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("auth/register.php (JSON)", fbCode, fbBody)
                // This is the last route, so only the response and body are kept; the final
                // verdict below comes from them.
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawBody = fbBody
                }
            }

            val parsed = ResponseParser.parseRegisterResponse(rawBody)
            // Both the HTTP status and the parsed success flag must agree before this counts as a
            // success.
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                val errMessage = parsed.message?.takeIf { it.isNotBlank() } ?: "Registration failed. Please check your inputs and try again."
                Result.failure(Exception(errMessage))
            }
        } catch (e: Exception) {
            // An exception from any attempt ends the chain, and the remaining routes are not
            // tried.
            Result.failure(Exception(sanitizeUserError(e.message, "Failed to submit registration. Please try again.")))
        }
    }

}
