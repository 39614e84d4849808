/*
 * Holds four composable lambdas for the main screen: a logo row, a settings button, and the text
 * and icon for the mentor button. As properties of an object they are created once, so every
 * caller gets the same lambda instance on each recomposition. The logo row places an image beside
 * a two-line title column. The settings button draws a muted gear in a 40 dp circle filled with
 * the surface color. The mentor text and icon are both drawn in white.
 */
package com.example.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.BentoSurface
import com.example.ui.theme.OnDarkTextMuted

/**
 * The properties of a Kotlin object are initialized on first access to the object, so each lambda
 * here is a single shared instance.
 */
object ComposableSingletonsMainScreen {
    // 1. Logo row
    val logoRow: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo image is fixed at a 36 dp square, whatever size the drawable has.
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.robosol_logo),
                contentDescription = "Intern X Logo",
                modifier = Modifier.size(36.dp)
            )
            // Leaves a 12 dp gap between the logo and the text column.
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(12.dp))
            // Stacks the two text lines top- and start-aligned, so the smaller subtitle sits
            // directly under the title.
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title is set in bold white at 17 sp with a slight 0.5 sp letter spacing.
                androidx.compose.material3.Text(
                    text = "Intern X",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp
                )
                // The subtitle is smaller at 10 sp, uses the light blue theme color and has wider
                // 1 sp letter spacing.
                androidx.compose.material3.Text(
                    text = "Northwind Labs",
                    color = com.example.ui.theme.BentoBlueLight,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
        }
    }

    // 2. Settings button
    val settingsButton: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(BentoSurface),
            contentAlignment = Alignment.Center
        ) {
            // A 20 dp icon centered in the 40 dp circle leaves 10 dp of surface on each side.
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Settings",
                modifier = Modifier.size(20.dp),
                tint = OnDarkTextMuted
            )
        }
    }

    // 3. Mentor button text
    val mentorText: @Composable () -> Unit = {
        Text(
            text = "Ask Intern X Mentor",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // 4. Mentor button icon
    val mentorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = "Ask Intern X Mentor",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
