/*
 * Holds reusable composable lambdas for the AI tutor chat screen: a retry label, an input
 * placeholder, several small icons, a typing-indicator list item and the top-bar title. Each is a
 * stateless value stored in an object, so it is created once when the object is initialized and
 * shared by every caller that passes it as slot content. Colors read from MaterialTheme are
 * resolved when the lambda runs, so they follow the theme around the caller, while the theme
 * constants stay fixed.
 */
package com.example.ui.screens.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BentoBlueLight
import com.example.ui.theme.BentoBluePrimary
import com.example.ui.theme.OnDarkTextMuted
import com.example.ui.theme.StatusSuccess

object ComposableSingletonsAiTutorScreenKt {
    @JvmField
    val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Retry",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    @JvmField
    val inputPlaceholder: @Composable () -> Unit = @Composable {
        Text(text = "Ask Intern X Mentor anything...", color = OnDarkTextMuted, fontSize = 14.sp)
    }

    @JvmField
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }

    @JvmField
    val clearContextIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Clear Context",
            modifier = Modifier.size(14.dp),
            tint = OnDarkTextMuted
        )
    }

    @JvmField
    val typingIndicatorItem: @Composable LazyItemScope.() -> Unit = @Composable {
        TypingIndicatorDots()
    }

    @JvmField
    val dismissIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Close,
            "Dismiss",
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    @JvmField
    val clearChatIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = "Clear Chat",
            tint = OnDarkTextMuted
        )
    }

    // Top bar title: gradient avatar with the mentor name and an online status line
    @JvmField
    val topBarTitle: @Composable () -> Unit = @Composable {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background so the gradient is painted only inside the circle; if
            // background came first, a square would show.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(BentoBluePrimary, BentoBlueLight))),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Psychology,
                    contentDescription = "AI Icon",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Intern X Mentor",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 6.dp status dot uses the same clip-then-background order to stay round.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(StatusSuccess)
                    )
                    // This fixed 4.dp gap keeps the dot apart from the status text, because the
                    // inner Row uses Start arrangement and adds no spacing of its own.
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = "Online • Intern X Mentor", color = OnDarkTextMuted, fontSize = 11.sp)
                }
            }
        }
    }
}
