// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener, because
// Play services can't be had here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
