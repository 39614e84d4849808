/*
 * Matches "Paid" without regard to case, so any other text or null gives false.
 */
package com.example.ui.screens.payment

fun isPaymentUnlocked(paymentStatus: String?): Boolean = paymentStatus.equals("Paid", ignoreCase = true)
