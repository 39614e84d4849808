// Stand-in for the payment SDK (a billing service that can't be had here): only the members the app calls.
// It answers unpaid: no checkout or reconciliation ever reports a payment as made.
package com.cashfree.pg.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;

public final class CFPaymentGatewayService {
    private static final CFPaymentGatewayService INSTANCE = new CFPaymentGatewayService();
    private CFCheckoutResponseCallback callback;

    private CFPaymentGatewayService() {}

    public static CFPaymentGatewayService getInstance() {
        return INSTANCE;
    }

    public void setCheckoutCallback(CFCheckoutResponseCallback callback) throws CFException {
        if (callback == null) throw new CFException("Checkout callback is null");
        this.callback = callback;
    }

    /** Opens no checkout: the result, always a failure for the order, reaches the callback later. */
    public void doPayment(Context context, CFDropCheckoutPayment payment) throws CFException {
        if (callback == null) throw new CFException("Checkout callback is not set");
        final CFCheckoutResponseCallback target = callback;
        final String orderId = payment.getSession().getOrderId();
        new Handler(Looper.getMainLooper()).post(() -> target.onPaymentFailure(
                new CFErrorResponse("Payment was not completed. Order " + orderId + " is unpaid."), orderId));
    }
}
