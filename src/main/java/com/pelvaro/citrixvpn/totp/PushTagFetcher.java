/*
 * Looks up a push tag for an origin code in two blocking steps on the AsyncTask worker thread.
 * fetchFcmToken first waits up to 30 seconds for the Firebase registration token. fetchPushInfo
 * then sends that token and the code as query parameters to the host's metadata path over HTTPS,
 * using the shared pinning trust manager, and pulls the tag out of the text body. Failures at any
 * step are stored in the shared error field instead of being thrown. On the main thread,
 * deliverResult calls onError when error is set and onSuccess otherwise.
 */
package com.pelvaro.citrixvpn.totp;

import app.cert.PinningTrustManager;
import app.net.UserAgent;
import app.util.VpnUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Asynchronous tasks which sends a request to the server for the push
 * token for given origin code. Waits for the FCM registration token first.
 */
class PushTagFetcher extends AsyncTask<Void, Void, PushTagFetcher.PushTagResult> {

    /**
     * deliverResult calls exactly one of these for each completed run, on the main thread, and
     * picks which one only by whether the error field is set.
     */
    interface PushTagCallback {

        /**
         * Notifies caller when the pushTag information has been
         * fetched.
         *
         * @param pushSecret Notification server secret
         * @param pushEndpoint Notification server endpoint
         * @param pushCode Push code or origin
         * @param pushTag Push token or tag
         */
        void onSuccess(String pushSecret, String pushEndpoint, String pushCode, String pushTag);

        /**
         * Notifies caller when pushTag could not be fetched
         */
        void onError(RuntimeException error);
    }

    /**
     * Helper class to contain all the fields from the server
     * response
     */
    static class PushTagResult {

        /**
         * fetchPushInfo writes only success and pushTag; the other strings keep these initial
         * values, so onSuccess receives them unchanged.
         */
        boolean success = false;
        String pushEndpoint = "";
        String pushCode = "";
        String pushTag = "";
        String pushHandle = "";
        String pushSecret = "";
        RuntimeException pushError = null;
    }

    /**
     * Thrown when the context is gone before the request is sent
     */
    private static class OrphanedContextException extends Exception {

        OrphanedContextException(String message) {
            super(message);
        }
    }

    private static final String LOG_TAG = "g";

    /**
     * Making sure we don't cause a memory leak while waiting for
     * network request to finish
     */
    private final WeakReference<Context> contextRef;
    private final String host;
    private final String code;

    /**
     * Written by the FCM listener, fetchFcmToken or fetchPushInfo when a step fails; a non-null
     * value alone sends deliverResult to onError, whatever result.success holds.
     */
    private RuntimeException error = null;

    private PushTagCallback callback;

    /**
     * The context is held only weakly; fetchPushInfo fails with OrphanedContextException if it has
     * been collected before the request is built.
     */
    PushTagFetcher(Context context, String host, String code, PushTagCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.host = host;
        this.code = code;
        this.callback = callback;
    }

