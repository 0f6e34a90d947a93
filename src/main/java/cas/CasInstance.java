package cas;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.services.EventSendJobService;

import app.eventbus.ContextEventBus;
import app.eventbus.EventBusQueues;
import app.prefs.PreferenceStore;
import app.storage.BaseAuthorizationDao;

import com.pelvaro.cas.database.AppDatabase;
import datastore.DataStoreProvider;

import net.evsarix.api.CompletionObserver;
import net.evsarix.api.ProviderRegistry;
import net.evsarix.api.ProviderSource;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Process-wide singleton bound to the application context. It relays authorization requests from
 * trackers to the app callback and keeps the event send job's configuration current.
 */
public class CasInstance {

    /**
     * Single CasInstance object, initialized with the application context.
     */
    private static CasInstance instance;

    /**
     * Application context is used for creating new instance of Tracker, scheduling JobService, fetching the current configuration, etc.
     */
    private Context context;

    /**
     * CAS configuration includes product specific configuration, pls refer to CasConfiguration class.
     *
     * @see CasConfiguration
     */
    private CasConfiguration configuration;

    /**
     * Tells whether the event send service is scheduled.
     */
    private PreferenceStore networkManager;

    /**
     * ProviderSource provides the schedulers on which the cas work (db operations, etc) is done and observed.
     */
    private ProviderSource schedulers;

    /**
     * Contains the data store instance holding the authorizations of the trackers.
     */
    private AppDatabase dataStore;

    /**
     * CasCallback passed from the calling app so CAS can request authorizations.
     */
    private CasCallback callback;


    private CasInstance(Context context, CasCallback callback, ProviderSource schedulers,
                        AppDatabase dataStore, CasConfiguration configuration) {

        Log.d("CAS", "Creating CAS instance");
        this.context = context;
        this.callback = callback;
        this.schedulers = schedulers;
        this.dataStore = dataStore;
        this.networkManager = PreferenceStore.getInstance(context);

        // A null callback throws even though the fields above are already assigned, so no instance
        // is stored in that case.
        if (callback == null) {
            throw new IllegalArgumentException("CAS Callback shouldn't be empty");
        }

        // This must run after context and networkManager are set, because updateConfiguration
        // reads both to decide whether to reschedule.
        updateConfiguration(configuration);
        // Tracker.getOrCreateAuthorization publishes a tracker id on this queue, and the id is
        // forwarded to the app callback on the given schedulers. A null id is ignored.
        ContextEventBus.getInstance().subscribe(EventBusQueues.fetchTrackerAuthorization,
                new CompletionObserver() {
                    public void requestAuthorization(Integer trackerTypeId) {
                        if (trackerTypeId == null) {
                            //Do nothing
                        } else {
                            Log.i("CAS", "Requesting for authorization");
                            getCallback(CasInstance.this).onTrackerAuthorized(trackerTypeId);

                        }
                    }

                    @Override
                    public void onNext(Object trackerTypeId) {
                        // The cast assumes the queue only carries Integer values. Any other
                        // payload type throws ClassCastException.
                        requestAuthorization((Integer) trackerTypeId);
                    }

                }, schedulers);


    }

    /**
     * Get callback of CasInstance
     */
    static CasCallback getCallback(CasInstance casInstance) {

        return casInstance.callback;
    }

    /**
     * get configuration of CasInstance
     */
    static CasConfiguration getConfiguration(CasInstance casInstance) {

        return casInstance.configuration;
    }

    /**
     * Get context of CasInstance
     */
    static Context getContext(CasInstance casInstance) {

        return casInstance.context;
    }

    /**
     * Returns the existing instance, or creates it with the application context if there is none.
     */

    static synchronized CasInstance getInstance(Context context, CasCallback callback,
                                                ProviderSource schedulers, AppDatabase dataStore,
                                                CasConfiguration configuration) {

        // Once an instance exists, later calls return it and ignore every argument, including a
        // new configuration. Use updateConfiguration to change the configuration afterwards.
        if (instance == null) {
            // Keeping the application context stops the singleton from holding a shorter-lived
            // context such as an activity.
            Context applicationContext = context.getApplicationContext();
            instance = new CasInstance(applicationContext, callback, schedulers, dataStore,
                    configuration);
        }

        return instance;

    }

    /**
     * Creates a new instance of CasInstance based on the current context, if there is an existing instance it will be returned.
     * If the configuration is null, CasInstance is initialized with default configuration, more details can be found in CasConfiguration class.
     *
     * @return Created instance of CasInstance
     */
    public static synchronized CasInstance createInstance(Context context,
                                                          CasCallback callback, CasConfiguration configuration) {

        Context applicationContext = context.getApplicationContext();
        ProviderSource schedulers = ProviderRegistry.getInstance();
        AppDatabase dataStore = DataStoreProvider.getInstance(applicationContext);

        // Passes the original context; getInstance converts it to the application context itself.
        return getInstance(context, callback, schedulers, dataStore, configuration);

    }


