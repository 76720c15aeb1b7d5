// Stand-in for Google Play services' tasks (an ad service, not rebuilt).
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    /** The task's result, or its failure wrapped in an ExecutionException. */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        if (task.failure != null) throw new ExecutionException(task.failure);
        return task.result;
    }
}
