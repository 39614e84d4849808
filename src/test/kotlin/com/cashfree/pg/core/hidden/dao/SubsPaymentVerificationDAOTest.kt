/*
 * Drives the subscription polling in SubsPaymentVerificationDAO on a single-thread executor, using
 * Robolectric's paused main looper as the clock. Each test records listener callbacks in a Counts
 * object. poll moves the looper clock forward and then blocks until the executor has run the work
 * that the timer ticks queued, so every assertion reads settled counts. The first test checks that
 * pending reports come every 5 s and stop once the timer ends. The second checks that
 * reconciliation without an order ends in exactly one failure.
 */
package com.cashfree.pg.core.hidden.dao

import android.os.Looper
import com.cashfree.pg.core.api.CFSession
import com.cashfree.pg.network.INetworkChecks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Subscription payment verification polling, run on the payment SDK stand-in (which never reports a payment). */
@RunWith(RobolectricTestRunner::class)
class SubsPaymentVerificationDAOTest {
    /**
     * The executor has one thread and runs tasks in order, so an empty task submitted later
     * finishes only after all earlier work; poll depends on this.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The object has no overrides, so every network check uses the interface's default methods.
     */
    private val dao = SubsPaymentVerificationDAO(executor, object : INetworkChecks {})

    /**
     * Counters are atomic because callbacks run on the executor thread while the test thread reads
     * them. Only complete and fail release done, so pending reports alone never end a wait.
     */
    private class Counts : SubsPaymentVerificationDAO.PollingListener {
        val complete = AtomicInteger()
        val fail = AtomicInteger()
        val pending = AtomicInteger()
        val done = CountDownLatch(1)
        override fun onComplete() { complete.incrementAndGet(); done.countDown() }
        override fun onFail() { fail.incrementAndGet(); done.countDown() }
        override fun onPending() { pending.incrementAndGet() }
    }

    @After
    fun tearDown() {
        // shutdownNow interrupts any polling still running, so the thread does not outlive the
        // test.
        executor.shutdownNow()
    }

    /** Runs the main looper for [seconds], then waits until the executor has run what the ticks gave it. */
    private fun poll(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // The 5 s bound makes a stuck executor fail the test instead of hanging it.
        executor.submit {}.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun pollingReportsPendingEveryFiveSecondsUntilTheTimerEnds() {
        val session = CFSession.CFSessionBuilder()
            .setEnvironment(CFSession.Environment.SANDBOX)
            .setOrderId("order_STU1001_1")
            .setPaymentSessionID("session_abc")
            .build()
        val counts = Counts()
        dao.startSubsRecon(session, 1, counts).start()

        // poll(0) runs only what is already due, so the single pending report here comes from the
        // check made at start.
        poll(0)
        assertEquals(1, counts.pending.get())
        poll(5)
        assertEquals(2, counts.pending.get())
        // At 0 s the count is 1 and at 5 s it is 2. Twelve more 5 s steps reach 65 s, where
        // polling that never stopped would give 14. A count of 11 to 13 shows the timer ended near
        // one minute, with room for where its last tick falls.
        repeat(12) { poll(5) }
        val afterTimer = counts.pending.get()
        assertTrue("about one poll per 5 s in a minute, got $afterTimer", afterTimer in 11..13)
        // Another 30 s must add no report, and no poll may have ended in complete or fail.
        poll(30)
        assertEquals("no polls after the timer ran out", afterTimer, counts.pending.get())
        assertEquals(0, counts.complete.get() + counts.fail.get())
    }

    @Test
    fun reconciliationWithoutAnOrderFails() {
        val counts = Counts()
        // A null session gives no order to reconcile. await returns true only once onFail has
        // released the latch.
        dao.getSubsReconData(null, counts)
        assertTrue(counts.done.await(5, TimeUnit.SECONDS))
        assertEquals(1, counts.fail.get())
        assertEquals(0, counts.complete.get() + counts.pending.get())
    }
}
