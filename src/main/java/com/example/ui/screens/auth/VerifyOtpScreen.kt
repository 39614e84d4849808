/*
 * Shows the OTP step from six flows of the shared ForgotPasswordViewModel. Verifying and resending
 * have separate UiStates, so a verify error and a resend result can appear at the same time. A
 * LaunchedEffect watches the verify state and moves to the reset screen on Success. The Back
 * button resets both the send and the verify state before it leaves.
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.ui.viewmodel.ForgotPasswordViewModel
import com.example.ui.viewmodel.UiState

/**
 * Second forgot-password step: checks the OTP, with a resend once the countdown ends. A verified
 * OTP is cleared before moving on to the reset screen.
 */
@Composable
fun VerifyOtpScreen(
    viewModel: ForgotPasswordViewModel,
    onNavigateToResetPassword: () -> Unit,
    onBackToForgotPassword: () -> Unit
) {
    // The contact and the expiry are shown exactly as the view model emits them, with no
    // formatting here.
    val maskedContact by viewModel.maskedContact.collectAsState()
    val expiresInSeconds by viewModel.expiresInSeconds.collectAsState()
    val verifyOtpState by viewModel.verifyOtpState.collectAsState()
    val sendOtpState by viewModel.sendOtpState.collectAsState()
    val resendSeconds by viewModel.resendSeconds.collectAsState()
    val canResendOtp by viewModel.canResendOtp.collectAsState()
    // Only a Loading verify request disables Verify. A resend in progress is passed to
    // ResendOtpButton separately.
    val isVerifying = verifyOtpState is UiState.Loading

    LaunchedEffect(verifyOtpState) {
        if (verifyOtpState is UiState.Success) {
            // resetVerifyOtpState is called before navigating. The effect navigates whenever it
            // sees Success, so a Success that was left in place could trigger navigation again the
            // next time this screen is composed.
            viewModel.resetVerifyOtpState()
            onNavigateToResetPassword()
        }
    }

    AuthPage {
        Text(text = "OTP verification", style = MaterialTheme.typography.headlineSmall)
        // The 6-digit length appears only in this text. No check in this screen enforces it.
        Text("Enter the 6-digit OTP sent to $maskedContact.")
        Text(
            text = "The OTP is valid for $expiresInSeconds seconds.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        AuthTextField("OTP", viewModel.otp, KeyboardType.Number)

        (verifyOtpState as? UiState.Error)?.let { ErrorText(it.message) }
        // Shows the result of a resend: the server's message if it has one, otherwise a default
        // line. Idle and Loading draw nothing here.
        when (val state = sendOtpState) {
            is UiState.Success -> Text(state.data.message ?: "A new OTP has been sent.")
            is UiState.Error -> ErrorText(state.message)
            else -> {}
        }

        Button(onClick = { viewModel.verifyOtp() }, enabled = !isVerifying, modifier = Modifier.fillMaxWidth()) {
            Text("Verify OTP")
        }
        if (isVerifying) CircularProgressIndicator()

        // The third argument is true only while a send request is Loading. Tapping the button
        // calls sendOtp on the same view model.
        ResendOtpButton(resendSeconds, canResendOtp, sendOtpState is UiState.Loading) { viewModel.sendOtp() }
        // Clears the send state and then the verify state before going back. This stops a Success
        // or Error from this visit from driving the effect or the messages when the screen is
        // shown again.
        TextButton(
            onClick = {
                viewModel.resetSendOtpState()
                viewModel.resetVerifyOtpState()
                onBackToForgotPassword()
            }
        ) {
            Text("Back")
        }
    }
}