    /**
     * Blocks the calling thread until the Firebase token listener counts the latch down or 30
     * seconds pass; on timeout or interruption it sets error and returns whatever the builder
     * holds, normally an empty string.
     */
    private String fetchFcmToken() {
        StringBuilder fcmTokenBuilder = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        // The listener fills the builder and releases the latch; the builder is the only way the
        // token gets back to this thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(result -> onTokenResult(latch, fcmTokenBuilder, result));

        CtxLog.g(LOG_TAG, "Waiting for FCM token");
        try {
            boolean hasToken = latch.await(30_000, TimeUnit.MILLISECONDS);
            if (!hasToken) {
                CtxLog.g(LOG_TAG, "Timed out waiting for FCM token");
                error = new RuntimeException("Timed out waiting for FCM token");
            }
        } catch (InterruptedException e) {
            CtxLog.h(LOG_TAG, "Thread interrupted waiting for FCM token", e);
            error = new RuntimeException(e);
            // Restores the interrupt flag that await cleared, so code further up this thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
        return  fcmTokenBuilder.toString();
    }

    /**
     * Parse tag value out of the output from the server.
     *
     * @param pushInfo Raw output stream converted to a string
     *
     * @return Push tag
     */
    private String parseTag(String pushInfo) {
        String tag = "";
        String tagPrefix = "tag=";
        // Everything after the first "tag=" up to the end of the text is taken and trimmed, e.g.
        // "id=7 tag= Ab9 " gives "Ab9"; with no prefix the result is empty.
        int index = pushInfo.indexOf(tagPrefix);
        if (index != -1) {
            tag = pushInfo.substring(index + tagPrefix.length()).trim();
        }

        return tag;
    }

    /**
     * Both branches count the latch down, so a failed token request releases fetchFcmToken at once
     * instead of waiting out the 30-second timeout; on failure nothing is appended and error wraps
     * the task's exception.
     */
    private void onTokenResult(CountDownLatch latch, StringBuilder fcmTokenBuilder, Task<String> taskResult) {
        if (taskResult.isSuccessful()) {
            fcmTokenBuilder.append(taskResult.getResult());
            CtxLog.g(LOG_TAG, "Got FCM token");
            latch.countDown();
        } else {
            CtxLog.h(LOG_TAG, "Fetching FCM registration token failed", taskResult.getException());
            error = new RuntimeException(taskResult.getException());
            latch.countDown();
        }

    }

    private static String readResponseBody(HttpsURLConnection connection) {
        StringBuilder pushInfoBuilder = new StringBuilder();
        try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are appended with no separator, so a body "a=1\ntag=X" becomes "a=1tag=X",
                // and parseTag takes everything after the prefix to the end.
                pushInfoBuilder.append(line);
            }
        } catch (IOException e) {
             CtxLog.Warning(LOG_TAG, "Could not read push metadata from network" + e.getMessage());
             // A read failure yields an empty body, which fetchPushInfo then reports through the
             // missing-tag branch rather than as an IOException.
             return "";
        }
        return pushInfoBuilder.toString();

    }

    /**
     * Returns a result whose success is true only when a 200 response carried a non-empty tag.
     * Every other outcome leaves success false and sets error, except when the token came back
     * empty without an error being recorded.
     */
    protected PushTagResult fetchPushInfo(Void... params) {
        PushTagResult result = new PushTagResult();
        CtxLog.g(LOG_TAG, "Waiting for FCM token");
        String fcmRegistration = fetchFcmToken();

        // An empty token returns the default result; any cause was already stored in error by
        // fetchFcmToken or the listener.
        if (TextUtils.isEmpty(fcmRegistration)) {
            return result;
        }

        HttpsURLConnection connection = null;
        try {
            Context ctx = contextRef.get();
            if (ctx == null) {
                throw new OrphanedContextException("Push registration task got orphaned, context is null");
            }

            // Code and token are URL-encoded before substitution, and both values are masked in
            // the log line that follows.
            String path = "https://{0}/nf/auth/metadata?code={1}&handle={2}";
            String url = MessageFormat.format(
                path,
                host,
                URLEncoder.encode(code, TotpInfo.ENCODING_UTF8),
                URLEncoder.encode(fcmRegistration, TotpInfo.ENCODING_UTF8));
            CtxLog.g(LOG_TAG, "Sending request: " +
                    VpnUtils.maskData(VpnUtils.maskData(url, "code="), "handle="));

            // The shared pinning trust manager is pinned to the host parsed from the built URL. It
            // is the only trust manager in this TLS context, whose socket factory is installed on
            // the connection below.
            SSLContext context = SSLContext.getInstance("TLS");
            PinningTrustManager trustManager = PinningTrustManager.getInstance();
            String hostName = VpnUtils.getHostName(url);
            trustManager.setPinnedHost(hostName);
            context.init(null, new TrustManager[]{trustManager}, null);

            connection = openConnection3(url);
            // Redirects are not followed, so a 3xx reply falls into the non-200 branch and fails.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", UserAgent.getUserAgent());
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setReadTimeout(30000);
            int responseCode = connection.getResponseCode();
            CtxLog.g(LOG_TAG, "Got push registration response code: " + responseCode);
            // Any status other than 200 fails, with the server's reason phrase as the error
            // message.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                CtxLog.Error(LOG_TAG, "Failed to get push information. Error message: " + message);
                error = new RuntimeException(message);
                result.success = false;
                return result;
            }

            String pushInfoStr = readResponseBody(connection);
            CtxLog.g(LOG_TAG, "Push Information: " + VpnUtils.maskData(pushInfoStr, "tag="));

            // A 200 response without a tag still fails; the caller gets a generic server error
            // while the raw body goes to the log.
            result.pushTag = parseTag(pushInfoStr);
            if (TextUtils.isEmpty(result.pushTag)) {
                CtxLog.Error(LOG_TAG, "Can't find push tag in the 200 OK response body, failing. " +
                        "Server response: " + pushInfoStr);
                error = new RuntimeException("Internal server error");
                return result;
            }

            result.success = true;
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException
                | OrphanedContextException | IllegalArgumentException e) {
            // Checked setup and network failures, plus IllegalArgumentException, become the stored
            // error, and success stays false.
            error = new RuntimeException(e);
        } finally {
            // Runs on every exit path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Opens an HTTPS connection to the given URL.
     *
     * @return HttpsURLConnection object
     */
    protected HttpsURLConnection openConnection3(String urlStr) throws IOException {
        // Kept as a separate protected method so a subclass can supply the connection.
        return (HttpsURLConnection) new URL(urlStr).openConnection();
    }

    @Override
    protected PushTagResult doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, where the blocking FCM wait and the network call
        // are allowed.
        return fetchPushInfo(params);
    }

    protected void deliverResult(PushTagResult result) {
        super.onPostExecute(result);
        // The choice rests on error only; when error is null, onSuccess gets the result fields as
        // they stand, even if success is false.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(
                result.pushSecret,
                result.pushEndpoint,
                result.pushCode,
                result.pushTag);
        }
    }

    @Override
    protected void onPostExecute(final PushTagResult result) {
        // Runs on the main thread after doInBackground returns, so both callback methods are
        // invoked there.
        deliverResult(result);
    }
}
