// Stand-in for the platform's hidden telephony interface, for compiling endCall() only: the SDK's own
// ITelephony (which has no endCall) is the one loaded at run time.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    boolean endCall() throws RemoteException;
}
