// Stand-in for Google Play services' tasks (an ad service, not rebuilt): an already finished
// task that holds a result or a failure.
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;
    final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception failure) {
        return new Task<>(null, failure);
    }
}
