// Stand-in for the payment SDK (a billing service that can't be had here): only the members the app calls.
// It answers unpaid: no checkout or reconciliation ever reports a payment as made.
package com.cashfree.pg.core.api.utils;

public class CFErrorResponse {
    private final String message;

    public CFErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
