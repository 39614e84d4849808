/*
 * Each input is a MainViewModel MutableStateFlow, read with collectAsState and written directly on
 * every change. login() takes no arguments. loginState drives the page: Loading disables Login and
 * shows a spinner, and Error shows its message under the checkbox. The three text buttons only
 * call the navigation lambdas passed in.
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.UiState

/**
 * Password login. The inputs, remember-me and show-password flags live in MainViewModel; a
 * successful login switches MainViewModel's auth state, which leaves this screen.
 */
@Composable
fun LoginScreen(
    viewModel: MainViewModel,
    onRegisterClick: () -> Unit,
    onForgotPasswordClick: () -> Unit,
    prefilledInput: String?,
    onLoginWithOtpClick: () -> Unit
) {
    // These flows live in the view model, so typed values remain when this screen is left and
    // shown again while the view model lives.
    val loginInput by viewModel.loginInput.collectAsState()
    val passwordInput by viewModel.passwordInput.collectAsState()
    val rememberMe by viewModel.rememberMe.collectAsState()
    val showPassword by viewModel.showPassword.collectAsState()
    val loginState by viewModel.loginState.collectAsState()
    val isLoading = loginState is UiState.Loading

    // Keyed on prefilledInput, so each new non-blank value is copied into loginInput once. A null
    // or blank value leaves whatever is already typed. The copy happens after composition, so the
    // first frame can still show the old text.
    LaunchedEffect(prefilledInput) {
        if (!prefilledInput.isNullOrBlank()) {
            viewModel.loginInput.value = prefilledInput
        }
    }

    AuthPage {
        Image(
            painter = painterResource(id = R.drawable.robosol_logo),
            contentDescription = "Intern X Logo",
            modifier = Modifier.size(80.dp)
        )
        Text(text = "Welcome back", style = MaterialTheme.typography.headlineSmall)

        // One field takes either an email or an internship ID. The text is stored unchanged, with
        // no trimming or checks here.
        OutlinedTextField(
            value = loginInput,
            onValueChange = { viewModel.loginInput.value = it },
            label = { Text("Email or Internship ID") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        // showPassword switches between plain and masked text.
        OutlinedTextField(
            value = passwordInput,
            onValueChange = { viewModel.passwordInput.value = it },
            label = { Text("Password") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { viewModel.showPassword.value = !showPassword }) {
                    // The icon shows the action a tap would take: VisibilityOff while the password
                    // is visible, Visibility while it is masked.
                    Icon(
                        imageVector = if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showPassword) "Hide password" else "Show password"
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

        // toggleable on the whole row makes the label tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = rememberMe,
                    role = Role.Checkbox,
                    onValueChange = { viewModel.rememberMe.value = it }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onCheckedChange is null so the row alone handles the tap, and it is not toggled
            // twice.
            Checkbox(checked = rememberMe, onCheckedChange = null)
            Text(text = "Remember me", modifier = Modifier.padding(start = 8.dp))
        }

        (loginState as? UiState.Error)?.let { ErrorText(it.message) }

        // Disabled while Loading, so repeated taps cannot start parallel logins.
        Button(onClick = { viewModel.login() }, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Login")
        }
        if (isLoading) CircularProgressIndicator()

        TextButton(onClick = onLoginWithOtpClick) { Text("Login with OTP") }
        TextButton(onClick = onForgotPasswordClick) { Text("Forgot password?") }
        TextButton(onClick = onRegisterClick) { Text("New intern? Register") }
    }
}
