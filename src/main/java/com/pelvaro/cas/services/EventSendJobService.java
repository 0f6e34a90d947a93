/*
 * A scheduled Android JobService that pushes stored events for every saved authorization.
 * scheduleJob registers a persisted periodic job under id 1000002 and stores the configuration in
 * its extras. onStartJob rebuilds that configuration, creates an EventSendHelper and starts an
 * RxJava chain. The chain emits each authorization, looks up its events by the authorization's
 * type, and sends each non-empty group through the helper. The returned flags are ORed into
 * anySent, which becomes the retry argument to jobFinished on completion. The chain's disposable
 * is kept in subscriptions so onStopJob can cancel it.
 */
package com.pelvaro.cas.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;
import android.util.Pair;

import app.prefs.PreferenceStore;

import com.pelvaro.cas.database.AppDatabase;
import datastore.DataStoreProvider;

import cas.CasConfiguration;

import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.database.entity.Event;

import java.util.List;

import io.reactivex.observers.DisposableObserver;

import net.evsarix.api.ProviderRegistry;
import net.evsarix.api.ProviderSource;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.CompositeDisposable;

import client.HttpClientImpl;

public class EventSendJobService extends JobService {

    private static final String LOG_TAG = "CAS-EventSendService";
    /**
     * These keys carry the configuration from scheduleJob to onStartJob and loadConfig. All three
     * must be present, or the default configuration is used.
     */
    private static final String KEY_RETRY_TIME = "EventSendJobService.KEY_RETRY_TIME";
    private static final String KEY_MAX_LIMIT = "EventSendJobService.KEY_MAX_LIMIT";
    private static final String KEY_SEND_DEVICE_INFO = "EventSendJobService.KEY_SEND_DEVICE_INFO";

    EventSendHelper sender;
    AppDatabase dataStore;
    /**
     * Collects the flags returned by sendEvents2 across authorizations; a single true makes the
     * finished job ask for a retry.
     */
    boolean anySent;
    private CompositeDisposable subscriptions = new CompositeDisposable();
    ProviderSource schedulers;


    @Override
    public boolean onStartJob(final JobParameters params) {

        Log.d(LOG_TAG, "onStartJob called");
        schedulers = ProviderRegistry.getInstance();
        dataStore = DataStoreProvider.getInstance(this);

        CasConfiguration casConfig;

        PersistableBundle extras = params.getExtras();
        // If any one key is missing, every value falls back to the default configuration rather
        // than mixing stored and default values.
        if (extras.containsKey(KEY_RETRY_TIME) && extras.containsKey(KEY_MAX_LIMIT) && extras.containsKey(KEY_SEND_DEVICE_INFO)) {

            casConfig = new CasConfiguration(extras.getInt(KEY_MAX_LIMIT),
                    extras.getLong(KEY_RETRY_TIME), extras.getInt(KEY_SEND_DEVICE_INFO) == 1);

        } else {
            casConfig = new CasConfiguration();
        }

        sender = new EventSendHelper(this, casConfig, new HttpClientImpl(), dataStore);
        subscriptions.add(sendEventsObservable(params));
        // Returning true tells JobScheduler the work continues on other threads; the job stays
        // running until completeJob calls jobFinished.
        return true;

    }

    /**
     * Null parameters are ignored, in which case no jobFinished call is made.
     */
    private void completeJob(JobParameters params, boolean retry) {

        if (params != null) {
            jobFinished(params, retry);
        }
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.d(LOG_TAG, "On Stop Called");
        // After disposal the observer receives no further calls, so finishJob is not reached.
        // Returning true asks JobScheduler to reschedule the stopped job.
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
        return true;
    }

    Observable fetchAuthorizationsObservable(final Context context) {
        return Observable.create(emitter -> fetchAuthorizations(context, emitter));
    }

    Observable fetchEventsObservable(final Authorization authorization) {

        return Observable.create(emitter -> fetchEvents(authorization, emitter));

    }

    /**
     * Emits each authorization from the DAO and then completes. With none, it completes without
     * emitting, so the chain finishes with anySent unchanged.
     */
    private void fetchAuthorizations(Context context, ObservableEmitter stateListener) {

        if (stateListener.isDisposed()) {
            return;
        }

        List<Authorization> authorizations = dataStore.getAuthorizationDao().getAllAuthorizations(context);
        if (authorizations != null && authorizations.size() > 0) {

            for (Authorization auth : authorizations) {
                stateListener.onNext(auth);
            }

        } else {
            Log.i(LOG_TAG, "No valid authorization");
        }

        stateListener.onComplete();

    }

