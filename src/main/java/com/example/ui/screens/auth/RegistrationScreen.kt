/*
 * Binds every text input directly to a view-model flow through AuthTextField, and three choices
 * through ChoiceDropdown, whose pick is written back by the lambda given. The profile photo comes
 * from the system content picker and goes to setProfilePhoto. Domains come from domainsState, with
 * a retry on error. Register passes the Context and a callback that receives the RegisterResponse
 * and navigates to the OTP screen.
 */
package com.example.ui.screens.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.RegisterResponse
import com.example.ui.viewmodel.RegistrationViewModel
import com.example.ui.viewmodel.UiState

/**
 * The registration form. Every input is a RegistrationViewModel flow; the checks and the upload
 * run in validateAndRegister, whose first failing message shows above the Register button.
 */
@Composable
fun RegistrationScreen(
    viewModel: RegistrationViewModel,
    onNavigateToOtp: (RegisterResponse) -> Unit,
    onNavigateLogin: () -> Unit
) {
    // The Context is needed both to read the picked photo and by validateAndRegister.
    val context = LocalContext.current
    val domainsState by viewModel.domainsState.collectAsState()
    val registerState by viewModel.registerState.collectAsState()
    val photoData by viewModel.profilePhotoData.collectAsState()
    val photoError by viewModel.profilePhotoError.collectAsState()
    val gender by viewModel.gender.collectAsState()
    val semester by viewModel.semester.collectAsState()
    val selectedDomain by viewModel.selectedDomain.collectAsState()
    val termsAccepted by viewModel.termsAccepted.collectAsState()
    val validationError by viewModel.validationError.collectAsState()
    val isLoading = registerState is UiState.Loading

    // GetContent returns null when the user backs out of the picker; in that case the current
    // photo is kept.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setProfilePhoto(context, uri)
    }

    AuthPage {
        Text(text = "Create your account", style = MaterialTheme.typography.headlineSmall)

        OutlinedButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
            Text(if (photoData == null) "Choose profile photo" else "Change profile photo")
        }
        if (photoData != null) Text("Profile photo selected.")
        photoError?.let { ErrorText(it) }

        AuthTextField("Full name", viewModel.fullName)
        AuthTextField("Email", viewModel.email, KeyboardType.Email)
        AuthTextField("Mobile number", viewModel.mobile, KeyboardType.Phone)
        AuthTextField("WhatsApp number", viewModel.whatsapp, KeyboardType.Phone)
        AuthTextField("Father's name", viewModel.fatherName)
        AuthTextField("Mother's name", viewModel.motherName)
        // The date is free text; YYYY-MM-DD is only a hint in the label.
        AuthTextField("Date of birth (YYYY-MM-DD)", viewModel.dob)
        // The gender options are fixed, and the chosen label string itself is stored.
        ChoiceDropdown("Gender", gender, listOf("Male", "Female", "Other")) { viewModel.gender.value = it }

        AuthTextField("Address", viewModel.address)
        AuthTextField("City", viewModel.city)
        AuthTextField("State", viewModel.state)
        AuthTextField("PIN code", viewModel.pin, KeyboardType.Number)

        AuthTextField("College name", viewModel.collegeName)
        AuthTextField("University", viewModel.university)
        AuthTextField("Course", viewModel.course)
        AuthTextField("Branch", viewModel.branch)
        // The semester choices are 1 to 8 as strings, so picking 3 stores "3".
        ChoiceDropdown("Semester", semester, (1..8).map { it.toString() }) { viewModel.semester.value = it }
        AuthTextField("Passing year", viewModel.passingYear, KeyboardType.Number)

        // Only a Success offers a choice. The menu lists domain names, and the name string, not
        // the id, is stored in selectedDomain. Loading and any other state show the loading text.
        when (val state = domainsState) {
            is UiState.Success -> ChoiceDropdown("Domain", selectedDomain, state.data.map { it.name }) {
                viewModel.selectedDomain.value = it
            }
            is UiState.Error -> {
                ErrorText(state.message)
                // Retry calls loadDomains again; the Error stays shown until domainsState changes.
                TextButton(onClick = { viewModel.loadDomains() }) { Text("Retry loading domains") }
            }
            else -> Text("Loading domains...")
        }

        // Both password fields only mask their text; whether they match is left to
        // validateAndRegister.
        AuthTextField("Password", viewModel.password, KeyboardType.Password, isPassword = true)
        AuthTextField("Confirm password", viewModel.passwordConfirmation, KeyboardType.Password, isPassword = true)

        // This is the same row pattern as the login checkbox: the whole row toggles, and the
        // Checkbox itself takes no clicks.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = termsAccepted,
                    role = Role.Checkbox,
                    onValueChange = { viewModel.termsAccepted.value = it }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = termsAccepted, onCheckedChange = null)
            Text(text = "I accept the Terms and Conditions", modifier = Modifier.padding(start = 8.dp))
        }

        // Shows the message the view model stored in validationError; it stays until the view
        // model clears it.
        validationError?.let { ErrorText(it) }

        // Disabled while registerState is Loading. The callback hands the RegisterResponse to
        // onNavigateToOtp.
        Button(
            onClick = { viewModel.validateAndRegister(context) { onNavigateToOtp(it) } },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Register")
        }
        if (isLoading) CircularProgressIndicator()

        TextButton(onClick = onNavigateLogin) { Text("Already registered? Login") }
    }
}

// A button showing the current choice; tapping it opens the options.
@Composable
private fun ChoiceDropdown(label: String, selected: String, options: List<String>, onSelect: (String) -> Unit) {
    // expanded lives only in this composable. It opens on the button tap and closes on dismiss or
    // after a pick.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // A blank selection shows a prompt such as "Select Gender". Otherwise it reads like
            // "Semester: 3".
            Text(if (selected.isBlank()) "Select $label" else "$label: $selected")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // onSelect runs before the menu closes, and picking the current value again still
            // calls it.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    }
                )
            }
        }
    }
}
