/*
 * Schedules each job with the system JobScheduler, using a Context taken from Koin on every call,
 * and returns the scheduler's result code.
 */
package util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import kotlin.jvm.internal.Reflection;

import app.di3.KoinPropertyHost;
import app.jobs.JobDispatcher;

/**
 * Hands jobs to the platform JobScheduler of the AML container's context.
 */
public final class JsonParser implements JobDispatcher, KoinPropertyHost {
    @Override
    public int schedule(JobInfo job) {
        Context context = (Context) getKoin().get(Reflection.getOrCreateKotlinClass(Context.class), null, null);
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }
}
