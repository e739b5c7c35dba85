// Stand-in for Google Play services (the real client needs the Google Play services app): task listener.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
