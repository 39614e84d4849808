/*
 * Apart from the flag for the support dialog, the screen holds no state. Everything shown comes
 * from PaymentUiState, and every action is a callback supplied by the caller. The fee section, the
 * statuses and the messages are read directly from uiState. canPay combines canAttemptPayment with
 * the loading and verifying flags and gates the three pay buttons, while Refresh Status, help and
 * logout stay enabled. formatAmount writes each amount with its currency.
 */
package com.example.ui.screens.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PaymentUiState
import com.example.ui.screens.payment.ComposableSingletons.PaymentScreenKt.CloseText
import com.example.ui.screens.payment.ComposableSingletons.PaymentScreenKt.InfoIcon
import com.example.ui.screens.payment.ComposableSingletons.PaymentScreenKt.InternXSupportText
import com.example.ui.screens.payment.ComposableSingletons.PaymentScreenKt.LogoutRow
import com.example.ui.screens.payment.ComposableSingletons.PaymentScreenKt.NeedHelpRow
import com.example.ui.screens.payment.ComposableSingletons.PaymentScreenKt.PayWithCardText
import com.example.ui.screens.payment.ComposableSingletons.PaymentScreenKt.VerifyingPaymentRow
import com.example.ui.theme.StatusError
import java.util.Locale

/**
 * Payment gate shown while the dashboard is locked: fee, statuses and messages from the view
 * model's state, and the ways to pay. Pay buttons are disabled while an order or verification is
 * in progress.
 */
@Composable
fun PaymentScreen(
    uiState: PaymentUiState,
    onMakePayment: () -> Unit,
    onPayInApp: () -> Unit,
    onCheckStatus: () -> Unit,
    onLogout: () -> Unit,
    onPayWithSdk: () -> Unit
) {
    // remember keeps the dialog open across recompositions. The flag is local to this screen and
    // is not part of PaymentUiState.
    var showSupport by remember { mutableStateOf(false) }
    // All three conditions must hold. For example, canAttemptPayment true with isVerifying true
    // gives false, which disables every pay button.
    val canPay = uiState.canAttemptPayment && !uiState.isLoading && !uiState.isVerifying

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Complete your payment", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // A blank domain hides the line completely.
            if (uiState.domain.isNotBlank()) {
                Text("Domain: ${uiState.domain}")
            }

            // The fee spinner and the fee error do not depend on the amount block below, so they
            // can appear alongside the amounts.
            if (uiState.isFeeLoading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Loading fee...")
                }
            }
            uiState.feeError?.let { Text(it, color = StatusError) }
            // The whole fee block is drawn only when the payable amount is positive. At 0.0 or
            // below, none of its lines appear.
            if (uiState.payableAmount > 0.0) {
                // The original fee is shown only when it is higher than the payable amount. For
                // example, 1000.0 against 799.0 is shown, while an equal value is hidden.
                if (uiState.originalPrice > uiState.payableAmount) {
                    Text("Original fee: ${formatAmount(uiState.currency, uiState.originalPrice)}")
                }
                // The offer fee is shown whenever it is positive, even when it equals the payable
                // amount.
                if (uiState.offerPrice > 0.0) {
                    Text("Offer fee: ${formatAmount(uiState.currency, uiState.offerPrice)}")
                }
                Text(
                    "Payable amount: ${formatAmount(uiState.currency, uiState.payableAmount)}",
                    fontWeight = FontWeight.Bold
                )
                // savings is taken from the state as it is and is not worked out from the prices
                // here.
                if (uiState.savings > 0.0) {
                    Text("You save: ${formatAmount(uiState.currency, uiState.savings)}")
                }
            }

            Text("Payment status: ${uiState.paymentStatus}")
            Text("Account status: ${uiState.accountStatus}")
            // This spinner is separate from the fee spinner above and does not affect canPay.
            if (uiState.isStatusLoading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Checking status...")
                }
            }
            // The payment message, the general message and the error are independent, so any
            // combination of them can be shown at once.
            uiState.paymentMessage?.let { Text(it) }
            uiState.message?.let { Text(it) }
            uiState.error?.let { Text(it, color = StatusError) }

            if (uiState.isVerifying) {
                VerifyingPaymentRow()
            }

            // Like the other pay buttons, it is disabled unless canPay holds.
            Button(onClick = onMakePayment, enabled = canPay, modifier = Modifier.fillMaxWidth()) {
                Text("Pay in browser")
            }
            // The in-app web view checkout offers card, net banking, QR and other methods.
            if (uiState.isWebViewFallbackEnabled) {
                // This button is composed only when the web view fallback flag is set. When it is
                // shown, it is still gated by canPay.
                OutlinedButton(
                    onClick = onPayInApp,
                    enabled = canPay,
                    modifier = Modifier.fillMaxWidth(),
                    content = PayWithCardText
                )
            }
            OutlinedButton(onClick = onPayWithSdk, enabled = canPay, modifier = Modifier.fillMaxWidth()) {
                Text("Pay with UPI")
            }
            // Not gated by canPay, so the status can be refreshed while a payment is being
            // verified.
            OutlinedButton(onClick = onCheckStatus, modifier = Modifier.fillMaxWidth()) {
                Text("Refresh Status")
            }

            // Opening help only sets the local flag. The dialog itself is drawn below, outside the
            // Surface.
            TextButton(onClick = { showSupport = true }, content = NeedHelpRow)
            TextButton(onClick = onLogout, content = LogoutRow)
        }
    }

    // The dialog is composed only while showSupport is true. Dismissing it and tapping Close both
    // clear the flag.
    if (showSupport) {
        AlertDialog(
            onDismissRequest = { showSupport = false },
            confirmButton = { TextButton(onClick = { showSupport = false }, content = CloseText) },
            icon = InfoIcon,
            title = InternXSupportText,
            text = {
                Text("If money was deducted but your status has not changed, do not pay again. Tap Refresh Status, or contact the Intern X support team with your student ID.")
            }
        )
    }
}

/**
 * Whole amounts are written without decimals, and other amounts with two decimals using Locale.US,
 * so the separator is always a point. For example, ("USD", 799.0) gives "USD 799" and ("USD",
 * 799.5) gives "USD 799.50".
 */
private fun formatAmount(currency: String, amount: Double): String =
    if (amount % 1.0 == 0.0) "$currency ${amount.toLong()}" else "$currency ${String.format(Locale.US, "%.2f", amount)}"
