// Stand-in for the payment SDK (a billing service that can't be had here): only the members the app calls.
// It answers unpaid: no checkout or reconciliation ever reports a payment as made.
package com.cashfree.pg.core.api;

import com.cashfree.pg.core.api.exception.CFException;

/**
 * Holds one checkout's order id and payment session id, set through the nested builder, whose
 * build throws CFException if either is null or empty; only the order id can be read back.
 */
public final class CFSession {
    public enum Environment { SANDBOX, PRODUCTION }

    private final Environment environment;
    private final String orderId;
    private final String paymentSessionID;

    private CFSession(Environment environment, String orderId, String paymentSessionID) {
        this.environment = environment;
        this.orderId = orderId;
        this.paymentSessionID = paymentSessionID;
    }

    public String getOrderId() {
        return orderId;
    }

    public static final class CFSessionBuilder {
        private Environment environment = Environment.SANDBOX;
        private String orderId;
        private String paymentSessionID;

        public CFSessionBuilder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public CFSessionBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public CFSessionBuilder setPaymentSessionID(String paymentSessionID) {
            this.paymentSessionID = paymentSessionID;
            return this;
        }

        public CFSession build() throws CFException {
            if (orderId == null || orderId.isEmpty()) throw new CFException("orderId is missing");
            if (paymentSessionID == null || paymentSessionID.isEmpty()) throw new CFException("paymentSessionID is missing");
            return new CFSession(environment, orderId, paymentSessionID);
        }
    }
}
