/*
 * Shows three parts fed by CertificatesViewModel: whether the certificate is unlocked, the list of
 * issued certificates and a download action. The access part and the list part each have their own
 * UiState and their own retry button, and both buttons call loadCertificates. A download goes
 * through requestDownloadTicket with two callbacks. A ready URL is opened with an ACTION_VIEW
 * intent, and an error is stored in local remembered state. The view model's isDownloading flag
 * disables the button while a request runs.
 */
package com.example.ui.screens.certificates

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.GoldCertificate
import com.example.ui.theme.StatusError
import com.example.ui.viewmodel.CertificatesViewModel
import com.example.ui.viewmodel.UiState

/**
 * Certificates tab: eligibility for the internship certificate, the issued certificates and the
 * download, which opens the ticket URL in the browser. The data is loaded again each time the tab
 * is shown.
 */
@Composable
fun CertificatesScreen(viewModel: CertificatesViewModel) {
    val student by viewModel.studentProfileFlow.collectAsState()
    val accessState by viewModel.certificateAccessState.collectAsState()
    val certificatesState by viewModel.certificatesState.collectAsState()
    val isDownloading by viewModel.isDownloading.collectAsState()
    // This error is kept in the composable, not in the view model. It survives recomposition but
    // is lost when the screen leaves composition, and each new download tap clears it.
    var downloadError by remember { mutableStateOf<String?>(null) }
    // Captured here so the onUrlReady callback can call startActivity with this context.
    val context = LocalContext.current

    // Loaded again each time the tab is shown, so a level reached meanwhile unlocks it.
    LaunchedEffect(viewModel) { viewModel.loadCertificates() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = "My Certificates", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The name line appears only when the profile exists and its name is not blank. A null
        // profile or an empty name shows nothing.
        student?.displayName?.takeIf { it.isNotBlank() }?.let { Text("Awarded to: $it") }

        // Idle and Loading both fall into the else branch and show a spinner.
        when (val state = accessState) {
            is UiState.Success -> {
                val access = state.data
                // eligible alone decides between unlocked and locked. The certificate number is
                // shown only in the unlocked case.
                if (access.eligible) {
                    Text(text = "Certificate unlocked", color = GoldCertificate, fontWeight = FontWeight.Bold)
                    access.certificateNo?.let { Text("Certificate No: $it") }
                } else {
                    Text(text = "Certificate locked", fontWeight = FontWeight.Bold)
                    // Both levels must be present. For example, currentLevel 2 and requiredLevel 3
                    // give "Level 2 reached, Level 3 required". If either level is null, only the
                    // locked heading is shown.
                    if (access.currentLevel != null && access.requiredLevel != null) {
                        Text("Level ${access.currentLevel} reached, Level ${access.requiredLevel} required")
                    }
                }
                // The message and the verification URL are shown in both the unlocked and the
                // locked case, each only when it is not null.
                access.message?.let { Text(it) }
                access.verificationUrl?.let { Text("Verify at: $it") }
            }
            is UiState.Error -> {
                Text(text = state.message, color = StatusError)
                Button(onClick = { viewModel.loadCertificates() }) { Text("Retry") }
            }
            else -> CircularProgressIndicator()
        }

        // The error is cleared before each request, so an earlier failure does not stay on screen
        // next to a new attempt.
        Button(
            onClick = {
                downloadError = null
                viewModel.requestDownloadTicket(
                    onUrlReady = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                    onError = { downloadError = it }
                )
            },
            enabled = !isDownloading
        ) {
            Text("Download certificate")
        }
        if (isDownloading) Text("Preparing download...")
        downloadError?.let { Text(text = it, color = StatusError) }

        // The list part has no spinner of its own. Until its state is Success or Error, it draws
        // nothing below the download button.
        when (val state = certificatesState) {
            is UiState.Success -> {
                // An empty list shows the note, and the forEach below then adds no cards.
                if (state.data.isEmpty()) Text("No certificates issued yet.")
                state.data.forEach { certificate ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Only the title has a default. Every other field is skipped when it
                            // is null.
                            Text(text = certificate.title ?: "Internship Certificate", fontWeight = FontWeight.Bold)
                            certificate.certificateNumber?.let { Text("Certificate No: $it") }
                            certificate.issueDate?.let { Text("Issued: $it") }
                            certificate.status?.let { Text("Status: $it") }
                            certificate.eligibility?.let { Text("Eligibility: $it") }
                            certificate.verifyUrl?.let { Text("Verify at: $it") }
                        }
                    }
                }
            }
            is UiState.Error -> {
                Text(text = state.message, color = StatusError)
                Button(onClick = { viewModel.loadCertificates() }) { Text("Reload certificates") }
            }
            else -> {}
        }
    }
}
