/*
 * Ends a boot restore job on the main thread. The job's parameters always leave the service's
 * running set, and jobFinished, with the reschedule flag, is reported only when the job was not
 * cancelled.
 */
package app.diagnostics;

import android.app.job.JobParameters;

import info.syvolix.g2svision.RestoreJobService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RestoreJobFinisher implements Runnable {
    public final RestoreJobService service;
    public final JobParameters params;
    public final AtomicBoolean cancelled;
    public final boolean needsReschedule;

    public RestoreJobFinisher(RestoreJobService service, JobParameters params, AtomicBoolean cancelled, boolean needsReschedule) {
        this.service = service;
        this.params = params;
        this.cancelled = cancelled;
        this.needsReschedule = needsReschedule;
    }

    @Override
    public void run() {
        service.runningJobs.remove(params);
        if (!cancelled.get()) service.jobFinished(params, needsReschedule);
    }
}
