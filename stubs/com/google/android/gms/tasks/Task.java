// Stand-in for Play services tasks' Task (not the real library): a task that has already
// completed successfully with its result. As with the real one, complete listeners are called on
// the main thread, posted there even when added after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public Exception getException() {
        return null;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        // A successful task never calls its failure listeners.
        return this;
    }
}
