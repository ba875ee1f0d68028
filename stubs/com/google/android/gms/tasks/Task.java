// Stand-in for Google Play services Tasks (not the real library): an already completed result.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Calls the listener at once on this thread; Play services runs it later on the main
        // thread.
        listener.onSuccess(result);
        return this;
    }
}
