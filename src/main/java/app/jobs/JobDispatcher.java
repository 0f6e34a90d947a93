/*
 * Hands an Android JobInfo to a scheduler and returns its int result.
 */
package app.jobs;

import android.app.job.JobInfo;

public interface JobDispatcher {
    int schedule(JobInfo job);
}
