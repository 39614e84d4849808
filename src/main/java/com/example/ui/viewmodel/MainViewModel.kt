/*
 * MainViewModel holds the app's sign-in and session state and exposes it to the UI as StateFlows.
 * On creation, init runs checkAuthStatus, which reads the stored token and calls the repository
 * for profile, dashboard and payment status in turn. It then sets authState to Authenticated or
 * Unauthenticated based on the error messages those calls return. login checks the form flows,
 * calls the repository, and on success updates both loginState and authState; logout resets both
 * after clearing the repository and local session. The resume check and the payment refresh reuse
 * the same repository calls, each behind a flag so that an overlapping launch returns early.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.SessionManager
import com.example.data.model.LoginResponseData
import com.example.data.model.StudentProfile
import com.example.data.repository.RobosolRepository
import com.example.ui.screens.payment.isPaymentUnlocked
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(
    private val repository: RobosolRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    /**
     * This is the same flow object as repository.studentProfileFlow, and refreshPaymentStatus
     * reads that flow after its refresh calls.
     */
    val studentProfile: StateFlow<StudentProfile?> = repository.studentProfileFlow

    /**
     * Starts as Loading until checkAuthStatus, launched from init, settles it.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState = _authState.asStateFlow()

    private val _loginState = MutableStateFlow<UiState<LoginResponseData>>(UiState.Idle)
    val loginState = _loginState.asStateFlow()

    // Pre-fill / default states for login form
    var loginInput = MutableStateFlow("")
    var passwordInput = MutableStateFlow("")
    var rememberMe = MutableStateFlow(true)
    var showPassword = MutableStateFlow(false)

    // Payment section states
    val isRefreshingPayment = MutableStateFlow(false)
    val paymentRefreshMessage = MutableStateFlow<String?>(null)

    // Debug log lines collected during the auth flow
    private val _debugLogs = MutableStateFlow<List<String>>(emptyList())
    val debugLogs = _debugLogs.asStateFlow()

    /**
     * Builds a new list on each append so the StateFlow sees a changed value; checkAuthStatus
     * empties it at each start, while login only appends.
     */
    private fun addDebugLog(logMsg: String) {
        Log.d("AuthFlow", logMsg)
        _debugLogs.value = _debugLogs.value + logMsg
    }

    fun resetLoginState() {
        _loginState.value = UiState.Idle
    }

    /**
     * Lets checkAccountStatusOnResume return early if a resume arrives while an earlier check is
     * still suspended; the finally block resets it even when a call throws.
     */
    private var isCheckingOnResume = false

    init {
        checkAuthStatus()
    }

    fun checkAccountStatusOnResume() {
        viewModelScope.launch {
            if (isCheckingOnResume) return@launch
            isCheckingOnResume = true
            try {
                val token = sessionManager.getToken()
                // The literal text "null" counts as a missing token, just as null or blank does.
                if (!token.isNullOrBlank() && token != "null") {
                    // Refresh profile, dashboard, and payment statuses silently in the background
                    repository.getProfile()
                    repository.getDashboard()
                    repository.getPaymentStatus()
                }
            } catch (e: Exception) {
                Log.e("AuthFlow", "Resume status check error: ${e.localizedMessage}")
            } finally {
                isCheckingOnResume = false
            }
        }
    }

    fun checkAuthStatus() {
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            _debugLogs.value = emptyList()

            val rawToken = sessionManager.getToken()
            val tokenExists = !rawToken.isNullOrBlank() && rawToken != "null"
            addDebugLog("token exists: $tokenExists")

            // With no token, the session is cleared and the state ends at Unauthenticated without
            // any repository call.
            if (!tokenExists) {
                sessionManager.clearSession()
                addDebugLog("final AuthState: Unauthenticated")
                _authState.value = AuthState.Unauthenticated
                return@launch
            }

            addDebugLog("validation started")
            try {
                // Fetch profile, dashboard, and payment status one after another, each with an 8-second timeout
                val profRes = withTimeoutOrNull(8000L) { repository.getProfile() }
                val dashRes = withTimeoutOrNull(8000L) { repository.getDashboard() }
                withTimeoutOrNull(8000L) { repository.getPaymentStatus() }

                val profErr = profRes?.exceptionOrNull()?.message ?: ""
                val dashErr = dashRes?.exceptionOrNull()?.message ?: ""

                // Expiry is detected only from message text: a profile error containing "401", or
                // a dashboard error containing "Session expired", clears the session; any other
                // failure keeps Authenticated.
                val isSessionExpired = profErr.contains("401") ||
                        profErr.contains("Session expired") ||
                        dashErr.contains("401") ||
                        dashErr.contains("Session expired")

                if (isSessionExpired) {
                    addDebugLog("HTTP 401 Session expired. Clearing session.")
                    sessionManager.clearSession()
                    addDebugLog("final AuthState: Unauthenticated")
                    _authState.value = AuthState.Unauthenticated
                } else {
                    addDebugLog("final AuthState: Authenticated")
                    _authState.value = AuthState.Authenticated
                }
            } catch (e: Exception) {
                addDebugLog("validation HTTP status: Exception (${e.localizedMessage})")
                // A stored token stays authenticated when validation throws
                _authState.value = AuthState.Authenticated
            }
        }
    }

    fun login() {
        // Both inputs are trimmed, so a password of only spaces fails the empty check, and the
        // trimmed password is what gets sent.
        val email = loginInput.value.trim()
        val password = passwordInput.value.trim()

        if (email.isEmpty()) {
            val errMsg = "Please enter your email or Internship ID."
            Log.e("Login", "Validation error: email/ID is empty")
            _loginState.value = UiState.Error(errMsg)
            return
        }

        if (password.isEmpty()) {
            val errMsg = "Please enter your password."
            Log.e("Login", "Validation error: password is empty")
            _loginState.value = UiState.Error(errMsg)
            return
        }

        // Validation errors are set synchronously before any coroutine starts; Loading appears
        // only once both fields are non-empty.
        viewModelScope.launch {
            _loginState.value = UiState.Loading
            addDebugLog("login attempt: $email")
            val result = repository.login(email, password, rememberMe.value)
            result.onSuccess { data ->
                addDebugLog("login succeeded")
                _loginState.value = UiState.Success(data)
                // Setting authState here moves the UI past login without running checkAuthStatus
                // again.
                _authState.value = AuthState.Authenticated
            }.onFailure { error ->
                val rawMsg = error.message ?: "Login failed."
                Log.e("Login", "Login failed: $rawMsg", error)
                addDebugLog("login response: $rawMsg")
                
                // repository.login already returns the user-facing text; sanitizing it again
                // would turn it into the generic connection message.
                _loginState.value = UiState.Error(rawMsg)
            }
        }
    }

    fun refreshPaymentStatus() {
        viewModelScope.launch {
            // Prevents a second tap from starting a parallel refresh while the first is suspended
            // in the repository calls.
            if (isRefreshingPayment.value) return@launch
            isRefreshingPayment.value = true
            paymentRefreshMessage.value = null

            // Refresh both dashboard and profile to capture any changes
            repository.getDashboard()
            repository.getProfile()

            isRefreshingPayment.value = false

            // Verify if still locked after refresh
            val status = repository.studentProfileFlow.value?.paymentStatus
            if (!isPaymentUnlocked(status)) {
                paymentRefreshMessage.value = "Payment has not been verified yet. Please refresh after completing payment."
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The repository is logged out first, then the stored session is cleared, and finally
            // both states are reset so the login form starts at Idle.
            repository.logout()
            sessionManager.clearSession()
            _loginState.value = UiState.Idle
            _authState.value = AuthState.Unauthenticated
        }
    }
}
