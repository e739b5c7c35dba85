/*
 * Checks PoolWorker's handling of a runner executed again while it still runs: the second call
 * must not be lost, and must run after the first run ends with the input current at that time. Two
 * latches fix the order: started lets the test change the query only once the first run has begun,
 * and release lets that run finish.
 */
package com.beldenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolWorkerTest {

    /** A search typed while the last one is still sorted is sorted too once that run ends. */
    @Test
    public void aRunnerExecutedAgainWhileItRunsRunsAgainWithTheNewInput() throws Exception {
        PoolWorker pool = new PoolWorker();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A one-element array, so the anonymous runner reads whatever the test stored last.
        String[] query = {"ne"};
        // A thread-safe list, because runs add to it from pool threads while the test reads it.
        List<String> sorted = new CopyOnWriteArrayList<>();
        PoolWorker.Runner sorter = new PoolWorker.Runner() {
            @Override
            public void run() {
                sorted.add(query[0]);
                started.countDown();
                // like the app's sorters, it runs on when interrupted
                while (release.getCount() > 0) Thread.yield();
            }
        };
        // The runner adds "ne" and then spins until it is released.
        pool.execute(sorter);
        started.await();
        query[0] = "new";
        pool.execute(sorter);
        release.countDown();
        pool.shutdown();
        // shutdown lets queued work finish. A true result means both runs ended, and the list
        // order shows the rerun saw "new".
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(List.of("ne", "new"), sorted);
    }
}
