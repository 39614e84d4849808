/*
 * Shows the app logo and name with a spinner, and below them the last entry of MainViewModel's
 * debugLogs list as a status line. The screen only reads that flow and calls nothing on the view
 * model.
 */
package com.example.ui.screens.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.viewmodel.MainViewModel

/**
 * Shown while MainViewModel checks the stored token (and while the profile first loads). The
 * line under the spinner is the latest auth-flow step.
 */
@Composable
fun SplashScreen(viewModel: MainViewModel) {
    // Each new list emitted by debugLogs recomposes the status line.
    val debugLogs by viewModel.debugLogs.collectAsState()

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The drawable is drawn at a fixed 96 dp, whatever its own dimensions.
            Image(
                painter = painterResource(id = R.drawable.robosol_logo),
                contentDescription = "Intern X Logo",
                modifier = Modifier.size(96.dp)
            )
            Text(text = "Intern X", style = MaterialTheme.typography.headlineMedium)
            CircularProgressIndicator()
            // Shows the last entry of the list; while the list is empty, "Loading..." shows
            // instead.
            Text(
                text = debugLogs.lastOrNull() ?: "Loading...",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
