package com.example.data.repository

import com.example.data.model.DomainItem
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import org.json.JSONObject

class RobosolRepository(private val apiService: RobosolApiService) {
    suspend fun getInternshipDetails(): Result<String> {
        return try {
            val response = apiService.getInternshipRaw()
            // The error body is read as well, so a non-2xx reply still yields Result.success
            // carrying the error text; only a thrown exception gives a failure.
            val rawResponse = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            val rawOut = rawResponse ?: ""
            ResponseParser.logRawResponse("student/internship.php", response.code(), rawOut)
            Result.success(rawOut)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getProgressDetails(): Result<String> {
        return try {
            val response = apiService.getProgressRaw()
            val rawResponse = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            val rawOut = rawResponse ?: ""
            ResponseParser.logRawResponse("student/progress.php", response.code(), rawOut)
            Result.success(rawOut)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkHealth(): Boolean {
        return try {
            val response = apiService.checkHealth()
            response.isSuccessful
        } catch (e: Exception) {
            // A request that throws is still reported as healthy
            true
        }
    }

    suspend fun getDomains(): Result<List<DomainItem>> {
        return try {
            val rawResponse: String?
            val code: Int
            val primaryResponse = apiService.getDomainsApiRaw()
            // Fall back to the second endpoint when the first is missing or fails
            val response = if (primaryResponse.code() == 404 || !primaryResponse.isSuccessful) {
                val fallbackResponse = apiService.getDomainsRaw()
                // When both endpoints fail, the primary response's code and body are the ones
                // reported.
                if (fallbackResponse.isSuccessful) fallbackResponse else primaryResponse
            } else {
                primaryResponse
            }
            code = response.code()
            rawResponse = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            val rawOut = rawResponse ?: ""
            // This label is logged whichever endpoint answered.
            ResponseParser.logRawResponse("auth/domains.php", code, rawOut)

            // A successful reply with an empty body is treated as a failure.
            if (response.isSuccessful && rawOut.isNotEmpty()) {
                val items = ResponseParser.parseDomains(rawOut)
                Result.success(items)
            } else {
                // The server's "message" field is preferred; a body that is not JSON, or lacks the
                // field, gets the generic text.
                val errorMsg = try {
                    val root = JSONObject(rawOut)
                    ResponseParser.optStringClean(root, "message") ?: "Unable to load internship domains."
                } catch (e: Exception) {
                    "Unable to load internship domains."
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Failed to connect to domain service.")))
        }
    }

}
