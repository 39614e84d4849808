/*
 * Draws the mentor chat from AiTutorViewModel's uiState and inputText flows. Every user action
 * goes back to the view model as a call: clearing the chat, clearing the lesson context, retrying,
 * dismissing the error, sending a suggested prompt and sending typed text. A LaunchedEffect keyed
 * on the message count and the typing flag keeps the list scrolled to its last row. The list holds
 * one bubble per message, plus an extra typingIndicatorItem row while isTyping is true.
 * TypingIndicatorDots animates a phase value that picks which of its three dots is drawn bright.
 */
package com.example.ui.screens.ai

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.backIcon
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.clearChatIcon
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.clearContextIcon
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.dismissIcon
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.inputPlaceholder
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.retryLabel
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.topBarTitle
import com.example.ui.screens.ai.ComposableSingletonsAiTutorScreenKt.typingIndicatorItem
import com.example.ui.theme.BentoBackground
import com.example.ui.theme.BentoBluePrimary
import com.example.ui.theme.BentoSurface
import com.example.ui.theme.OnDarkTextMuted
import com.example.ui.viewmodel.AiTutorViewModel
import com.example.ui.viewmodel.ChatSender

/**
 * Mentor chat: lesson context, daily usage, messages, error banner with retry, suggested prompts
 * and the input row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiTutorScreen(viewModel: AiTutorViewModel, onBack: () -> Unit) {
    // Every field read below comes from this one snapshot, and each new uiState recomposes the
    // screen.
    val uiState by viewModel.uiState.collectAsState()
    // The input text is a separate flow; each keystroke goes back through onInputTextChanged
    // rather than changing uiState here.
    val inputText by viewModel.inputText.collectAsState()
    // Held here so the effect below scrolls the same list that the LazyColumn shows.
    val listState = rememberLazyListState()

    // Keep the newest message (or the typing dots) in view.
    LaunchedEffect(uiState.messages.size, uiState.isTyping) {
        // Example: four messages while typing gives count 5, so the scroll targets index 4, the
        // typing row. With no messages and no typing, nothing scrolls.
        val count = uiState.messages.size + if (uiState.isTyping) 1 else 0
        if (count > 0) listState.scrollToItem(count - 1)
    }

    // The back icon only calls onBack. The action icon calls clearChat on the view model.
    Scaffold(
        containerColor = BentoBackground,
        contentColor = Color.White,
        topBar = {
            TopAppBar(
                title = topBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = { IconButton(onClick = { viewModel.clearChat() }, content = clearChatIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BentoBackground)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
        ) {
            // This row shows only while lessonTitle is non-null. Its button passes null for both
            // arguments of setLessonContext.
            uiState.lessonTitle?.let { title ->
                Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Lesson: $title", fontSize = 12.sp, color = OnDarkTextMuted)
                    IconButton(onClick = { viewModel.setLessonContext(null, null) }, content = clearContextIcon)
                }
            }
            // A server-sent usageRemaining wins. Otherwise the remaining count is dailyLimit minus
            // usedToday: a limit of 20 with 5 used shows "15 of 20 messages left today (5 used)".
            Text(
                text = "${uiState.usageRemaining ?: (uiState.dailyLimit - uiState.usedToday)} of " +
                    "${uiState.dailyLimit} messages left today (${uiState.usedToday} used)",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                fontSize = 12.sp,
                color = OnDarkTextMuted
            )

            // weight(1f) gives the list all the height left over by the header texts and the rows
            // below. Together with imePadding, this keeps the input row above the keyboard.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each message becomes one bubble. User messages sit at the end side on the
                // primary blue; all other senders sit at the start side on the surface colour.
                items(uiState.messages) { message ->
                    val fromUser = message.sender == ChatSender.USER
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
                        // Bubbles are at most 300dp wide. Error messages keep their bubble but
                        // draw the text in the theme error colour.
                        Text(
                            text = message.text,
                            modifier = Modifier
                                .widthIn(max = 300.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (fromUser) BentoBluePrimary else BentoSurface)
                                .padding(12.dp),
                            color = if (message.isError) MaterialTheme.colorScheme.error else Color.White,
                            fontSize = 14.sp
                        )
                    }
                }
                // Added after the messages so it is always the last row, which matches the index
                // the scroll effect computes.
                if (uiState.isTyping) {
                    item(content = typingIndicatorItem)
                }
            }

            // The banner exists only while errorMessage is set. Retry calls retryLastMessage and
            // the icon calls clearError, both without arguments.
            uiState.errorMessage?.let { error ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.error.copy(alpha = 0.15f))
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the message take the spare width, so the two buttons stay at
                    // the row's end.
                    Text(error, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    TextButton(onClick = { viewModel.retryLastMessage() }, content = retryLabel)
                    IconButton(onClick = { viewModel.clearError() }, content = dismissIcon)
                }
            }

            // The chips scroll sideways, so any number of prompts fits in one row. An empty list
            // leaves the row empty.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip passes its prompt text straight to sendMessage; unlike the send button,
                // it does not use the input field.
                uiState.suggestedPrompts.forEach { prompt ->
                    SuggestionChip(onClick = { viewModel.sendMessage(prompt) }, label = { Text(prompt, fontSize = 12.sp) })
                }
            }

            Row(
                modifier = Modifier.padding(start = 16.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field only shows inputText. Its value changes only when the view model's
                // flow changes after onInputTextChanged.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { viewModel.onInputTextChanged(it) },
                    modifier = Modifier.weight(1f),
                    placeholder = inputPlaceholder,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White
                    )
                )
                // The send button passes no text, so what gets sent is decided inside the view
                // model.
                IconButton(onClick = { viewModel.sendMessage() }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = BentoBluePrimary)
                }
            }
        }
    }
}

/**
 * Three small dots; the bright one moves along while the mentor is typing.
 */
@Composable
fun TypingIndicatorDots() {
    // phase runs linearly from 0 to 3 over 900 ms, then restarts. toInt() gives 0, 1 and 2 for
    // about 300 ms each.
    val phase by rememberInfiniteTransition(label = "typing").animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "dot"
    )
    // Dot i is fully opaque only while phase.toInt() equals i; the others draw at 40% alpha. For
    // example, phase 1.7 lights the middle dot.
    Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(3) { i ->
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(OnDarkTextMuted.copy(alpha = if (phase.toInt() == i) 1f else 0.4f))
            )
        }
    }
}
