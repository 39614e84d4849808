/*
 * Opens a non-blank checkout URL in Chrome, then asks the view model to clear it; null or blank
 * URLs are ignored.
 */
package com.example

import com.example.ui.viewmodel.PaymentViewModel

private fun openBrowserCheckout(
    browserCheckoutUrl: String?,
    activity: MainActivity,
    paymentViewModel: PaymentViewModel,
) {
    browserCheckoutUrl?.takeIf { it.isNotBlank() }?.let { url ->
        activity.openCheckoutInChrome(url)
        paymentViewModel.clearBrowserCheckoutUrl()
    }
}
