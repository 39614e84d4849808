/*
 * Drives a two-step OTP login: the trimmed identity is sent to the repository to request a code,
 * and the typed code is then verified against the login reference that the send returned. Send and
 * verify outcomes are published as separate UiState flows that move from Idle to Loading, then to
 * Success or Error. Every finished send, whether it succeeded or failed, starts a countdown held
 * in a shared seconds flow, and sendLoginOtp does nothing while that countdown is above zero. Once
 * a login reference is stored, later sends go through the resend call instead.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.LoginOtpSendResponse
import com.example.data.model.LoginResponseData
import com.example.data.remote.OtpApiException
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LoginOtpViewModel(private val repository: RobosolRepository) : ViewModel() {

    val identity = MutableStateFlow("")
    val otp = MutableStateFlow("")
    /**
     * Set only from a non-blank reference in a send response, and never cleared here. Its
     * blankness picks the first-send or resend branch.
     */
    val loginReference = MutableStateFlow("")
    val maskedContact = MutableStateFlow("")

    // Resend Timer support
    private val defaultResendSeconds = 60
    private val _resendSeconds = MutableStateFlow(0)
    val resendSeconds: StateFlow<Int> = _resendSeconds.asStateFlow()

    /**
     * Starts as false until it is collected. It stays active for five seconds after the last
     * collector leaves.
     */
    val canResendOtp: StateFlow<Boolean> = resendSeconds
        .map { it <= 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private var resendTimerJob: Job? = null
    /**
     * Wall-clock deadline; each tick recomputes the remaining time from it, so late ticks don't
     * make the countdown drift.
     */
    private var targetEndTimeMillis: Long = 0L

    fun startResendTimer(seconds: Int = defaultResendSeconds) {
        // Cancelling the previous loop leaves a single writer of _resendSeconds.
        resendTimerJob?.cancel()
        // A zero or negative value becomes 1, so the flow still shows 1 before dropping to 0.
        val startingSeconds = seconds.coerceAtLeast(1)
        targetEndTimeMillis = System.currentTimeMillis() + (startingSeconds * 1000L)

        resendTimerJob = viewModelScope.launch {
            while (true) {
                val remainingMillis = targetEndTimeMillis - System.currentTimeMillis()
                // Rounds up: 1500 ms left shows 2, and 1 ms left still shows 1.
                val remainingSecs = Math.ceil(remainingMillis / 1000.0).toInt()
                if (remainingSecs <= 0) {
                    _resendSeconds.value = 0
                    break
                }
                _resendSeconds.value = remainingSecs
                // Polling every half second keeps the shown value within about half a second of
                // the deadline.
                delay(500)
            }
        }
    }

    private val _sendOtpState = MutableStateFlow<UiState<LoginOtpSendResponse>>(UiState.Idle)
    val sendOtpState: StateFlow<UiState<LoginOtpSendResponse>> = _sendOtpState.asStateFlow()

    private val _verifyOtpState = MutableStateFlow<UiState<LoginResponseData>>(UiState.Idle)
    val verifyOtpState: StateFlow<UiState<LoginResponseData>> = _verifyOtpState.asStateFlow()

    fun sendLoginOtp() {
        val cleanIdentity = identity.value.trim()
        if (cleanIdentity.isBlank()) {
            _sendOtpState.value = UiState.Error("Please enter your Internship ID or Email.")
            return
        }

        // Skips the request while the countdown is still running or a send is already in progress.
        if (resendSeconds.value > 0 || sendOtpState.value is UiState.Loading) return

        viewModelScope.launch {
            _sendOtpState.value = UiState.Loading
            val result = if (loginReference.value.isNotBlank()) {
                repository.resendLoginOtp(loginReference.value, cleanIdentity)
            } else {
                repository.sendLoginOtp(cleanIdentity)
            }
            if (result.isSuccess) {
                val data = result.getOrThrow()
                data.loginReference?.takeIf { it.isNotBlank() }?.let {
                    loginReference.value = it
                }
                // Falls back to the trimmed identity when the response has no masked contact.
                maskedContact.value = data.maskedContact ?: cleanIdentity
                _sendOtpState.value = UiState.Success(data)
                
                // The top-level resendAfter wins, then the nested copy, then 60 seconds.
                val resendAfter = data.resendAfter ?: (data.data?.resendAfter ?: defaultResendSeconds)
                startResendTimer(resendAfter)
            } else {
                val error = result.exceptionOrNull()
                // The server's retryAfter is used only when the error is an OtpApiException;
                // otherwise the wait is 60 seconds.
                val retryAfter = (error as? OtpApiException)?.retryAfter ?: defaultResendSeconds
                _sendOtpState.value = UiState.Error(error?.message ?: "Failed to send OTP.")
                startResendTimer(retryAfter)
            }
        }
    }

    fun verifyLoginOtp(onSuccess: (LoginResponseData) -> Unit) {
        val cleanOtp = otp.value.trim()
        // Must be exactly six digits after trimming: " 12345 " trims to five characters and fails
        // without calling the repository.
        if (cleanOtp.length != 6 || !cleanOtp.all { it.isDigit() }) {
            _verifyOtpState.value = UiState.Error("Please enter a valid 6-digit numeric OTP.")
            return
        }

        viewModelScope.launch {
            _verifyOtpState.value = UiState.Loading
            val result = repository.verifyLoginOtp(loginReference.value, cleanOtp, identity.value.trim())
            if (result.isSuccess) {
                val data = result.getOrThrow()
                _verifyOtpState.value = UiState.Success(data)
                // The callback runs inside the coroutine after the state has already become
                // Success.
                onSuccess(data)
            } else {
                val raw = result.exceptionOrNull()?.message ?: "Login OTP verification failed."
                Log.e("Login", "Login OTP verification failed: $raw", result.exceptionOrNull())
                // The repository's message is shown as is: the password-login sanitizer would turn a
                // wrong code into the generic connection message.
                _verifyOtpState.value = UiState.Error(raw)
            }
        }
    }

    /**
     * These put a flow back to Idle; nothing else in this class does so.
     */
    fun resetSendOtpState() { _sendOtpState.value = UiState.Idle }
    fun resetVerifyOtpState() { _verifyOtpState.value = UiState.Idle }
}
