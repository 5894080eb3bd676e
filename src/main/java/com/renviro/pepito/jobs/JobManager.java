package com.renviro.pepito.jobs;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the jobs it is given one after another, in order, on a background thread.
 */
public class JobManager {

    private final Executor executor = Executors.newSingleThreadExecutor();

    public void add(Runnable job) {
        executor.execute(job);
    }
}
