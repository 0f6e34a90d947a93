/*
 * Posts stored events to an authorization's endpoint as JSON arrays, one HTTP POST per batch.
 * sendEvents2 splits the list into batches of at most the configured maximum and calls sendBatch
 * for each in turn. sendBatch builds the request from the authorization's endpoint and token. In
 * its finally block it stamps the attempt time, deletes the batch from the event table only on
 * status 201, and saves the authorization's retry flag. A 401 aborts the remaining batches and
 * publishes a request to fetch that tracker's authorization again.
 */
package com.pelvaro.cas.services;

import android.content.Context;
import android.util.Log;

import app.event.EventBodyRequest;
import app.event.EventRequest;

import app.eventbus.ContextEventBus;
import app.eventbus.EventBusQueues;

import app.storage.BaseAuthorizationDao;

import com.pelvaro.cas.database.AppDatabase;

import cas.CasConfiguration;

import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.database.entity.Event;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import client.HttpClient;

import http.HttpRequest;
import http.HttpResponse;
import http.StringBody;

/**
 * This class contains all the handling of sending events to the service bus endpoint, for all the trackers.
 */

class EventSendHelper {


    private Context context;
    private CasConfiguration config;
    private HttpClient httpClient;
    private AppDatabase dataStore;

    /**
     * A null configuration is replaced with a default one, so later calls to getMaxEventCount need
     * no null check.
     */
    EventSendHelper(Context context, CasConfiguration config, HttpClient client, AppDatabase db) {
        this.context = context;
        this.config = config;
        this.httpClient = client;
        this.dataStore = db;
        if (config == null) {
            Log.d("CAS-EventSendHelper", "Configuration is null. Using default configuration");
            this.config = new CasConfiguration();
        }
    }

    /**
     * Sends the events in batches of at most the configured maximum count.
     * Returns true when the job should be retried.
     */
    public boolean sendEvents2(Authorization authorization, List<Event> events) {
        // The return value is a retry flag for the caller. It is true for missing input, a
        // non-positive batch size or an IOException, and false after all batches were sent or
        // after a 401.
        int maxCount = config.getMaxEventCount();
        if (authorization == null) {
            Log.e("CAS-EventSendHelper", "Returning from sendEvents(). Authorization is null!!");
            return true;
        }

        if (events == null || events.isEmpty()) {
            Log.e("CAS-EventSendHelper", "Returning from sendEvents(). Empty events!!");
            return true;
        }

        if (maxCount < 1) {
            Log.e("CAS-EventSendHelper", "maxEventCount is less than 1");
            return true;
        }


        // Example: 25 events with maxCount 10 give batches of 10, 10 and 5, with k reaching 10, 20
        // and 25. The do-while runs at least once, which is fine because the list was already
        // checked to be non-empty.
        int k = 0;
        int total = events.size();
        try {
            do {

                ArrayList<Event> batch = new ArrayList<>();
                for (int i = 0; k < total && i < maxCount; i++) {
                    batch.add(events.get(k));
                    k++;
                }

                // A status that is neither 201 nor 401 does not throw, so the loop moves on to the
                // next batch and those events stay in the table.
                sendBatch(authorization, batch);

            } while (k < total);
        } catch (Exceptions.UnauthorizedException ue) {
            // Batches sent before the 401 were already deleted. The authorization's type is
            // published so its tracker can refetch credentials, and false is returned here rather
            // than a retry request.
            Log.e("CAS-EventSendHelper", "Got UnauthorizedException. Requesting to fetch the authorization again");
            ContextEventBus.getInstance().publish(EventBusQueues.fetchTrackerAuthorization, authorization.getType());
            return false;
        } catch (IOException ioException) {
            Log.e("CAS-EventSendHelper", "IOException occurred, " + ioException );
            return true;
        }
        return false;
    }

    /**
     * Throws UnauthorizedException on 401 and rethrows any IOException, including a
     * MalformedURLException from a bad endpoint; every other status returns normally.
     */
    public void sendBatch(Authorization authorization, List<Event> events) throws Exceptions.UnauthorizedException, IOException {

        Log.i("CAS-EventSendHelper", "Inside sendEventsInternal(), Count : " + events.size());

        boolean responseSuccess = false;
        // Starts true so that a reply other than 201 or 401 is saved as still pending; only the
        // 401 branch clears it.
        boolean retryPending = true;
        HttpResponse response = null;

        try {

            String endpoint = authorization.getEndpoint();

            URL postURL = new URL(endpoint);
            HttpRequest request = httpClient.open(postURL, "POST");
            String contentType = "application/vnd.microsoft.servicebus.json";
            request.setContentType(contentType);

            String token = authorization.getToken();
            request.setToken(token);
            request.setTimeout(10000);

            JSONArray bodyArray = new JSONArray();

            // Each event becomes one element of the JSON array and is built together with the
            // authorization.
            for (Event e : events) {
                EventRequest eventRequest = new EventRequest(authorization, e);
                EventBodyRequest body = new EventBodyRequest(eventRequest);
                bodyArray.put(body.toJson());
            }

            String body = bodyArray.toString();
            StringBody sBody = new StringBody(body);
            request.setBody(sBody);
            response = request.send();
            int code = response.getStatusCode();
            Log.i("CAS-EventSendHelper", "sendEventsInternal response : " + code);

            if (code == 201) {
                responseSuccess = true;
            } else {
                responseSuccess = false;
                if (code == 401) {
                    retryPending = false;
                    throw new Exceptions.UnauthorizedException();
                } else {
                    Log.e("CAS-EventSendHelper", "Unexpected response , code : " + code);
                }

            }

        } catch (IOException e) {
            Log.e("CAS-EventSendHelper", "IOException occurred while sending events, " + e);
            retryPending = true;
            throw e;

        } finally {

            // This block runs whether the send succeeded, got a 401 or failed with an IOException,
            // so the attempt time and retry flag are saved on every path.
            if (response != null) {
                response.disconnect();
            }
            long time = System.currentTimeMillis();

            if (responseSuccess) {
                // Deletion happens only after a 201, so events from a failed batch remain for the
                // next job run.
                dataStore.getEventDao().deleteEvents(events);
                authorization.setLastSuccessTime(time);
                authorization.setLastAttemptTime(time);
            } else {
                authorization.setLastAttemptTime(time);
            }

            BaseAuthorizationDao authorizationDao = dataStore.getAuthorizationDao();
            authorization.setRetryPending(retryPending);
            authorizationDao.updateAuthorization(context, authorization);

        }

    }

}
