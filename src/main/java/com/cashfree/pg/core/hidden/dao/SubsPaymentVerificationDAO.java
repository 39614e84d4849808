/*
 * Polls a subscription payment's reconciliation status and reports it through PollingListener.
 * startSubsRecon builds a CountDownTimer that calls getSubsReconData every five seconds.
 * getSubsReconData turns each repo response into complete, fail or pending. A complete or fail
 * result stops the timer, while a pending result lets polling continue. SubsReconRepo is shared by
 * every call, and the timer cancels its request before each new poll.
 */
package com.cashfree.pg.core.hidden.dao;

import android.os.CountDownTimer;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.hidden.network.ISubsReconResponseListener;
import com.cashfree.pg.core.hidden.network.response.models.SubsReconResponse;
import com.cashfree.pg.core.hidden.repo.SubsReconRepo;
import com.cashfree.pg.core.hidden.utils.ValidationUtil;
import com.cashfree.pg.network.INetworkChecks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class SubsPaymentVerificationDAO {
    private final SubsReconRepo subsReconRepo;

    public SubsPaymentVerificationDAO(ExecutorService executorService, INetworkChecks networkChecks) {
        subsReconRepo = new SubsReconRepo(executorService, networkChecks);
    }

    /**
     * The returned timer is not started, so the caller must call start(). For example,
     * timerInMinutes 2 gives 120000 ms at 5000 ms intervals, which is about 24 polls.
     */
    public CountDownTimer startSubsRecon(CFSession cfSession, int timerInMinutes, PollingListener pollingListener) {
        return new CountDownTimer(TimeUnit.MINUTES.toMillis(timerInMinutes), TimeUnit.SECONDS.toMillis(5)) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Cancels the repo request still running from the previous tick before a new one
                // is sent.
                subsReconRepo.cancel();
                getSubsReconData(cfSession, new PollingListener() {
                    @Override
                    public void onComplete() {
                        pollingListener.onComplete();
                        // Here cancel() belongs to the CountDownTimer and stops further ticks once
                        // the result is final.
                        cancel();
                    }

                    @Override
                    public void onPending() {
                        pollingListener.onPending();
                    }

                    @Override
                    public void onFail() {
                        pollingListener.onFail();
                        cancel();
                    }
                });
            }

            @Override
            public void onFinish() {
                // On timeout only the repo request is cancelled, and pollingListener gets no
                // callback.
                subsReconRepo.cancel();
            }
        };
    }

    public void getSubsReconData(CFSession cfSession, PollingListener pollingListener) {
        ISubsReconResponseListener iReconResponseListener = new ISubsReconResponseListener() {
            @Override
            public void onSuccess(SubsReconResponse subsReconResponse) {
                // SUCCESS maps to complete, statuses that ValidationUtil treats as terminal map to
                // fail, and any other status stays pending.
                if (subsReconResponse.getTxStatus() == TxnState.SUCCESS) {
                    pollingListener.onComplete();
                } else if (ValidationUtil.isSubscriptionTransactionTerminal(subsReconResponse.getTxStatus())){
                    pollingListener.onFail();
                } else {
                    pollingListener.onPending();
                }
            }

            @Override
            public void onFailure() {
                // A failed request counts as fail, which also stops the timer when called from
                // startSubsRecon.
                pollingListener.onFail();
            }
        };

        subsReconRepo.getSubsReconData(cfSession, iReconResponseListener);
    }

    public interface PollingListener {
        void onComplete();
        void onFail();
        void onPending();
    }
}
