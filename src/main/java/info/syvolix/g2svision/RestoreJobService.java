/*
 * Runs background job work on a single worker thread and keeps one cancel flag per job so the
 * system can stop it. onStartJob registers a flag under the job's parameters and hands both to
 * BackgroundTaskRunnable. onStopJob and onDestroy set those flags.
 */
package info.syvolix.g2svision;

import app.diagnostics.BackgroundTaskRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RestoreJobService extends JobService {
    public static final int DEFAULT_STATE = 0;
    /**
     * With one thread, jobs that start close together run one after another in submission order
     * rather than in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final HashMap<JobParameters, AtomicBoolean> runningJobs = new HashMap<>();

    @Override
    public boolean onStartJob(JobParameters parameters) {
        AtomicBoolean cancelled = new AtomicBoolean();
        runningJobs.put(parameters, cancelled);
        executor.execute(new BackgroundTaskRunnable(this, cancelled, parameters, 1));
        // Returning true keeps the job active after this method returns while the work continues
        // on the executor.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // remove yields null when no flag is stored for these parameters, so the null check is
        // needed.
        AtomicBoolean cancelled = runningJobs.remove(parameters);
        if (cancelled != null) cancelled.set(true);
        // Reschedule only while boot restore is enabled and fewer than 5 attempts were made
        return getSharedPreferences("boot_restore_v1", MODE_PRIVATE).getBoolean("enabled", false)
                && getSharedPreferences("boot_restore_v1", MODE_PRIVATE).getInt("attempts", 0)
                < 5;
    }

    @Override
    public void onDestroy() {
        for (AtomicBoolean cancelled : runningJobs.values()) cancelled.set(true);
        // shutdownNow interrupts the running task and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }
}
