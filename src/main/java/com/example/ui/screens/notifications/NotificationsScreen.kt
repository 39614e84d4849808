/*
 * Shows NotificationsViewModel's notificationsState inside a Scaffold whose top bar holds the back
 * and mark-all actions. Idle and Loading show a spinner, and Error shows the message with a retry
 * button. Success shows either an empty note or a LazyColumn of NotificationCard rows. Each card
 * is given a callback that calls markRead with that item's id, and the card uses isRead to decide
 * when the callback can be reached. In this screen, loadNotifications is called only from Retry.
 */
package com.example.ui.screens.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.NotificationItem
import com.example.ui.viewmodel.NotificationsViewModel
import com.example.ui.viewmodel.UiState

/**
 * Notification list with mark-one and mark-all actions. Tapping an unread card marks it read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(viewModel: NotificationsViewModel, onBack: () -> Unit) {
    // Every change to the list or to its state recomposes the whole Scaffold body.
    val notificationsState by viewModel.notificationsState.collectAsState()

    // The top bar is composed in every state, so Mark all read is available even while the list is
    // loading or has failed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Notifications") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(onClick = { viewModel.markAllRead() }) { Text("Mark all read") }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center
        ) {
            // The centring Box places the spinner, the error and the empty note in the middle. The
            // LazyColumn fills the whole Box instead.
            when (val state = notificationsState) {
                // Idle and Loading are matched as single values, not with is, and both show the
                // same spinner.
                UiState.Idle, UiState.Loading -> CircularProgressIndicator()
                is UiState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.loadNotifications() }) { Text("Retry") }
                }
                is UiState.Success -> if (state.data.isEmpty()) {
                    Text("No notifications yet")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each row's callback captures that row's item.id, so tapping a card marks
                        // only that notification as read.
                        items(state.data) { item ->
                            NotificationCard(item, onMarkRead = { viewModel.markRead(item.id) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * isRead controls three things on the card: whether the card can be tapped, how bold the title is,
 * and whether a Mark read button appears. The card tap and the button call the same onMarkRead.
 * For an item that is already read, neither is available.
 */
@Composable
private fun NotificationCard(item: NotificationItem, onMarkRead: () -> Unit) {
    // clickable is disabled for read items, so tapping a read card does nothing.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !item.isRead, onClick = onMarkRead)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width left in the row, which keeps the Mark
                // read button at the end.
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (item.isRead) FontWeight.Medium else FontWeight.Bold
                )
                if (!item.isRead) {
                    TextButton(onClick = onMarkRead) { Text("Mark read", fontSize = 12.sp) }
                }
            }
            Text(item.message, fontSize = 14.sp)
            (item.date ?: item.createdAt)?.let {
                // date is preferred over createdAt. When both are null, no timestamp line is
                // drawn.
                Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
