// Stands in for the DataDroid request library (customised fork): starts requests in a
// RequestService and hands their outcomes to listeners on the main thread.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.RequestCanceledException;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RequestManager {

    public interface RequestListener {
        void onNewRequest(Request request);

        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);

        void onCancelRequest(Request request);
    }

    /** A running or queued request, or the last outcome of a finished one. */
    private static final class Entry {
        final Request request;
        final long id = sLastId.incrementAndGet();
        final LinkedHashSet<RequestListener> listeners = new LinkedHashSet<RequestListener>();
        Bundle data;
        Exception error;

        Entry(Request request) {
            this.request = request;
        }
    }

    private static final ArrayList<RequestManager> sManagers = new ArrayList<RequestManager>();
    private static final AtomicLong sLastId = new AtomicLong();

    private final Context mContext;
    private final Class<? extends RequestService> mServiceClass;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Entry> mActive = new ArrayList<Entry>();
    /** Cancelled requests whose jobs have not ended yet: no longer running, their listeners get the cancel. */
    private final ArrayList<Entry> mCanceled = new ArrayList<Entry>();
    private final ArrayList<Entry> mCache = new ArrayList<Entry>();
    private final ArrayList<RequestListener> mGlobalListeners = new ArrayList<RequestListener>();

    protected RequestManager(Context context, Class<? extends RequestService> serviceClass) {
        mContext = context.getApplicationContext();
        mServiceClass = serviceClass;
        synchronized (sManagers) {
            sManagers.add(this);
        }
    }

    private static Entry find(List<Entry> entries, Request request) {
        for (Entry entry : entries) {
            if (entry.request.equals(request)) return entry;
        }
        return null;
    }

    /** An equal request already running is not started again; the listener joins it. */
    public void execute(final Request request, RequestListener listener) {
        Entry entry;
        synchronized (this) {
            entry = find(mActive, request);
            if (entry != null) {
                if (listener != null) entry.listeners.add(listener);
                return;
            }
            entry = new Entry(request);
            if (listener != null) entry.listeners.add(listener);
            mActive.add(entry);
        }
        final Entry started = entry;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RequestListener l : listenersOf(started)) l.onNewRequest(request);
            }
        });
        mContext.startService(new Intent(mContext, mServiceClass).putExtra(RequestService.EXTRA_REQUEST, request)
                .putExtra(RequestService.EXTRA_REQUEST_ID, entry.id));
    }

    public synchronized void addRequestListener(RequestListener listener, Request request) {
        Entry entry = find(mActive, request);
        if (entry != null) entry.listeners.add(listener);
    }

    public synchronized void removeRequestListener(RequestListener listener) {
        for (Entry entry : mActive) entry.listeners.remove(listener);
    }

    public synchronized void addGlobalRequestListener(RequestListener listener) {
        if (!mGlobalListeners.contains(listener)) mGlobalListeners.add(listener);
    }

    public synchronized void removeGlobalRequestListener(RequestListener listener) {
        mGlobalListeners.remove(listener);
    }

    public synchronized List<Request> activeRequests() {
        ArrayList<Request> requests = new ArrayList<Request>();
        for (Entry entry : mActive) requests.add(entry.request);
        return requests;
    }

    public synchronized boolean isRequestInProgress(Request request) {
        return find(mActive, request) != null;
    }

    public synchronized boolean hasAnyRunningRequestOfType(int... types) {
        for (Entry entry : mActive) {
            if (entry.request.isOfType(types)) return true;
        }
        return false;
    }

    /** Replays, at once, the last outcome kept for an equal request; nothing if none was kept. */
    public void callListenerWithCachedData(RequestListener listener, Request request) {
        Entry cached;
        synchronized (this) {
            cached = find(mCache, request);
        }
        if (cached != null) notify(listener, cached);
    }

    /** Sets request.exception from the result Bundle of a failed request. */
    protected void restoreRequestException(Request request, Bundle data) {
        request.exception = (Exception) data.getSerializable(RequestService.EXCEPTION_KEY);
    }

    private synchronized ArrayList<RequestListener> listenersOf(Entry entry) {
        LinkedHashSet<RequestListener> all = new LinkedHashSet<RequestListener>(entry.listeners);
        all.addAll(mGlobalListeners);
        return new ArrayList<RequestListener>(all);
    }

    private static ArrayList<RequestManager> managers() {
        synchronized (sManagers) {
            return new ArrayList<RequestManager>(sManagers);
        }
    }

    private static Entry find(List<Entry> entries, long id) {
        for (Entry entry : entries) {
            if (entry.id == id) return entry;
        }
        return null;
    }

    /** Called by RequestService.cancelRequest: equal requests stop running here, an equal one executed later starts anew. */
    public static void cancel(Request request) {
        for (RequestManager manager : managers()) {
            synchronized (manager) {
                for (Iterator<Entry> it = manager.mActive.iterator(); it.hasNext(); ) {
                    Entry entry = it.next();
                    if (entry.request.equals(request)) {
                        it.remove();
                        manager.mCanceled.add(entry);
                    }
                }
            }
        }
    }

    /** Whether the request started under this id was cancelled (RequestService does not run its job then). */
    public static boolean isCanceled(long id) {
        for (RequestManager manager : managers()) {
            synchronized (manager) {
                if (find(manager.mCanceled, id) != null) return true;
            }
        }
        return false;
    }

    /** Called by RequestService on the main thread for the request started under id; error is null for a success. */
    public static void deliverResult(long id, Bundle data, Exception error) {
        for (RequestManager manager : managers()) manager.onResult(id, data, error);
    }

    private void onResult(long id, Bundle data, Exception error) {
        Entry entry;
        ArrayList<RequestListener> listeners;
        boolean canceled;
        synchronized (this) {
            entry = find(mCanceled, id);
            canceled = entry != null;
            if (canceled) {
                // whatever its job gave, a cancelled request ends cancelled and leaves nothing to replay
                mCanceled.remove(entry);
                data = new Bundle();
                error = new RequestCanceledException();
            } else {
                entry = find(mActive, id);
                if (entry == null) return;
                mActive.remove(entry);
            }
            listeners = listenersOf(entry);
            entry.listeners.clear();
            entry.data = data;
            entry.error = error;
            if (entry.request.isMemoryCacheEnabled() && !canceled) {
                mCache.remove(find(mCache, entry.request));
                mCache.add(entry);
                if (mCache.size() > 50) mCache.remove(0);
            }
        }
        if (!canceled) {
            entry.request.exception = null;
            if (error != null) restoreRequestException(entry.request, data);
        }
        for (RequestListener l : listeners) notify(l, entry);
    }

    private static void notify(RequestListener l, Entry entry) {
        Request request = entry.request;
        Exception error = entry.error;
        if (error == null) {
            l.onRequestFinished(request, entry.data);
        } else if (error instanceof ConnectionException) {
            l.onRequestConnectionError(request, ((ConnectionException) error).getStatusCode());
        } else if (error instanceof CustomRequestException) {
            l.onRequestCustomError(request, entry.data);
        } else if (error instanceof RequestCanceledException) {
            l.onCancelRequest(request);
        } else {
            l.onRequestDataError(request);
        }
    }
}
