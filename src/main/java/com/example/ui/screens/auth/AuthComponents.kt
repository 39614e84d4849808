/*
 * These pieces hold no state of their own. AuthTextField reads and writes a MutableStateFlow owned
 * by the caller's view model, so the view model sees every keystroke without a separate callback.
 * AuthPage supplies the insets, scrolling, padding and 12dp spacing, so screens pass only their
 * column content.
 */
package com.example.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared pieces of the auth screens: a scrollable page, a field bound to a view-model text flow,
 * an error line and the OTP resend button with its countdown.
 */
@Composable
internal fun AuthPage(content: @Composable ColumnScope.() -> Unit) {
    // The Surface fills the screen so the theme background and content colour apply behind the
    // whole page.
    Surface(modifier = Modifier.fillMaxSize()) {
        // Insets are applied before scrolling, and the 24dp padding sits inside the scroll. Long
        // forms can then scroll while staying clear of the system bars and keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
    }
}

/**
 * Each edit is written straight to state.value. Because the field shows whatever the flow holds, a
 * view model that resets the flow also clears the field.
 */
@Composable
internal fun AuthTextField(
    label: String,
    state: MutableStateFlow<String>,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    val value by state.collectAsState()
    // The field is single-line. isPassword only masks the text; the keyboard type is set
    // separately through keyboardType.
    OutlinedTextField(
        value = value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun ErrorText(message: String) {
    Text(text = message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

// Enabled only once the countdown has reached zero and no request is running.
@Composable
internal fun ResendOtpButton(resendSeconds: Int, canResend: Boolean, isLoading: Boolean, onResend: () -> Unit) {
    TextButton(onClick = onResend, enabled = canResend && !isLoading) {
        // The label shows the countdown only while canResend is false, for example "Resend OTP in
        // 27s". resendSeconds is shown exactly as given.
        Text(if (canResend) "Resend OTP" else "Resend OTP in ${resendSeconds}s")
    }
}