    private void fetchEvents(Authorization authorization, ObservableEmitter stateListener) {

        // The authorization's type serves as the tracker id of its events. The disposed check
        // comes after the query, so a cancelled chain still runs one query but emits nothing.
        List<Event> events = dataStore.getEventDao().queryByTrackerId(authorization.getType());
        if (stateListener.isDisposed()) {
            return;
        }

        if ((events != null) && (events.size() > 0)) {
            Log.i(LOG_TAG, "Fetched events for authorization,  id : " + authorization.getId() + ", count : " + events.size());
            // Only non-empty lists are emitted, so sendEvents2 never reaches its empty-list case
            // from this path.
            stateListener.onNext(new Pair<>(authorization, events));
        } else {
            Log.i(LOG_TAG, "No events available for authorization,  id : " + authorization.getId());
        }

        stateListener.onComplete();

    }


    /**
     * Unwraps the pair built in fetchEvents; the result is sendEvents2's retry flag.
     */
    private Boolean sendEvents(final Pair<Authorization, List<Event>> authAndEvents) {

        return sender.sendEvents2(authAndEvents.first, authAndEvents.second);

    }


    /**
     * subscribeOn sets the thread for the source, and map sits before observeOn, so fetching and
     * sending both run on the data provider's scheduler. Only the observer callbacks switch to the
     * network provider. The cast works because subscribeWith returns the observer it was given.
     */
    DisposableObserver sendEventsObservable(final JobParameters params) {

        return (DisposableObserver) fetchAuthorizationsObservable(this)
                .flatMap(auth -> fetchEventsObservable((Authorization) auth))
                .map(authAndEvents -> sendEvents((Pair<Authorization, List<Event>>) authAndEvents))
                .subscribeOn(schedulers.getDataProvider())
                .observeOn(schedulers.getNetworkProvider())
                .subscribeWith(new DisposableObserver() {
                    public void onResult(Boolean authSuccess) {
                        anySent |= authSuccess;
                    }

                    @Override
                    public void onComplete() {
                        Log.d(LOG_TAG, "Event send complete!!");
                        finishJob(EventSendJobService.this, params, anySent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Error while sending events : \n" + e.getMessage());
                        // Exceptions that sendEvents2 does not catch, such as runtime exceptions,
                        // end the chain here, and the job is finished with a retry request.
                        finishJob(EventSendJobService.this, params, true);
                    }

                    @Override
                    public void onNext(Object result) {
                        onResult((Boolean) result);
                    }
                });
    }

    /**
     * Reads the configuration back from the pending job with id 1000002. Returns null when there
     * is no scheduler service, no pending job, or an incomplete set of extras.
     */
    public static CasConfiguration loadConfig(Context context) {

        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = null;
        if (js != null) {
            // Must match the id used in scheduleJob.
            jobInfo = js.getPendingJob(1000002);
        }

        CasConfiguration casConfig = null;
        if (jobInfo != null) {
            PersistableBundle extras = jobInfo.getExtras();
            if (extras.containsKey(KEY_MAX_LIMIT) && extras.containsKey(KEY_RETRY_TIME) && extras.containsKey(KEY_SEND_DEVICE_INFO)) {
                casConfig = new CasConfiguration(extras.getInt(KEY_MAX_LIMIT), extras.getLong(KEY_RETRY_TIME), extras.getInt(KEY_SEND_DEVICE_INFO) == 1);
            }
        }

        return casConfig;
    }

    public static void scheduleJob(Context context, CasConfiguration casConfig) {

        Log.d(LOG_TAG, "Scheduling EventSendJobService, " + casConfig);
        ComponentName serviceName = new ComponentName(context, EventSendJobService.class);

        if (casConfig == null) {
            casConfig = new CasConfiguration();
        }
        PersistableBundle bundle = new PersistableBundle();
        bundle.putLong(KEY_RETRY_TIME, casConfig.getRetryTimeInMillis());
        bundle.putInt(KEY_MAX_LIMIT, casConfig.getMaxEventCount());
        bundle.putInt(KEY_SEND_DEVICE_INFO, casConfig.isSendDeviceInfo() ? 1 : 0);
        // Reusing id 1000002 makes a new schedule replace any existing job with that id. The retry
        // time also serves as the period. The backoff base is 2 * 60 * 1000 = 120000 ms and grows
        // exponentially after each retry request.
        JobInfo task = new JobInfo.Builder(1000002, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(2 * 60 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPeriodic(casConfig.getRetryTimeInMillis())
                .setPersisted(true)
                .setExtras(bundle)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            int result = jobScheduler.schedule(task);
            if (result != JobScheduler.RESULT_SUCCESS) {
                Log.e(LOG_TAG, "Schedule periodic failed");
            } else {
                Log.d(LOG_TAG, "EventSendJobService scheduled successfully");
                // The preference flag is set only when scheduling succeeded.
                PreferenceStore.getInstance(context).setEventSendServiceScheduled(true);
            }
        } else {
            Log.e(LOG_TAG, "JobScheduler is null");
        }
    }

    /**
     * Static bridge that lets the anonymous observer finish the job through the service instance
     * it is passed.
     */
    static void finishJob(EventSendJobService context, JobParameters jobParameters, boolean retry) {
        context.completeJob(jobParameters, retry);
    }

}
