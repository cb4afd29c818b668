/*
 * Tests PoolMgr's ordering: a priority task added after a normal one runs first, and a delayed
 * task waits on Android's clock. The test fills the four workers with blocking tasks and queues
 * the three tasks. It then frees one worker so the queue drains through it in order, and finally
 * moves the main looper's clock on for the delayed task.
 */
package com.melritia.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolMgrTest {
    /**
     * Wraps a Runnable as the IAsynchronousCallback that PoolMgr takes.
     */
    private static IAsynchronousCallback task(final Runnable r) {
        return new IAsynchronousCallback() {
            @Override
            public void callback() { r.run(); }
        };
    }

    /** Waits until the latch is down to the given count; returns how many ran meanwhile. */
    private static long waitFor(CountDownLatch latch, long count) throws InterruptedException {
        // Polls at most 200 times at 25 ms each, about 5 s, and stops early once the count is
        // reached; for example, a latch going from 3 to 1 returns 2.
        long start = latch.getCount();
        for (int i = 0; i < 200 && latch.getCount() > count; i++) Thread.sleep(25);
        return start - latch.getCount();
    }

    @Test
    public void priorityTaskRunsBeforeQueuedTasksAndDelayedTaskWaits() throws Exception {
        final CountDownLatch releaseOne = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch busy = new CountDownLatch(4);
        // occupy the four workers; one of them is freed first, so that one worker takes the queue in its order
        for (int i = 0; i < 4; i++) {
            // Only the first blocker waits on releaseOne, so exactly one worker is freed first.
            final CountDownLatch until = i == 0 ? releaseOne : release;
            PoolMgr.addTask(task(new Runnable() {
                public void run() {
                    busy.countDown();
                    try { until.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
            }), "block");
        }
        // All four blockers must be running before the queue is filled; otherwise a free worker
        // could take the normal task before the priority task is added.
        assertTrue(busy.await(10, TimeUnit.SECONDS));

        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(3);
        PoolMgr.addTask(task(new Runnable() { public void run() { order.add("normal"); done.countDown(); } }), "n");
        PoolMgr.addPriorityTask(task(new Runnable() { public void run() { order.add("priority"); done.countDown(); } }), "p");
        final long start = SystemClock.uptimeMillis();
        final long[] delayedAt = new long[1];
        PoolMgr.addTaskDelayed(task(new Runnable() {
            public void run() { delayedAt[0] = SystemClock.uptimeMillis(); done.countDown(); }
        }), 300, "d");
        // While every worker is blocked, nothing queued may run within these 50 ms.
        Thread.sleep(50);
        assertTrue(order.isEmpty());

        releaseOne.countDown();
        // the delay runs on Android's clock, which Robolectric moves on by hand
        waitFor(done, 1);
        // The one left is the delayed task, because Android's clock has not moved yet.
        assertEquals(1, done.getCount());
        // Moving the main looper's clock on by 300 ms, the task's delay, lets the delayed task
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("priority", order.get(0));
        assertEquals("normal", order.get(1));
        // delayedAt is read from uptimeMillis, which idleFor advanced, so the gap is at least the
        // 300 ms delay.
        assertTrue(delayedAt[0] - start >= 300);
        // Frees the other three blockers so they stop holding workers.
        release.countDown();
    }
}
