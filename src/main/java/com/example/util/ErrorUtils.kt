/*
 * Turns a login failure, given as a throwable, a raw message and/or an HTTP code, into one of a
 * few fixed user-facing messages, after logging the full details. The checks run in a fixed order:
 * validation text, authentication, server 5xx, no internet, timeout, then connection or parsing.
 * The first match wins, so a message containing both "401" and "timed out" is reported as an
 * authentication failure. Input that matches nothing falls back to the generic connection message.
 */
package com.example.util

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

object ErrorUtils {
    fun sanitizeLoginError(
        e: Throwable? = null,
        rawMessage: String? = null,
        httpCode: Int? = null
    ): String {
        // The explicit rawMessage wins over the throwable's message, then its localized message;
        // with all three null the text is empty, so only the HTTP code and exception type can
        // match below.
        val rawMsg = rawMessage ?: e?.message ?: e?.localizedMessage ?: ""
        val lower = rawMsg.lowercase()

        // Absent values print as "null" in this line, and the stack trace of e is attached when
        // present.
        Log.e("Login", "Login error details - HTTP $httpCode | Throwable: $e | Raw Message: $rawMsg", e)

        // Validation messages are returned unchanged
        if (rawMsg == "Please enter your email or Internship ID." ||
            rawMsg == "Please enter your password." ||
            lower.contains("enter your email") ||
            lower.contains("enter your password")) {
            return rawMsg
        }

        // 1. Authentication Errors
        val isAuthFailure = httpCode == 401 || httpCode == 403 ||
                lower.contains(Regex("\\b40[13]\\b")) ||
                lower.contains("invalid credential") || lower.contains("invalid_credentials") ||
                lower.contains("invalid email") || lower.contains("invalid password") ||
                lower.contains("incorrect password") || lower.contains("wrong password") ||
                lower.contains("user not found") || lower.contains("invalid login") ||
                lower.contains("unauthorized") || lower.contains("bad credentials") ||
                lower.contains("authentication failed") || lower.contains("check credentials") ||
                lower.contains("wrong credentials")

        if (isAuthFailure) {
            return "The email or password you entered is incorrect. Please try again."
        }

        // 2. Server 5xx Failures
        val is5xxFailure = (httpCode != null && httpCode >= 500) ||
                lower.contains(Regex("\\b50[0234]\\b")) || lower.contains("internal server error") ||
                lower.contains("server error")

        if (is5xxFailure) {
            return "Something went wrong on our server. Please try again later."
        }

        // 3. No Internet / Network Outage
        val isNoInternet = e is UnknownHostException || e is ConnectException ||
                e is NoRouteToHostException ||
                lower.contains("unknownhostexception") || lower.contains("connectexception") ||
                lower.contains("no internet") || lower.contains("offline") ||
                lower.contains("unable to resolve host") || lower.contains("no address associated with hostname")

        if (isNoInternet) {
            return "No internet connection. Please check your connection and try again."
        }

        // 4. Timeout
        val isTimeout = e is SocketTimeoutException || e is TimeoutException ||
                lower.contains("sockettimeoutexception") || lower.contains("timeoutexception") ||
                lower.contains("timed out") || lower.contains("timeout")

        if (isTimeout) {
            return "The server is taking longer than expected. Please try again in a moment."
        }

        // 5. Other connection/parsing errors
        val isConnectionOrParsingError = e is IOException ||
                lower.contains("ioexception") || lower.contains("retrofit") ||
                lower.contains("failed to connect") || lower.contains("connection refused") ||
                lower.contains("connection error") || lower.contains("json") ||
                lower.contains("syntaxerror") || lower.contains("parsing") ||
                lower.contains("http") || lower.contains("exception")

        // This branch and the fallback below return the same text.
        if (isConnectionOrParsingError) {
            return "Unable to connect to the server. Please try again later."
        }

        // Default fallback
        return "Unable to connect to the server. Please try again later."
    }
}
