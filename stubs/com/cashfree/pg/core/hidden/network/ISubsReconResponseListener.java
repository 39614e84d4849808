// Stand-in for the payment SDK (a billing service that can't be had here): only the members the app calls.
// It answers unpaid: no checkout or reconciliation ever reports a payment as made.
package com.cashfree.pg.core.hidden.network;

import com.cashfree.pg.core.hidden.network.response.models.SubsReconResponse;

public interface ISubsReconResponseListener {
    void onSuccess(SubsReconResponse subsReconResponse);

    void onFailure();
}
