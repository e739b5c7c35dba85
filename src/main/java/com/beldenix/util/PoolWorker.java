/*
 * Thread pool, one per context, that runs Runner tasks and calls their lifecycle hooks. init runs
 * before work starts, terminate runs when run throws, and complete runs on the worker thread
 * followed by uicomplete on the main thread. Each submission stamps the runner with a fresh id
 * from a counter; cancelling clears the id and interrupts the running thread. uicomplete is
 * delivered only if the id is unchanged when the posted callback runs. An activity pause cancels
 * queued runners and removes other queued tasks.
 */
package com.beldenix.util;

import android.os.Handler;
import android.os.Looper;

import com.beldenix.logging.L;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.activity.event.OnPauseEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class PoolWorker extends ThreadPoolExecutor {

    /**
     * Callback holder that callers subclass. The pool sets thread and internalId; run does the
     * work, and the other hooks are called around it.
     */
    public static class Runner implements Runnable {

        protected Thread thread;
        protected Integer internalId = null;

        public Throwable exception;
        public void init() {}
        public void complete() {}
        public void terminate() {} //call for exeptionals

        public void run() {}
        public void uicomplete() {}
    }

    AtomicInteger cnt = new AtomicInteger();
    Handler uiHandler = new Handler(Looper.getMainLooper());

    RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            L.e("");
        }
    };

    public PoolWorker() {
        // The LinkedBlockingQueue is unbounded, so tasks wait in the queue once the single core
        // thread is busy, and at most one task runs at a time.
        super(1, Runtime.getRuntime().availableProcessors(), 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        setRejectedExecutionHandler(rejectHandler);
    }

    public void execute(final Runner runner) {
        // Cancelling first means resubmitting a runner drops its earlier queued or running
        // instance. A uicomplete already posted for the earlier run is then skipped because its id
        // no longer matches.
        cancel(runner);
        runner.internalId = cnt.incrementAndGet();
        super.execute(runner);
    }

    /**
     * Called through RoboGuice event observation when the owning activity pauses.
     */
    void onPause(@Observes OnPauseEvent event) {
        cancelAll();
    }

    @Override
    protected void beforeExecute(Thread t, final Runnable r) {
        if (r instanceof Runner) {
            Runner runner = ((Runner) r);
            runner.thread = t;
            // The exception is reset so that a reused runner does not keep an earlier failure.
            runner.exception = null;
            runner.init();
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (r instanceof Runner) {
            final Runner runner = (Runner) r;
            runner.thread = null;
            if (t != null) {
                runner.exception = t;
                // Clearing the id on failure suppresses any uicomplete still pending from an
                // earlier run of this runner.
                runner.internalId = null;
                runner.terminate();
            } else {
                // The id is captured now, so a cancel or resubmit before the main thread runs the
                // callback makes it skip uicomplete.
                final Integer rid = runner.internalId;
                runner.complete();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (runner.internalId != null && runner.internalId.equals(rid))
                            runner.uicomplete();
                    }
                });
            }
        }
        super.afterExecute(r, t);
    }

    /**
     * Synchronized so that concurrent cancels do not interleave. Interrupting only signals the
     * thread; the task stops only if its run method checks for interruption. remove then drops the
     * runner from the queue if it has not started yet.
     */
    public synchronized void cancel(final Runner runner) {
        runner.internalId = null;
        Thread thread = runner.thread;
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception e) {
                L.e(e);
            }
            runner.thread = null;
        }
        remove(runner);
    }

    public void cancelAll() {
        // Each pass removes the head element, either through cancel or directly, so the loop ends
        // once the queue drains.
        while (!getQueue().isEmpty()) {
            Runnable r = getQueue().peek();
            if (r instanceof Runner) {
                cancel((Runner)r);
            } else {
                getQueue().remove(r);
            }
        }
    }

}
