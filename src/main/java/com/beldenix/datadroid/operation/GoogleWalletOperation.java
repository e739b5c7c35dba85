/*
 * Base for operations that need the Play in-app billing service. The three-argument execute binds
 * to the service; once connected it stores the binder interface in billingService, posts this
 * operation to the response channel and then unbinds. The two-argument execute runs the subclass's
 * executeGW only while billingService is set, and throws otherwise, so it cannot run as a plain
 * enclosed operation.
 */
package com.beldenix.datadroid.operation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.beldenix.logging.L;

public abstract class GoogleWalletOperation extends BeldenixOperation implements RequestService.DelayedResponseOperation {

	protected static final String   GOOGLE_WALLET_SERVICE           = "com.android.vending.billing.InAppBillingService.BIND";
	protected static final int      GOOGLE_WALLET_API_VERSION       = 3;
	protected static final String   GOOGLE_WALLET_PURCHASE_TYPE     = "inapp";

	protected IInAppBillingService  billingService;

	public class NoGoogleWalletException extends CustomRequestException {
	}

	@Override
	public Bundle execute(final Context context, final Request request) throws DataException, ConnectionException, CustomRequestException {
		if (billingService != null) {
			try {
				return executeGW(context, request);
			} catch (RemoteException e) {
				L.e(e);
				throw new DataException(e);
			}
		} else {
			throw new DataException("This operation should not be executed as enclosed one");
		}
	}

	@Override
	public void execute(final Context context, final Request request, final RequestService.ResponseChannel responseChannel) throws ConnectionException, DataException,
			CustomRequestException {
		ServiceConnection serviceConnection = new ServiceConnection() {
			private ServiceConnection me;

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				billingService = null;
			}

			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				billingService = IInAppBillingService.Stub.asInterface(service);
				// Keeping this connection in me lets the posting thread unbind the same connection
				// once post has returned.
				me = this;

				// post the response off the main thread
				if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							responseChannel.post(GoogleWalletOperation.this);
							context.unbindService(me);
						}
					}).start();
				} else {
					responseChannel.post(GoogleWalletOperation.this);
					context.unbindService(me);
				}
			}
		};
		// The intent is limited to the Play Store package; if the bind fails, the connection is
		// unbound and NoGoogleWalletException tells the caller billing is unavailable.
		Intent serviceIntent = new Intent(GOOGLE_WALLET_SERVICE);
		serviceIntent.setPackage("com.android.vending");
		if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			context.unbindService(serviceConnection);
			throw new NoGoogleWalletException();
		}
	}

	/**
	 * Subclasses do the billing work here through billingService.
	 */
	protected abstract Bundle executeGW(Context context, Request request) throws DataException, RemoteException, ConnectionException, CustomRequestException;

	protected String getPackageName(final Context context) {
		return context.getPackageName();
	}
}
