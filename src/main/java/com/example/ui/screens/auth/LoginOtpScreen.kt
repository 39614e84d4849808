/*
 * All state comes from LoginOtpViewModel flows. A blank loginReference means no OTP has been sent
 * yet, and it decides which half of the page shows. The first send and every resend call the same
 * sendLoginOtp. verifyLoginOtp receives a callback that calls onAuthenticated.
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.ui.viewmodel.LoginOtpViewModel
import com.example.ui.viewmodel.UiState

/**
 * Login with a one-time code. Once a login reference exists the OTP field shows, and the send
 * button becomes the resend button with its countdown.
 */
@Composable
fun LoginOtpScreen(
    viewModel: LoginOtpViewModel,
    onAuthenticated: () -> Unit,
    onBackToPassword: () -> Unit
) {
    val loginReference by viewModel.loginReference.collectAsState()
    val maskedContact by viewModel.maskedContact.collectAsState()
    val sendOtpState by viewModel.sendOtpState.collectAsState()
    val verifyOtpState by viewModel.verifyOtpState.collectAsState()
    val resendSeconds by viewModel.resendSeconds.collectAsState()
    val canResendOtp by viewModel.canResendOtp.collectAsState()
    val isSending = sendOtpState is UiState.Loading
    val isVerifying = verifyOtpState is UiState.Loading
    // isNotBlank means a reference made only of spaces still counts as not sent.
    val otpSent = loginReference.isNotBlank()

    AuthPage {
        Text(text = "Login with OTP", style = MaterialTheme.typography.headlineSmall)

        // Send errors appear under this field in both halves of the page, because the check sits
        // above the otpSent branch.
        AuthTextField("Internship ID or Email", viewModel.identity, KeyboardType.Email)
        (sendOtpState as? UiState.Error)?.let { ErrorText(it.message) }

        if (!otpSent) {
            Button(onClick = { viewModel.sendLoginOtp() }, enabled = !isSending, modifier = Modifier.fillMaxWidth()) {
                Text("Send OTP")
            }
            if (isSending) CircularProgressIndicator()
        } else {
            Text("Enter the 6-digit OTP sent to $maskedContact.")
            // The OTP goes into the view model's otp flow; verifyLoginOtp is called without
            // passing it.
            AuthTextField("OTP", viewModel.otp, KeyboardType.Number)
            (verifyOtpState as? UiState.Error)?.let { ErrorText(it.message) }

            Button(
                onClick = { viewModel.verifyLoginOtp { onAuthenticated() } },
                enabled = !isVerifying,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Verify OTP")
            }
            // The spinner also shows during a resend, because isSending is true whenever
            // sendOtpState is Loading.
            if (isVerifying || isSending) CircularProgressIndicator()

            // isSending is the loading flag here, so resend stays disabled while any send is
            // running.
            ResendOtpButton(resendSeconds, canResendOtp, isSending) { viewModel.sendLoginOtp() }
        }

        TextButton(onClick = onBackToPassword) { Text("Login with password") }
    }
}
