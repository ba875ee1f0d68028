// Stand-in for Google Play services Tasks (not the real library).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
