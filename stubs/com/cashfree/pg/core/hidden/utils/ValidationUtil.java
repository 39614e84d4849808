// Stand-in for the payment SDK (a billing service that can't be had here): only the members the app calls.
// It answers unpaid: no checkout or reconciliation ever reports a payment as made.
package com.cashfree.pg.core.hidden.utils;

import com.cashfree.pg.core.api.state.TxnState;

public final class ValidationUtil {
    private ValidationUtil() {}

    /** A subscription transaction is settled once it is no longer pending. */
    public static boolean isSubscriptionTransactionTerminal(TxnState txnState) {
        return txnState != TxnState.PENDING;
    }
}
