/*
 * The OTP text is local rememberSaveable state, not a view-model flow, so it reaches the view
 * model only when Verify is pressed. verifyOtpState and resendOtpState each drive their own
 * message line and loading flag. Going back resets both states before navigating, so coming back
 * to this screen starts without old messages.
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.ui.viewmodel.RegistrationViewModel
import com.example.ui.viewmodel.UiState

/**
 * Verifies the e-mailed registration OTP. The view model's reference wins over the one passed in,
 * since a resend may replace it. canResendOtp is collected here: uncollected, it stays false and
 * resendOtp does nothing.
 */
@Composable
fun RegistrationOtpScreen(
    viewModel: RegistrationViewModel,
    registrationReference: String,
    maskedEmail: String,
    expiresIn: Int,
    onVerificationSuccess: (String?) -> Unit,
    onBackToRegister: () -> Unit
) {
    // Kept across configuration changes, but dropped once the screen leaves composition.
    var otp by rememberSaveable { mutableStateOf("") }
    val verifyOtpState by viewModel.verifyOtpState.collectAsState()
    val resendOtpState by viewModel.resendOtpState.collectAsState()
    val resendSeconds by viewModel.resendSeconds.collectAsState()
    val canResendOtp by viewModel.canResendOtp.collectAsState()
    val currentReference by viewModel.registrationReferenceState.collectAsState()
    // While the view model's reference is blank, the navigation argument is used. Once it holds a
    // value, that value is sent on every later verify and resend.
    val reference = currentReference.ifBlank { registrationReference }
    val isVerifying = verifyOtpState is UiState.Loading

    AuthPage {
        Text(text = "Verify your email", style = MaterialTheme.typography.headlineSmall)
        // A blank masked email falls back to the words "your email".
        Text("Enter the 6-digit OTP sent to ${maskedEmail.ifBlank { "your email" }}.")
        // The number shown is the one passed in; it does not count down.
        Text(
            text = "The OTP is valid for $expiresIn seconds.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        OutlinedTextField(
            value = otp,
            onValueChange = { otp = it },
            label = { Text("OTP") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )

        (verifyOtpState as? UiState.Error)?.let { ErrorText(it.message) }
        // A successful resend shows the text carried in Success.data. Idle and Loading show
        // nothing.
        when (val state = resendOtpState) {
            is UiState.Success -> Text(state.data)
            is UiState.Error -> ErrorText(state.message)
            else -> {}
        }

        // verifyOtp gets the current reference and the OTP text exactly as typed. On success, the
        // result's studentId, which may be null, goes to onVerificationSuccess.
        Button(
            onClick = { viewModel.verifyOtp(reference, otp) { onVerificationSuccess(it.studentId) } },
            enabled = !isVerifying,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Verify OTP")
        }
        if (isVerifying) CircularProgressIndicator()

        // The loading flag comes from the resend state only, so a running verify does not disable
        // resend.
        ResendOtpButton(resendSeconds, canResendOtp, resendOtpState is UiState.Loading) {
            viewModel.resendOtp(reference)
        }
        // Both states are reset before leaving; otherwise an old error or resend message would
        // show when this screen opens again.
        TextButton(
            onClick = {
                viewModel.resetVerifyOtpState()
                viewModel.resetResendOtpState()
                onBackToRegister()
            }
        ) {
            Text("Back to registration")
        }
    }
}
