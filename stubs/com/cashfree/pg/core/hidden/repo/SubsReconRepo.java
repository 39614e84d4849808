// Stand-in for the payment SDK (a billing service that can't be had here): only the members the app calls.
// It answers unpaid: no checkout or reconciliation ever reports a payment as made.
package com.cashfree.pg.core.hidden.repo;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.hidden.network.ISubsReconResponseListener;
import com.cashfree.pg.core.hidden.network.response.models.SubsReconResponse;
import com.cashfree.pg.network.INetworkChecks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class SubsReconRepo {
    private final ExecutorService executorService;
    private Future<?> pending;

    public SubsReconRepo(ExecutorService executorService, INetworkChecks networkChecks) {
        this.executorService = executorService;
    }

    /** Cancels the reconciliation still outstanding, if any. */
    public synchronized void cancel() {
        if (pending != null) pending.cancel(true);
        pending = null;
    }

    /** Reconciles the session's order off the caller's thread: the order is never paid, so it stays pending. */
    public synchronized void getSubsReconData(CFSession cfSession, ISubsReconResponseListener listener) {
        if (cfSession == null || cfSession.getOrderId() == null) {
            pending = executorService.submit(listener::onFailure);
            return;
        }
        pending = executorService.submit(() -> listener.onSuccess(new SubsReconResponse(TxnState.PENDING)));
    }
}
