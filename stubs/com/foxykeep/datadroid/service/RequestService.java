// Stands in for the DataDroid request library (customised fork): the Service that runs each
// started request's Operation on worker threads and hands the outcome, in-process, to the
// RequestManager on the main thread.
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.exception.RequestCanceledException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RequestService extends Service {

    public static final String EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String EXTRA_REQUEST_ID = "com.foxykeep.datadroid.extra.requestId";
    public static final String EXCEPTION_KEY = "com.foxykeep.datadroid.extra.exception";

    public interface Operation {
        Bundle execute(Context context, Request request)
                throws ConnectionException, DataException, CustomRequestException, InterruptedException;
    }

    /** Runs until it posts an Operation to the channel; that one's result is the request's. */
    public interface DelayedResponseOperation {
        void execute(Context context, Request request, ResponseChannel responseChannel)
                throws ConnectionException, DataException, CustomRequestException;
    }

    public interface ResponseChannel {
        /** Runs the operation on the calling thread, which must not be the main one. */
        void post(Operation operation);
    }

    private static final class Job {
        final Request request;
        final long id;
        Thread thread;
        boolean canceled;

        Job(Request request, long id) {
            this.request = request;
            this.id = id;
        }
    }

    private static final ExecutorService sPool = Executors.newCachedThreadPool();
    private static final ArrayList<Job> sJobs = new ArrayList<Job>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mRunning;

    public abstract Operation getOperationForType(int requestType);

    /**
     * Interrupts the thread running an equal request; one not yet started is not run. The managers stop counting
     * it as running, so an equal request executed after this starts anew.
     */
    public static void cancelRequest(Request request) {
        synchronized (sJobs) {
            for (Job job : sJobs) {
                if (job.request.equals(request)) {
                    job.canceled = true;
                    if (job.thread != null) job.thread.interrupt();
                }
            }
        }
        RequestManager.cancel(request);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        intent.setExtrasClassLoader(getClassLoader());
        final Job job = new Job((Request) intent.getParcelableExtra(EXTRA_REQUEST), intent.getLongExtra(EXTRA_REQUEST_ID, 0));
        job.canceled = RequestManager.isCanceled(job.id);
        synchronized (sJobs) {
            sJobs.add(job);
        }
        mRunning++;
        sPool.execute(new Runnable() {
            @Override
            public void run() {
                RequestService.this.run(job, getOperationForType(job.request.getRequestType()), true);
            }
        });
        return START_NOT_STICKY;
    }

    private void run(final Job job, Operation operation, boolean first) {
        Bundle data = null;
        Exception error = null;
        try {
            if (first && operation instanceof DelayedResponseOperation) {
                ((DelayedResponseOperation) operation).execute(getApplicationContext(), job.request, new ResponseChannel() {
                    @Override
                    public void post(Operation posted) {
                        run(job, posted, false);
                    }
                });
                return;
            }
            synchronized (sJobs) {
                if (job.canceled) throw new RequestCanceledException();
                job.thread = Thread.currentThread();
            }
            data = operation.execute(getApplicationContext(), job.request);
        } catch (Exception e) {
            error = e;
        }
        synchronized (sJobs) {
            sJobs.remove(job);
            job.thread = null;
            Thread.interrupted();
        }
        if (error instanceof InterruptedException || error != null && job.canceled) {
            error = new RequestCanceledException();
        }
        if (error instanceof CustomRequestException) {
            data = onCustomRequestException(job.request, (CustomRequestException) error);
        } else if (error instanceof DataException
                || error instanceof RuntimeException && !(error instanceof RequestCanceledException)) {
            onDataRequestException(job.request, error);
        }
        if (error != null) {
            if (data == null) data = new Bundle();
            onSendResultWithException(data, error);
        }
        final Bundle resultData = data;
        final Exception resultError = error;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestManager.deliverResult(job.id, resultData, resultError);
                if (--mRunning == 0) stopSelf();
            }
        });
    }

    protected void onDataRequestException(Request request, Exception e) {
    }

    /** The returned Bundle (null allowed) is handed to onRequestCustomError. */
    protected Bundle onCustomRequestException(Request request, CustomRequestException e) {
        return null;
    }

    /** Called for every failed result before it is handed over. */
    protected void onSendResultWithException(Bundle data, Exception e) {
        data.putSerializable(EXCEPTION_KEY, e);
    }
}