    /**
     * Update authorization for a particular authorization using the trackerId
     */
    private void updateAuthorization(int type, AuthorizationParams authorizationParams) {

        BaseAuthorizationDao authorizationDao = dataStore.getAuthorizationDao();
        // This only updates a row that already exists, which is normally the one inserted by
        // Tracker.getOrCreateAuthorization. If there is no row, the update is logged and dropped,
        // but the caller's onComplete still schedules the send job.
        Authorization authorization = authorizationDao.getByTrackerId(context, type);

        Map headers = authorizationParams.deviceAttributes;
        String eventHubToken = authorizationParams.eventHubToken;
        String endpointUrl = authorizationParams.endpointUrl;
        Map params = authorizationParams.customData;

        if (authorization != null) {
            authorization.setHeaders(headers);
            authorization.setToken(eventHubToken);
            authorization.setEndpoint(endpointUrl);
            authorization.setParams(params);
            // Once retryPending is true, getOrCreateAuthorization stops publishing authorization
            // requests for this tracker.
            authorization.setRetryPending(true);
            authorizationDao.updateAuthorization(context, authorization);
            Log.i("CAS", "Authorization updated successfully for trackerId : "
                    + type + ", isValid : " + true);

        } else {
            Log.e("CAS", "Authorization not found for trackerId : " + type);
        }
    }

    /**
     * Validates the AuthorizationParams, some of the fields inside the AuthorizationParams should a non empty field, so the EventHubToken and EndpointURL are non empty fields.
     *
     * @return - if AuthorizationParams are valid then return true, else false.
     */
    static boolean validateParams(String eventHubToken, String endpointUrl) {

        //EventHubToken validation is to check for whether event hub token is non empty.
        if (TextUtils.isEmpty(eventHubToken)) {
            Log.e("CAS", "Invalid eventHubToken");
            return false;
        }
        //EndpointUrl validation is to check for whether endpointUrl is non empty and is a valid URL.
        if (TextUtils.isEmpty(endpointUrl)) {
            Log.e("CAS", "Invalid endpointUrl");
            return false;
        }
        try {
            // This checks syntax only, and nothing is connected. A string without a protocol, or
            // with an unknown one, throws MalformedURLException.
            new URL(endpointUrl);
        } catch (MalformedURLException e) {
            Log.e("CAS", "Invalid endpointUrl : " + endpointUrl);
            return false;
        }

        //Validation of the AuthorizationParams is successful.
        return true;
    }



    public Tracker createTracker(int type, ProductInfo productInfo) {

        // The tracker keeps the configuration object current at this moment. A later
        // updateConfiguration replaces this field but not the tracker's copy of the reference.
        return new Tracker(context, type, productInfo, schedulers, dataStore, configuration);
    }

    /**
     * A null configuration falls back to the defaults. The method returns true only when it
     * rescheduled the job. Rescheduling happens when no stored configuration exists but the
     * service is flagged as scheduled, or when the stored one differs by equals.
     */
    public boolean updateConfiguration(CasConfiguration configuration) {

        if (configuration == null) {
            Log.d("CAS", "Configuration is null. Using default configuration");
            this.configuration = new CasConfiguration();
        } else {
            this.configuration = configuration;
        }
        CasConfiguration currentConfig = EventSendJobService
                .loadConfig(context);

        Log.d("CAS", "Current configuration : " + currentConfig
                + ", New configuration : " + this.configuration);

        if (currentConfig == null && networkManager.isEventSendServiceScheduled()) {
            Log.d("CAS", "Rescheduling EventSendService as the service is no more scheduled");
            scheduleEventSend();
            return true;
        } else if (currentConfig != null && !this.configuration.equals(currentConfig)) {
            Log.d("CAS", "Rescheduling EventSendService as the service retry time has changed");
            scheduleEventSend();
            return true;
        }

        // Reached when nothing is stored and nothing is flagged, or when the configuration is
        // unchanged; nothing is scheduled then.
        return false;
    }


    public void scheduleEventSend() {
        EventSendJobService.scheduleJob(context, configuration);
    }

    /**
     * Validates the params, updates the authorization of the tracker in the background and then schedules the event send job.
     */
    public void setAuthorization(int type, AuthorizationParams authorizationParams) {

        // Null or invalid params are only logged; nothing is stored and no job is scheduled.
        if (authorizationParams == null) {
            Log.e("CAS", "AuthorizationParams is null");
        } else if (!validateParams(authorizationParams.eventHubToken, authorizationParams.endpointUrl)) {
            Log.e("CAS", "Invalid eventHubToken or endpointUrl received");
        } else {
            // The database write runs on the data provider and completion is observed on the
            // network provider. The send job is scheduled only after the write finishes, and an
            // error skips scheduling altogether.
            Completable.fromAction(() -> updateAuthorization(type, authorizationParams))
                    .subscribeOn(schedulers.getDataProvider())
                    .observeOn(schedulers.getNetworkProvider())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onComplete() {
                            //CAS JobService is scheduled here.
                            EventSendJobService.scheduleJob(getContext(CasInstance.this),
                                    getConfiguration(CasInstance.this));

                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("CAS", "Failed to update authorization for trackerId : " + type, e);

                        }
                    });
        }

    }


    public interface CasCallback {

        /**
         * This call back is invoked when a particular tracker needs an authorization
         *
         * @param trackerId - id of the tracker
         */
        void onTrackerAuthorized(int trackerId);
    }

}
