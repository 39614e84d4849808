/*
 * Runs a three-step password recovery: send a one-time code to an email or mobile number, verify
 * the code, then submit a new password. The UI writes the form fields straight into the public
 * MutableStateFlows. Each network step checks its input, launches in viewModelScope, calls the
 * repository and publishes Loading, then Success or Error, in its own UiState flow. Verify and
 * reset both send the requestId stored by sendOtp along with the trimmed identity; until a send
 * succeeds with an id, that requestId is empty. A clock-based resend countdown blocks repeated
 * sends and restarts after every send attempt that reaches the repository.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ForgotPasswordSendOtpResponse
import com.example.data.model.ForgotPasswordVerifyOtpResponse
import com.example.data.model.ResetPasswordResponse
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
import kotlin.math.ceil

class ForgotPasswordViewModel(
    private val repository: RobosolRepository
) : ViewModel() {

    // ---------- Form State ----------
    val identity = MutableStateFlow("")
    val otp = MutableStateFlow("")
    val newPassword = MutableStateFlow("")
    val confirmPassword = MutableStateFlow("")

    // ---------- OTP / Session State ----------
    val requestId = MutableStateFlow("")
    /**
     * Filled from the masked email, else the masked mobile, else the identity exactly as typed, so
     * it is never left stale after a successful send.
     */
    val maskedContact = MutableStateFlow("")
    /**
     * Overwritten on each successful send, with 300 when the response gives no expiry; resetAll
     * does not clear it.
     */
    val expiresInSeconds = MutableStateFlow(300)

    // Default resend timer: 60 seconds, used when the backend gives no value.
    private val defaultResendSeconds = 60

    // ---------- Resend Timer State ----------
    private val _resendSeconds = MutableStateFlow(0)
    /**
     * Zero means no countdown is running; any positive value makes sendOtp return without doing
     * anything.
     */
    val resendSeconds: StateFlow<Int> = _resendSeconds.asStateFlow()

    /**
     * Holds false until the first collector arrives, so the send guard below reads resendSeconds.
     */
    val canResendOtp: StateFlow<Boolean> = resendSeconds
        .map { it <= 0 }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = false
        )

    // ---------- UI State ----------
    private val _sendOtpState = MutableStateFlow<UiState<ForgotPasswordSendOtpResponse>>(UiState.Idle)
    /**
     * The three step flows are independent, so one step's error never clears another step's
     * success; the reset functions below return each flow to Idle.
     */
    val sendOtpState: StateFlow<UiState<ForgotPasswordSendOtpResponse>> = _sendOtpState.asStateFlow()

    private val _verifyOtpState = MutableStateFlow<UiState<ForgotPasswordVerifyOtpResponse>>(UiState.Idle)
    val verifyOtpState: StateFlow<UiState<ForgotPasswordVerifyOtpResponse>> = _verifyOtpState.asStateFlow()

    private val _resetPasswordState = MutableStateFlow<UiState<ResetPasswordResponse>>(UiState.Idle)
    val resetPasswordState: StateFlow<UiState<ResetPasswordResponse>> = _resetPasswordState.asStateFlow()

    // The timer runs in viewModelScope; the target end time is kept in ViewModel memory
    // so the countdown is computed from the clock rather than from the number of ticks.
    private var resendTimerJob: Job? = null
    /**
     * Wall-clock end time in epoch milliseconds, replaced on every timer start.
     */
    private var targetEndTimeMillis: Long = 0L

    /**
     * Cancelling the previous job first keeps a single loop writing _resendSeconds; delay is
     * cancellable, so the old loop stops at its next suspension.
     */
    fun startResendTimer(seconds: Int = defaultResendSeconds) {
        resendTimerJob?.cancel()

        // Zero or negative input still gives a one-second countdown, e.g. seconds = 0 becomes 1
        // and the end time is now + 1000.
        val safeSeconds = seconds.coerceAtLeast(1)
        targetEndTimeMillis = System.currentTimeMillis() + (safeSeconds * 1000L)

        resendTimerJob = viewModelScope.launch {
            while (true) {
                val remainingMillis = targetEndTimeMillis - System.currentTimeMillis()
                // Rounding up keeps the display above zero until time has really run out, e.g.
                // 59,400 ms left shows 60 and 1 ms left shows 1.
                val remainingSeconds = ceil(remainingMillis / 1000.0).toInt()

                if (remainingSeconds <= 0) {
                    _resendSeconds.value = 0
                    break
                }

                // Update value every 500ms only for smooth UI refresh.
                // The actual reset time is controlled by System.currentTimeMillis(), not by delay().
                _resendSeconds.value = remainingSeconds
                delay(500)
            }
        }
    }

    fun sendOtp() {
        val cleanIdentity = identity.value.trim()

        // Whitespace-only input such as "   " trims to blank, sets an Error and starts no timer.
        if (cleanIdentity.isBlank()) {
            _sendOtpState.value = UiState.Error("Please enter your email or mobile number.")
            return
        }

        // Skip while the timer is running or a request is already in flight. The seconds are read
        // directly, since canResendOtp holds false while nothing collects it.
        if (resendSeconds.value > 0 || sendOtpState.value is UiState.Loading) {
            // Returns silently, so the UI gets no new state for a blocked tap.
            return
        }

        viewModelScope.launch {
            _sendOtpState.value = UiState.Loading

            repository.forgotPasswordSendOtp(cleanIdentity).fold(
                onSuccess = { response ->
                    if (response != null) {
                        // A missing or blank id leaves any earlier requestId in place.
                        response.requestId
                            ?.takeIf { it.isNotBlank() }
                            ?.let { requestId.value = it }

                        maskedContact.value =
                            response.maskedEmail
                                ?: response.maskedMobile
                                ?: cleanIdentity

                        expiresInSeconds.value = response.expiresIn ?: 300
                        _sendOtpState.value = UiState.Success(response)

                        // Top-level resend_after first, then the nested one, then the default.
                        val serverResendAfter =
                            response.resendAfter
                                ?: response.data?.resendAfter
                                ?: defaultResendSeconds

                        // For example, resend_after absent at the top level but 30 in the nested
                        // data gives a 30-second countdown.
                        startResendTimer(serverResendAfter)
                    } else {
                        _sendOtpState.value = UiState.Error("Failed to send OTP.")
                        // A null body is treated as a failure but still enforces the default
                        // 60-second wait.
                        startResendTimer(defaultResendSeconds)
                    }
                },
                onFailure = { throwable ->
                    val apiException = throwable as? OtpApiException

                    // If backend gives retry_after, use it. Otherwise use the default.
                    val retryAfter = apiException?.retryAfter ?: defaultResendSeconds

                    _sendOtpState.value = UiState.Error(
                        throwable.message ?: "Failed to send OTP."
                    )

                    // Even if API fails, the frontend still enters resend countdown state.
                    startResendTimer(retryAfter)
                }
            )
        }
    }

    fun verifyOtp() {
        val cleanOtp = otp.value.trim()

        // The check runs after trimming, so " 123456 " passes while "12345a" and "1234567" fail
        // without a network call.
        if (cleanOtp.length != 6 || !cleanOtp.all { it.isDigit() }) {
            _verifyOtpState.value = UiState.Error("Please enter a valid 6-digit OTP.")
            return
        }

        viewModelScope.launch {
            _verifyOtpState.value = UiState.Loading

            // requestId may still be empty if no send has succeeded; the repository receives it as
            // is.
            repository.forgotPasswordVerifyOtp(
                requestId = requestId.value,
                otp = cleanOtp,
                identity = identity.value.trim()
            ).fold(
                onSuccess = { response ->
                    if (response != null) {
                        _verifyOtpState.value = UiState.Success(response)
                    } else {
                        _verifyOtpState.value = UiState.Error("Invalid OTP response.")
                    }
                },
                onFailure = { throwable ->
                    _verifyOtpState.value = UiState.Error(
                        throwable.message ?: "OTP verification failed."
                    )
                }
            )
        }
    }

    fun resetPassword() {
        val cleanPassword = newPassword.value.trim()
        val cleanConfirmPassword = confirmPassword.value.trim()

        // Length is checked before the match, so "abc" with a different confirmation reports the
        // length error first.
        if (cleanPassword.length < 8) {
            _resetPasswordState.value = UiState.Error("Password must be at least 8 characters long.")
            return
        }

        // Both values are trimmed, so passwords that differ only by outer spaces count as equal
        // and the spaces are never sent.
        if (cleanPassword != cleanConfirmPassword) {
            _resetPasswordState.value = UiState.Error("Confirm password does not match.")
            return
        }

        viewModelScope.launch {
            _resetPasswordState.value = UiState.Loading

            // The code comes from the otp field again rather than from verifyOtpState, so this
            // call does not require verifyOtp to have succeeded.
            repository.resetPassword(
                requestId = requestId.value,
                otp = otp.value.trim(),
                password = cleanPassword,
                confirmPassword = cleanConfirmPassword,
                identity = identity.value.trim()
            ).fold(
                onSuccess = { response ->
                    if (response != null) {
                        _resetPasswordState.value = UiState.Success(response)
                    } else {
                        _resetPasswordState.value = UiState.Error("Password reset failed.")
                    }
                },
                onFailure = { throwable ->
                    _resetPasswordState.value = UiState.Error(
                        throwable.message ?: "Password reset failed."
                    )
                }
            )
        }
    }

    /**
     * Lets the UI return a flow to Idle after handling a result, so a one-time message is not
     * shown again.
     */
    fun resetSendOtpState() {
        _sendOtpState.value = UiState.Idle
    }

    fun resetVerifyOtpState() {
        _verifyOtpState.value = UiState.Idle
    }

    fun resetResetPasswordState() {
        _resetPasswordState.value = UiState.Idle
    }

    /**
     * Clears the form and session fields and the step states; expiresInSeconds and the resend
     * countdown are left as they are, so a running countdown still blocks sendOtp after this call.
     */
    fun resetAll() {
        identity.value = ""
        otp.value = ""
        newPassword.value = ""
        confirmPassword.value = ""

        requestId.value = ""
        maskedContact.value = ""

        _sendOtpState.value = UiState.Idle
        _verifyOtpState.value = UiState.Idle
        _resetPasswordState.value = UiState.Idle

        // The resend timer is left running here.
    }
}
