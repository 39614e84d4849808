/*
 * Reads sendOtpState from ForgotPasswordViewModel. Loading disables the button and shows a
 * spinner, Error shows its message, and Success leads to the verify step. The identity field
 * writes straight into the view model's identity flow, and sendOtp is called with no arguments.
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
 * First forgot-password step: sends the OTP. A successful send is cleared before moving on, so
 * coming back to this screen does not move straight on again.
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: ForgotPasswordViewModel,
    onNavigateToVerifyOtp: () -> Unit,
    onBackToLogin: () -> Unit
) {
    val sendOtpState by viewModel.sendOtpState.collectAsState()
    val isLoading = sendOtpState is UiState.Loading

    // The effect restarts whenever sendOtpState changes, and only a Success acts. The reset runs
    // before onNavigateToVerifyOtp is called.
    LaunchedEffect(sendOtpState) {
        if (sendOtpState is UiState.Success) {
            viewModel.resetSendOtpState()
            onNavigateToVerifyOtp()
        }
    }

    AuthPage {
        Text(text = "Forgot password", style = MaterialTheme.typography.headlineSmall)
        Text("Enter your registered email or mobile number to receive an OTP.")

        AuthTextField("Email or mobile number", viewModel.identity, KeyboardType.Email)

        (sendOtpState as? UiState.Error)?.let { ErrorText(it.message) }

        // Disabled while Loading, so a second tap cannot start another send.
        Button(onClick = { viewModel.sendOtp() }, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Send OTP")
        }
        if (isLoading) CircularProgressIndicator()

        TextButton(onClick = onBackToLogin) { Text("Back to login") }
    }
}
