/*
 * Tracks the requests one context starts through the shared request manager in two lists:
 * requestList for requests handed to the manager, and pendingRequestList for requests that failed
 * with a connection or data error and wait to be retried or cancelled. Results arrive through the
 * RequestListener callbacks, which drop the request from the lists, forward the callback to
 * registered listeners, and then rerun its parent or the pending requests. Activity lifecycle
 * events drive the wiring: pause detaches from the manager, resume reattaches or replays cached
 * results, and save/create keep both lists in the instance-state bundle. Requests can be chained,
 * and a parent is enqueued again only after its child finishes.
 */
package com.beldenix.datadroid;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.foxykeep.datadroid.service.RequestService;
import com.beldenix.BeldenixApplication;
import com.beldenix.datadroid.operation.CheckPermission;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.Login;
import com.beldenix.datadroid.operation.TokenRelogin;
import com.beldenix.events.OnNewRequestCreated;
import com.beldenix.events.OnPermisionRequestEvent;
import com.beldenix.events.OnRequestPendingErrors;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;
import com.google.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.inject.Named;

import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnSaveInstanceStateEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per context, so every component of one activity shares these lists.
 */
@ContextSingleton
public class BeldenixRequestHandler implements RequestManager.RequestListener {
    private static final String SAVED_STATE_REQUEST_LIST = "savedStateRequestList";
    private static final String SAVED_STATE_PENDING_REQUEST_LIST = "savedStatePendingRequestList";
    /**
     * Static, so it is shared by every handler instance; logRequestQueue compares against it to
     * skip logging a queue string identical to the last one logged.
     */
    static String lastRqLog;

    @Inject
    Context context;


    /**
     * Context-scoped manager, so events fired on it reach observers in the same context;
     * globalEventManager is used only for SystemWideEvent payloads.
     */
    EventManager eventManager;


