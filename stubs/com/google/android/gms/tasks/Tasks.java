// Stand-in for the Play services tasks API's Tasks: a task already finished with a result, whose
// success listeners run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
                // The activity is ignored; Play services instead removes activity-scoped listeners
                // when that activity stops.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
                return this;
            }

            @Override
            public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
                return this;
            }
        };
    }
}
