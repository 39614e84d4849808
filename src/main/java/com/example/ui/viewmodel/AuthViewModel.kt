/*
 * Holds the login form input and runs sign-in and sign-out through the repository, exposing
 * progress as a UiState flow. login checks the trimmed fields first and reports an Error without
 * any repository call when either is blank. Otherwise it launches a coroutine that sets Loading
 * and maps the repository Result to Success or to a sanitized Error. logout and resetState both
 * put the state back to Idle, so the UI can drop a stale error or success. The session token and
 * remember-me flows are SessionManager's own flows, exposed as they are.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.SessionManager
import com.example.data.model.LoginResponseData
import com.example.data.repository.RobosolRepository
import com.example.util.ErrorUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repository: RobosolRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    // Session state
    val tokenFlow: Flow<String?> = sessionManager.tokenFlow
    val rememberMeFlow: Flow<Boolean> = sessionManager.rememberMeFlow

    // Form fields
    var loginInput = MutableStateFlow("") // email or internshipId
    var passwordInput = MutableStateFlow("")
    var rememberMe = MutableStateFlow(true)
    var showPassword = MutableStateFlow(false)

    // Login state
    private val _loginState = MutableStateFlow<UiState<LoginResponseData>>(UiState.Idle)
    val loginState: StateFlow<UiState<LoginResponseData>> = _loginState.asStateFlow()

    fun login() {
        val loginText = loginInput.value.trim()
        val passwordText = passwordInput.value.trim()

        // The checks run in order, so when both fields are blank only the email/ID message is
        // shown.
        if (loginText.isEmpty()) {
            val err = "Please enter your email or Internship ID."
            Log.e("Login", "Validation error: email/ID is empty")
            _loginState.value = UiState.Error(err)
            return
        }
        if (passwordText.isEmpty()) {
            val err = "Please enter your password."
            Log.e("Login", "Validation error: password is empty")
            _loginState.value = UiState.Error(err)
            return
        }

        viewModelScope.launch {
            _loginState.value = UiState.Loading
            // The remember-me value is read when the coroutine runs and is passed to the
            // repository with the trimmed credentials.
            val result = repository.login(loginText, passwordText, rememberMe.value)
            if (result.isSuccess) {
                _loginState.value = UiState.Success(result.getOrThrow())
            } else {
                val ex = result.exceptionOrNull()
                // If the failure has no message, the log and the sanitizer get the generic text
                // instead.
                val rawErr = ex?.message ?: "Login failed."
                Log.e("Login", "Login failed: $rawErr", ex)
                // The raw message goes only to the log, and the UI gets the sanitized one.
                val userMsg = ErrorUtils.sanitizeLoginError(ex, rawErr)
                _loginState.value = UiState.Error(userMsg)
            }
        }
    }

    fun logout(onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            repository.logout()
            _loginState.value = UiState.Idle
            // The callback runs only after the repository logout finishes and the state is Idle,
            // so a screen it opens does not see the old Success.
            onComplete()
        }
    }

    // Reset error or success states manually
    fun resetState() {
        _loginState.value = UiState.Idle
    }
}
