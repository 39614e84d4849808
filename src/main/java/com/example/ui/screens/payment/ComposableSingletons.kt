/*
 * Holds fixed pieces of the payment screen as composable lambdas stored in vals, so each is built
 * once and can be handed to a content slot. Lambdas with a RowScope receiver must be called inside
 * a Row, such as a button's content, which lays their children out horizontally. Those without a
 * receiver fit any plain composable slot. None takes parameters or holds state.
 */
package com.example.ui.screens.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.BentoBluePrimary
import com.example.ui.theme.StatusError

object ComposableSingletons {
    object PaymentScreenKt {
        /**
         * Pairs a small spinner with a status message; it builds its own Row, so callers need no
         * RowScope.
         */
        val VerifyingPaymentRow: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = BentoBluePrimary,
                    strokeWidth = 2.dp
                )
                // The 10dp gap keeps the 18dp spinner from touching the message text.
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    "Verifying payment securely with Cashfree...",
                    color = BentoBluePrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        /**
         * Centred alignment with a 16sp line height keeps the text even and compact if it wraps
         * onto two lines in a narrow row.
         */
        val PayWithCardText: @Composable RowScope.() -> Unit = {
            Text(
                "Pay using Card, Net Banking, QR or Other Methods",
                color = BentoBluePrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }

        /**
         * Colours come from MaterialTheme.colorScheme.primary, read during composition, so they
         * follow the caller's theme rather than the fixed BentoBluePrimary used elsewhere.
         */
        val NeedHelpRow: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Info, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Need Help? Contact Support", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }

        /**
         * Uses StatusError for both icon and text so the action stands apart from the
         * primary-coloured rows.
         */
        val LogoutRow: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.ExitToApp, null, modifier = Modifier.size(18.dp), tint = StatusError)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Logout", color = StatusError, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        /**
         * At 32dp it is larger than the 18dp row icons and has no receiver, so it can fill a
         * standalone icon slot.
         */
        val InfoIcon: @Composable () -> Unit = {
            Icon(Icons.Default.Info, null, modifier = Modifier.size(32.dp), tint = BentoBluePrimary)
        }

        val InternXSupportText: @Composable () -> Unit = {
            Text("Intern X Support", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        /**
         * The RowScope receiver lets it be passed wherever a Row-scoped content lambda is
         * expected.
         */
        val CloseText: @Composable RowScope.() -> Unit = {
            Text("Close", fontWeight = FontWeight.Bold)
        }
    }
}