    @Inject
    public BeldenixRequestHandler(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Inject
    @Named("GlobalEventManager")
    private EventManager globalEventManager;

    @Inject
    BeldenixRequestManager requestManager;

    /**
     * Every RequestListener callback is forwarded to each listener here; being a set, one listener
     * added twice is called once.
     */
    protected HashSet<RequestManager.RequestListener> listners = new HashSet<RequestManager.RequestListener>();

    protected ArrayList<Request> requestList = new ArrayList<Request>();
    protected ArrayList<Request> pendingRequestList = new ArrayList<Request>();

    /**
     * Re-entry guard: while cancelPendingRequests or cancelAllRequests is running, a nested call
     * to either, for example from a listener reacting to onCancelRequest, returns at once.
     */
    int canceling = 0;

    Pattern searchPermission;

    {
        searchPermission = Pattern.compile("android.permission.[a-zA-Z_]+");

    }


    /**
     * Returns null for a null bundle or when no exception was stored under the key.
     */
    public static Exception getRequestException(Bundle resultData) {
        if (resultData == null) return null;
        // The key must match the one BeldenixRequestService.onCustomRequestException writes.
        return (Exception) resultData.getSerializable("customException");
    }


    /**
     * Called on resume: requests the manager still runs get this handler reattached, and the
     * others finished while detached, so their cached result is delivered now. The i-- undoes the
     * coming i++ after a removal: for [A, B] with A finished, i goes 0 to -1, A is removed, and
     * the next pass reads B at index 0.
     */
    protected void continueRequests() {
        for (int i = 0; i < requestList.size(); i++) {
            Request r = requestList.get(i);
            if (requestManager.isRequestInProgress(r)) {
                requestManager.addRequestListener(this, r);
            } else {
                L.d("Read cached result for request %s", r);
                i--;
                requestManager.callListenerWithCachedData(this, r);
                requestList.remove(r);
            }
        }
        checkErrors();
    }


    /**
     * True only when failures wait and nothing is running, so the error event is held back until
     * every active request has settled; one pending plus one running gives false.
     */
    public boolean hasPendingErrors() {
        return pendingRequestList.size() > 0 && requestList.size() == 0;
    }

    public void checkErrors() {
        if (hasPendingErrors()) {
            logRequestQueue();
            eventManager.fire(new OnRequestPendingErrors(pendingRequestList));
        }
    }

    /**
     * The first cancelRequest call has already removed r from the lists, so calling it again here
     * finds r untracked, which is what notifies listeners of the cancel; the loop then climbs to
     * each parent so the request waiting for this one is cancelled too.
     */
    private void cancelWithParents(Request r) {
        while (r != null) {
            cancelRequest(r);
            r = BeldenixOperation.getRequestParent(context, r);
        }
    }

    /**
     * Stops the service work if running; returns true only when the request was tracked here, and
     * an untracked request just gets listeners notified.
     */
    public boolean cancelRequest(Request r) {
        if (requestManager.isRequestInProgress(r)) {
            RequestService.cancelRequest(r);
        }
        if (pendingRequestList.contains(r)) {
            pendingRequestList.remove(r);
            cancelWithParents(r);
            return true;
        }
        if (requestList.contains(r)) {
            requestList.remove(r);
            cancelWithParents(r);
            return true;
        }
        onCancelRequest(r);
        return false;
    }

    /**
     * Each cancelRequest removes the head from pendingRequestList, so reading index 0 repeatedly
     * drains the list.
     */
    public void cancelPendingRequests() {
        if (canceling == 0) {
            canceling++;
            try {
                while (!pendingRequestList.isEmpty()) {
                    cancelRequest(pendingRequestList.get(0));
                }
            } finally {
                canceling--;
            }
        }
    }

    /**
     * Iterates array snapshots because cancelRequest removes entries, and their parents, from both
     * lists; iterating the lists themselves would throw ConcurrentModificationException.
     */
    public void cancelAllRequests() {
        if (canceling == 0) {
            canceling++;
            try {
                for (Request r : pendingRequestList.toArray(new Request[pendingRequestList.size()])) {
                    cancelRequest(r);
                }
                for (Request r : requestList.toArray(new Request[requestList.size()])) {
                    cancelRequest(r);
                }
            } finally {
                canceling--;
            }
        }
    }

    /**
     * enqueuRequest removes the head from pendingRequestList, so this loop ends once every pending
     * request has moved to requestList and been executed.
     */
    public void enqueuePendingRequests() {
        while (!pendingRequestList.isEmpty()) {
            enqueuRequest(pendingRequestList.get(0));
        }
    }

    /**
     * Matches are collected first and cancelled afterwards because cancelRequest changes both
     * lists.
     */
    public void cancelRequestType(Integer type) {
        ArrayList<Request> toCancel = new ArrayList<Request>();
        for (Request r : pendingRequestList) {
            if (r.isOfType(type)) {
                toCancel.add(r);
            }
        }
        for (Request r : requestList) {
            if (r.isOfType(type)) {
                toCancel.add(r);
            }
        }
        while (!toCancel.isEmpty()) {
            cancelRequest(toCancel.remove(0));
        }

    }

    protected void onDestroy(@Observes OnDestroyEvent event) {
    }

    /**
     * While paused the manager stops calling back here; results that arrive meanwhile are picked
     * up by continueRequests on resume.
     */
    protected void onPause(@Observes OnPauseEvent event) {
        requestManager.removeRequestListener(this);
    }

    protected void onResume(@Observes OnResumeEvent event) {
        continueRequests();
    }

    /**
     * Both null checks are needed: there may be no bundle, or the bundle may lack either key, and
     * getParcelableArrayList then returns null.
     */
    protected void onCreate(@Observes OnCreateEvent event) {
        Bundle bundle = event.getSavedInstanceState();
        if (bundle != null) {
            requestList = bundle.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
            pendingRequestList = bundle.getParcelableArrayList(SAVED_STATE_PENDING_REQUEST_LIST);
        }
        if (requestList == null) {
            requestList = new ArrayList<Request>();
        }
        if (pendingRequestList == null) {
            pendingRequestList = new ArrayList<Request>();
        }
    }

    protected void onSave(@Observes OnSaveInstanceStateEvent event) {
        event.getSavedInstanceState().putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
        event.getSavedInstanceState().putParcelableArrayList(SAVED_STATE_PENDING_REQUEST_LIST, pendingRequestList);
    }


    public void addRequestListner(RequestManager.RequestListener listener) {
        listners.add(listener);

    }

    public void removeRequestListner(RequestManager.RequestListener listener) {
        listners.remove(listener);

    }

    @Override
    public void onNewRequest(Request request) {
        for (RequestManager.RequestListener listner : listners) {
            listner.onNewRequest(request);
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only requests this handler still counts as running are handled, so a late or foreign
        // callback is ignored.
        if (removeRequest(request)) {
            for (RequestManager.RequestListener listner : listners) {
                listner.onRequestFinished(request, resultData);
            }
            L.d("Request %s is mine", request);
            // A parent is the request that waited for this one, for example the original call held
            // back during a token relogin; without a parent a success is taken as the cue to retry
            // all pending requests.
            Request parent = BeldenixOperation.getRequestParent(context, request);
            if (parent != null) {
                L.d("Request %s has parent request %s", request, parent);
                enqueuRequest(parent);
            } else {
                enqueuePendingRequests();
            }
            // A CheckPermission request carries an event under "EVENT", which is fired once the
            // request finishes: on the global manager for a SystemWideEvent, else on this
            // context's manager.
            if (request.isOfType(CheckPermission.OPCODE)) {
                Serializable event = request.getSerializable("EVENT");
                if (event instanceof SystemWideEvent) {
                    globalEventManager.fire(event);
                } else {
                    eventManager.fire(event);
                }
            }

        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // The failed request is moved to the pending list for a later retry, and checkErrors
        // raises OnRequestPendingErrors once nothing else is running.
        if (removeRequest(request)) {
            newPendingRequest(request);

            for (RequestManager.RequestListener listner : listners) {
                listner.onRequestConnectionError(request, statusCode);
            }
            checkErrors();
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        // Same flow as a connection error: park the request as pending, notify listeners, then
        // check whether the error event is due.
        if (removeRequest(request)) {
            newPendingRequest(request);
            for (RequestManager.RequestListener listner : listners) {
                listner.onRequestDataError(request);
            }
            checkErrors();
        }
    }

    @Override
    public void onCancelRequest(Request request) {
        for (RequestManager.RequestListener listner : listners) {
            listner.onCancelRequest(request);
        }

    }


    /**
     * Excluding Login and TokenRelogin lets a failing relogin reach listeners instead of starting
     * another relogin; on the relogin path listeners are not told of the failure, and the return
     * also skips the permission handling below.
     */
    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        Exception exception = null;
        if (removeRequest(request)) {
            exception = getRequestException(resultData);
            // Auth failure with a refresh token: relogin first, then rerun the failed request as its parent
            if (exception instanceof BeldenixOperation.BeldenixAuthException
                    && !request.isOfType(Login.OPCODE, TokenRelogin.OPCODE) && !Validator.isEmpty(BeldenixOperation.getRefreshToken(context))) {
                enqueuRequest(BeldenixRequestFactory.tokenRelogin(), request);
                return;
            } else {
                for (RequestManager.RequestListener listner : listners) {
                    listner.onRequestCustomError(request, resultData);
                }
            }
        }
        // exception is set only for tracked requests, so a permission prompt is raised only for
        // this handler's requests, after listeners have been notified.
        if (exception != null) {
            L.d("My request %s has exception %s", request, exception.getClass().getSimpleName());
            if (exception instanceof BeldenixOperation.PermissionException) {
                String permission = ((BeldenixOperation.PermissionException) exception).getPermission();
                eventManager.fire(new OnPermisionRequestEvent(request, permission));
            }
        }

    }


    /**
     * True only when nothing is running and nothing waits for retry.
     */
    public boolean isIdle() {
        return pendingRequestList.size() == 0 && requestList.size() == 0;
    }

    public boolean hasNoActiveRequests() {
        return requestList.isEmpty();
    }

    /**
     * Duplicates are removed first so the request is listed once; it is not removed from
     * requestList here, so the callbacks call removeRequest before this.
     */
    public Request newPendingRequest(Request request) {
        if (request == null) L.d("Request is NULL!!!");
        while (pendingRequestList.contains(request)) pendingRequestList.remove(request);

        Request parent = BeldenixOperation.getRequestParent(context, request);
        if (parent != null) {
            L.d("New pending request %s with parent %s", request, parent);
        } else {
            L.d("New pending request %s", request);
        }
        pendingRequestList.add(request);

        return request;
    }

    /**
     * Asks the shared manager, so requests started by other contexts count as well.
     */
    public boolean hasAnyRunningRequestOfType(int... types) {
        return requestManager.hasAnyRunningRequestOfType(types);
    }

    /**
     * Records the parent on the request, then drops the parent from both lists so it neither runs
     * nor is retried on its own; onRequestFinished enqueues it again when this request finishes.
     */
    public Request enqueuRequest(Request request, Request parent) {
        BeldenixOperation.setRequestParent(request, parent);
        if (parent != null) {
            while (requestList.contains(parent)) requestList.remove(parent);
            while (pendingRequestList.contains(parent)) pendingRequestList.remove(parent);
        }
        return enqueuRequest(request);
    }

    /**
     * Returns true only if the request was in requestList; a request found only in the pending
     * list is still removed but yields false, so the callbacks then ignore it.
     */
    protected boolean removeRequest(Request request) {
        boolean rc = false;
        while (requestList.contains(request)) {
            rc = true;
            requestList.remove(request);
        }
        while (pendingRequestList.contains(request)) pendingRequestList.remove(request);
        return rc;
    }

    /**
     * Runs the request only if the manager has no running request of the same type; the request is
     * returned either way, even when it was not executed.
     */
    public Request enqueuCollapsedRequest(Request request) {
        if (!hasAnyRunningRequestOfType(request.getRequestType())) {
            enqueuRequest(request);
        }
        return request;
    }

    /**
     * The request is added to requestList before execute so that removeRequest in the callbacks
     * recognises it as this handler's; the while loops keep it listed once.
     */
    public Request enqueuRequest(Request request) {
        if (request == null) L.d("Request is NULL!!!");
        while (requestList.contains(request)) requestList.remove(request);
        while (pendingRequestList.contains(request)) pendingRequestList.remove(request);

        Request parent = BeldenixOperation.getRequestParent(context, request);
        if (parent != null) {
            L.d("Enqueue request %s with parent %s", request, parent);
        } else {
            L.d("Enqueue request %s", request);
        }
        requestList.add(request);
        eventManager.fire(new OnNewRequestCreated(request));
        requestManager.execute(request, this);
        return request;
    }

    public void logRequestQueue() {
        logRequestQueue(false);
    }

    /**
     * Only in DEBUG_MODE; running entries that the manager still reports in progress get "!",
     * pending entries get "+", and each shows its parent chain, for example "!A<-B +C". force logs
     * even when the string equals lastRqLog.
     */
    protected void logRequestQueue(boolean force) {
        if (BeldenixApplication.DEBUG_MODE) {
            StringBuilder sb = new StringBuilder();
            for (Request r : requestList) {
                if (sb.length() > 0) sb.append(" ");
                if (requestManager.isRequestInProgress(r)) sb.append("!");
                dumpParents(sb, r);
            }
            for (Request r : pendingRequestList) {
                if (sb.length() > 0) sb.append(" ");
                sb.append("+");
                dumpParents(sb, r);
            }
            String queue = sb.toString();
            if (force || !queue.equals(lastRqLog)) {
                L.d("Request queue: %s", queue);
                lastRqLog = queue;
            }
        }
    }

    /**
     * Appends the request name, then each ancestor after "<-", stopping at the first request
     * without a parent: child C with parent B with parent A gives "C<-B<-A".
     */
    private void dumpParents(StringBuilder sb, Request request) {
        while (true) {
            sb.append(request.getName());
            request = BeldenixOperation.getRequestParent(context, request);
            if (request == null) {
                return;
            }
            sb.append("<-");
        }
    }

    /**
     * Returns the handler's own list object, so changes made by a caller change this handler's
     * state.
     */
    public ArrayList<Request> getPendingRequests() {
        return pendingRequestList;
    }

    /**
     * Adopts a request started elsewhere: if it still runs, the handler listens to it and tracks
     * it; otherwise the cached result is delivered at once without adding it to the list.
     */
    public void attachRequest(Request request) {
        if (request == null) return;
        if (!requestList.contains(request)) {
            if (requestManager.isRequestInProgress(request)) {
                requestManager.addRequestListener(this, request);
                requestList.add(request);

            } else {
                requestManager.callListenerWithCachedData(this, request);
            }
        }
    }


}
