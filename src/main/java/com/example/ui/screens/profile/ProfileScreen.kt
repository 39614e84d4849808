/*
 * Renders the profile state from ProfileViewModel: a spinner until a result arrives, an error with
 * a retry, or the loaded profile. A loaded profile shows as an initials avatar, headline fields, a
 * progress bar and a card of optional contact and study details. The screen only reads
 * profileState and calls loadProfile, on first composition with this view model and from Retry, so
 * every change to what it shows goes through the view model's flow.
 */
package com.example.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BentoBluePrimary
import com.example.ui.theme.StatusError
import com.example.ui.viewmodel.ProfileViewModel
import com.example.ui.viewmodel.UiState

/**
 * Profile tab: the student's details. There is no image loader, so the initials stand in for the
 * photo.
 */
@Composable
fun ProfileScreen(viewModel: ProfileViewModel) {
    // collectAsState recomposes the screen on each UiState the view model publishes; through the
    // by delegate, profileState reads as the current value.
    val profileState by viewModel.profileState.collectAsState()

    // Loaded again each time the tab is shown, so the level and progress stay current.
    LaunchedEffect(viewModel) { viewModel.loadProfile() }

    // The column scrolls because the optional detail card can make the content taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Copying into a local val lets the is-checks smart-cast, which the delegated profileState
        // does not allow; every state other than Success or Error falls to the spinner.
        when (val state = profileState) {
            is UiState.Success -> {
                val profile = state.data
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(BentoBluePrimary),
                    contentAlignment = Alignment.Center
                ) {
                    // The initials are drawn as given by the profile, white on the blue circle.
                    Text(text = profile.initials, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                // A blank or whitespace-only display name falls back to "Student".
                Text(
                    text = profile.displayName.ifBlank { "Student" },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                // ifBlank replaces an empty or blank ID with the dash, while the domain below uses
                // ?:, so only a null domain gets the dash and a blank one prints as an empty
                // value.
                Text("Student ID: ${profile.displayId.ifBlank { "—" }}")
                Text("Domain: ${profile.displayDomain ?: "—"}")
                Text(profile.displayLevel)
                // toInt truncates toward zero, so 66.9 is shown as 66%.
                Text("Progress: ${profile.displayProgressPercentage.toInt()}%")
                // The indicator takes a fraction rather than a percentage, so 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { profile.displayProgressPercentage / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
                Text("Account status: ${profile.displayAccountStatus}")
                Text("Payment status: ${profile.displayPaymentStatus}")

                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each row of the card appears only when its field is non-null, and Mobile
                        // uses mobile first and falls back to phone. A profile with none of these
                        // fields leaves the card empty.
                        profile.email?.let { Text("Email: $it") }
                        (profile.mobile ?: profile.phone)?.let { Text("Mobile: $it") }
                        profile.whatsapp?.let { Text("WhatsApp: $it") }
                        profile.college?.let { Text("College: $it") }
                        profile.university?.let { Text("University: $it") }
                        profile.course?.let { Text("Course: $it") }
                        profile.branch?.let { Text("Branch: $it") }
                        profile.semester?.let { Text("Semester: $it") }
                        profile.passingYear?.let { Text("Passing year: $it") }
                        profile.displayFormattedAddress?.let { Text("Address: $it") }
                        profile.registrationDate?.let { Text("Registered: $it") }
                    }
                }
            }
            is UiState.Error -> {
                Text(text = state.message, color = StatusError)
                // Retry calls the same loadProfile as the launch effect.
                Button(onClick = { viewModel.loadProfile() }) { Text("Retry") }
            }
            else -> CircularProgressIndicator()
        }
    }
}
