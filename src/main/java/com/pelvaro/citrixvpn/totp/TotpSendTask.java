/*
 * Posts a one-time code to a server URL as a form-encoded body over HTTPS and reports a boolean to
 * an optional callback. The work runs on the AsyncTask worker thread. setupConnection builds a
 * connection that trusts only the shared pinning trust manager, pinned to the URL's host, and
 * writeBody sends the body. Only an HTTP 200 counts as success, and onPostExecute hands the result
 * to the callback on the main thread.
 */
package com.pelvaro.citrixvpn.totp;

import app.cert.PinningTrustManager;
import app.net.UserAgent;
import app.util.VpnUtils;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Sends an OTP code to the server.
 */
public class TotpSendTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Called once with the task's result from onPostExecute, on the main thread.
     */
    public interface SendResultCallback {

        public void onComplete(boolean success);
    }

    private final WeakReference<Context> contextRef;
    private final String url;
    private final String code;
    private final String type;
    private final String otp;
    private final SendResultCallback callback;

    public TotpSendTask(Context ctx, String url, String code, String type, String otp, SendResultCallback callback) {
        contextRef = new WeakReference<>(ctx);
        this.url = url;
        this.code = code;
        this.type = type;
        this.otp = otp;
        this.callback = callback;
    }

    /**
     * Closes both streams and then disconnects. IOExceptions are ignored, such as when a stream is
     * requested that the connection can no longer give, so disconnect still runs.
     */
    private void closeConnection(HttpsURLConnection connection) {
        if (connection != null) {
            try {
                InputStream in = connection.getInputStream();
                if (in != null) {
                    in.close();
                }
            } catch (IOException e){}

            try {
                OutputStream out = connection.getOutputStream();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {}

            connection.disconnect();
        }
    }

    private HttpsURLConnection setupConnection() throws IOException {
        HttpsURLConnection connection;
        try {
            // Setup exceptions are rethrown as IOException, so the single catch in
            // sendCodeInBackground turns every setup failure into a false result.
            SSLContext context = SSLContext.getInstance("TLS");
            PinningTrustManager trustManager = PinningTrustManager.getInstance();
            String hostName = VpnUtils.getHostName(url);
            trustManager.setPinnedHost(hostName);
            context.init(null, new TrustManager[]{trustManager}, null);
            connection = (HttpsURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx reply fails the status check.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", UserAgent.getUserAgent());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "*/*");
            connection.setSSLSocketFactory(
                context.getSocketFactory());
        } catch (MalformedURLException | NoSuchAlgorithmException | KeyManagementException
                | IllegalArgumentException e) {
            CtxLog.k("SendOtp", "Ignoring exception in setupConnection", e);
            throw new IOException("Exception while setting up push notification response", e);
        }
        return connection;
    }

    /**
     * Sends POST body to the server through the connection.
     */
    private void writeBody(HttpsURLConnection connection, String body) throws IOException {
        // try-with-resources closes the writer and the connection's output stream after the flush,
        // so the body is complete before the response code is read.
        try (OutputStream os = connection.getOutputStream();
             BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
             writer.write(body);
             writer.flush();
        }
    }

    protected Boolean sendCodeInBackground(Void... params) {
        HttpsURLConnection connection = null;
        try {
            Context ctx = contextRef.get();
            // A collected context ends the task as a failure through the IOException catch below.
            if (ctx == null) {
                throw new IOException("Sent TOTP task got orphaned, context is null");
            }

            // A cancelled task returns false before any network work.
            if (isCancelled()) {
                return false;
            }

            connection = setupConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            boolean result = false;

            StringBuilder sb = new StringBuilder();
            String encodedOtp = URLEncoder.encode(otp, "UTF-8");
            // The field name follows the type: e.g. type "TOTP", otp "123456" and code "abc" give
            // "totp=123456&context=abc"; any other type uses "otp=" instead.
            if ("totp".equalsIgnoreCase(type)) {
                sb.append("totp=").append(encodedOtp);
            } else {
                sb.append("otp=").append(encodedOtp);
            }
            String postBody = sb.append("&context=").append(this.code).toString();
            writeBody(connection, postBody);
            // Only 200 counts as success; any other status is logged and returns false.
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                result = true;
                CtxLog.g("SendOtp", "Successfully sent totp to server " + url);
            } else{
                CtxLog.Error("SendOtp", "Failed to send totp to server " + url);
            }

            return result;
        } catch (IOException e) {
            CtxLog.Error("SendOtp", "Failed to send totp to server " + url);
        } finally {
            // Runs on every exit, including the cancelled and orphaned returns, where the
            // connection is still null and nothing is closed.
            closeConnection(connection);
        }
        return false;
    }

    protected void onResult(Boolean result) {
        // The callback is optional; the result is never null here because every path of
        // sendCodeInBackground returns a value.
        if (callback != null) {
            callback.onComplete(result);
        }
        super.onPostExecute(result);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on the worker thread; onPostExecute delivers its value on the main thread.
        return sendCodeInBackground(params);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        onResult(result);
    }
}
