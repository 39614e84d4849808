/*
 * Shows the last forgot-password form and submits it through the ForgotPasswordViewModel shared
 * with the earlier steps. The reset request reads the identity already held in that view model.
 * The screen watches resetPasswordState: Loading disables the button and shows a spinner, Error
 * shows its message, and Success calls the success callback with the identity.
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
 * Last forgot-password step: sets the new password, then hands the identity back so the login
 * screen can be filled in.
 */
@Composable
fun ResetPasswordScreen(
    viewModel: ForgotPasswordViewModel,
    onPasswordResetSuccess: (String) -> Unit,
    onBackToLogin: () -> Unit
) {
    // collectAsState recomposes the screen each time the view model emits a new reset state.
    // isLoading is derived from it on every pass.
    val resetPasswordState by viewModel.resetPasswordState.collectAsState()
    val isLoading = resetPasswordState is UiState.Loading

    // Keyed on the state value, so the effect runs again only when the state changes. Recomposing
    // while the same Success is held does not call onPasswordResetSuccess a second time.
    LaunchedEffect(resetPasswordState) {
        if (resetPasswordState is UiState.Success) {
            onPasswordResetSuccess(viewModel.identity.value.trim())
        }
    }

    AuthPage {
        Text(text = "Set a new password", style = MaterialTheme.typography.headlineSmall)

        AuthTextField("New password", viewModel.newPassword, KeyboardType.Password, isPassword = true)
        AuthTextField("Confirm new password", viewModel.confirmPassword, KeyboardType.Password, isPassword = true)

        (resetPasswordState as? UiState.Error)?.let { ErrorText(it.message) }

        // Disabled while the reset is Loading, so repeated taps cannot start overlapping reset
        // requests.
        Button(onClick = { viewModel.resetPassword() }, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Reset password")
        }
        if (isLoading) CircularProgressIndicator()

        TextButton(onClick = onBackToLogin) { Text("Back to login") }
    }
}
