/*
 * Represents one tracker id. On construction it loads or creates that id's Authorization row on
 * the data scheduler and keeps the result in the authorization field. It asks the app for
 * credentials through the event bus when the row is new or has no pending retry. sendEvent2 builds
 * an Event through EventFactory, optionally adds device information, and hands the event to
 * EventSaver for a background insert.
 */
package cas;

import android.content.Context;
import android.util.Log;

import com.pelvaro.cas.Data;
import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.database.entity.Event;

import app.eventbus.ContextEventBus;
import app.eventbus.EventBusQueues;
import app.event.DeviceInfo;
import app.storage.BaseAuthorizationDao;

import com.pelvaro.cas.database.AppDatabase;

import net.evsarix.api.ProviderSource;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

/**
 * Tracker sends the events of one tracker id and keeps the authorization of that tracker.
 */

public class Tracker {

    private int trackerId;
    private ProductInfo productInfo;
    private Context context;
    private CasConfiguration configuration;
    private AppDatabase dataStore;
    /**
     * Stays null until the constructor's Single delivers on the network scheduler, and remains
     * null if the lookup fails, because onError does nothing.
     */
    Authorization authorization;

    Tracker(Context context, int trackerId, ProductInfo productInfo,
            ProviderSource schedulers, AppDatabase dataStore, CasConfiguration configuration) {
        Log.i("CAS-Tracker", "Creating tracker, id : " + trackerId);
        this.context = context;
        this.trackerId = trackerId;
        this.productInfo = productInfo;
        this.dataStore = dataStore;
        this.configuration = configuration;
        // The database work runs on the data provider's scheduler and the field assignment on the
        // network provider's, so the constructor returns before the authorization is known.
        Single.create(this::emitAuthorization).subscribeOn(schedulers.getDataProvider()).observeOn(schedulers.getNetworkProvider()).subscribe(new SingleObserver() {
            public void onAuthorization(Authorization authorization) {
                Tracker.this.authorization = authorization;
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onSuccess(Object o) {
                this.onAuthorization((Authorization)o);
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
    }

    /**
     * Static synchronized, so the lookup and insert hold the Tracker class lock and two calls
     * through this method cannot interleave between them.
     */
    static synchronized Authorization getOrCreateAuthorization(Context context, int trackerId, AppDatabase dataStore) {
        BaseAuthorizationDao authorizationDao = dataStore.getAuthorizationDao();
        Authorization authorization = authorizationDao.getByTrackerId(context, trackerId);
        // Example: for trackerId 3 with no row, a row with retryPending false is inserted and 3 is
        // published; a CasInstance subscribed to that queue then calls onTrackerAuthorized(3).
        if (authorization == null) {
            Log.i("CAS-Tracker", "Authorization not found, trackerId : " + trackerId);
            authorization = new Authorization();
            authorization.setRetryPending(false);
            authorization.setType(trackerId);
            authorizationDao.insertAuthorization(context, authorization);
            Log.i("CAS-Tracker", "Authorization created successfully for trackerId : " + trackerId + ", isValid : " + false);

            ContextEventBus.getInstance().publish(EventBusQueues.fetchTrackerAuthorization, trackerId);
        } else if(!authorization.isRetryPending()) {
            ContextEventBus.getInstance().publish(EventBusQueues.fetchTrackerAuthorization, trackerId);
        }

        return authorization;
    }

    private void emitAuthorization(SingleEmitter emitter) {
        // Skips the database access when the subscriber has already disposed.
        if (!emitter.isDisposed()) {
            Authorization authorization = getOrCreateAuthorization(context, trackerId, dataStore);
            emitter.onSuccess(authorization);
        }
    }

    public void sendEvent2(String category, HashMap attributes) {
        Log.d("CAS-Tracker", "Inside sendEvent()");
        EventFactory eventFactory = new EventFactory();
        if (productInfo != null) {
            if (configuration.isSendDeviceInfo()) {
                // When sendDeviceInfo is on, a null map is replaced by a new one, while a non-null
                // map passed by the caller is modified in place with the device_information entry.
                if (attributes == null) {
                    attributes = new HashMap();
                }
                DeviceInfo deviceInfo = new DeviceInfo(context);
                attributes.put("device_information", new Data(deviceInfo.toJson()));
            }

            Event event = eventFactory.createEvent(trackerId,
                    category, attributes,
                    productInfo);
            // The insert happens later on the EventSaver thread, so this method returns before the
            // event is stored.
            EventSaver.Companion.getInstance(context).enqueueEvent(event);
        } else {
            Log.e("CAS-Tracker", "Not inserting the event as CASContext is null");
        }

    }

}
