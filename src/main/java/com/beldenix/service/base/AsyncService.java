/*
 * Runs a started service's intents one at a time on its own HandlerThread, off the main thread,
 * and lets subclasses queue more work on that same thread. onCreate injects members and starts the
 * thread. onStartCommand wraps each intent in a runnable that calls onHandleIntent, logs any
 * exception, and calls onIdle when nothing else is queued. onDestroy drops pending work and waits
 * for the thread to end. The post methods rely on onCreate having run first.
 */
package com.beldenix.service.base;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.beldenix.logging.L;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

public abstract class AsyncService extends Service implements RoboContext {

	private final IBinder mBinder = new LocalBinder();
	protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();
	private String mName;
	private HandlerThread mServiceThread;
	/**
	 * Volatile because it is set in onCreate and then read from whatever thread calls the post
	 * methods, including the worker thread itself.
	 */
	private volatile Handler mServiceHandler;

	public AsyncService(String name) {
		this.mName = name;
	}

	public class LocalBinder extends Binder {
	}

	/**
	 * Called on the service worker thread with the intent that started the service.
	 */
	protected abstract void onHandleIntent(Intent intent);

	protected void onIdle() {

	}

	public void post(Runnable runnable) {
		// Once the thread has quit, the runnable is dropped instead of being queued.
		if (mServiceThread.isAlive()) {
			mServiceHandler.post(runnable);
		}
	}

	public void postDelayed(Runnable runnable, int delay) {
		if (mServiceThread.isAlive()) {
			mServiceHandler.postDelayed(runnable, delay);
		}
	}

	public void postAt(Runnable runnable, long time) {
		if (mServiceThread.isAlive()) {
			mServiceHandler.postAtTime(runnable, time);
		}
	}

	public void removeCallback(Runnable runnable) {
		mServiceHandler.removeCallbacks(runnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RoboGuice.getInjector(this).injectMembers(this);
		mServiceThread = new HandlerThread("IntentService[" + mName + "]", android.os.Process.THREAD_PRIORITY_DEFAULT);
		mServiceThread.start();
		mServiceHandler = new Handler(mServiceThread.getLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		post(new Runnable() {

			@Override
			public void run() {
				try {
					L.d("Enter handler "+ (intent == null ? "" : intent.getAction()));
					onHandleIntent(intent);
				} catch (Exception e) {
					L.e(e);
				} finally {
					// Posted runnables travel as messages with what 0, so onIdle runs only when no
					// other posted work is waiting behind this one.
					if (!mServiceHandler.hasMessages(0)) {
						onIdle();
					}
					L.d("Exit handler");
				}
			}
		});
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mServiceHandler.removeCallbacksAndMessages(null);
		try {
			// quit stops the looper without running leftover messages, and join blocks until any
			// runnable already in progress has finished.
			mServiceThread.quit();
			mServiceThread.join();
		} catch (Exception e) {
			L.e(e);
		}
		RoboGuice.destroyInjector(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}
}
