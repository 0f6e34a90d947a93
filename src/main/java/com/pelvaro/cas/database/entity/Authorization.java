/*
 * Holds one stored authorization row and moves it across Android Parcels: id, type, token,
 * optional payload bytes, endpoint, retry flag, last attempt and success times, and header and
 * parameter maps. writeToParcel and the private Parcel constructor must handle the same fields in
 * the same order, because a Parcel carries no field names. The two maps travel as Bundles built by
 * CasUtility and are rebuilt as string maps on read. EventSendHelper updates the two times and the
 * retry flag after each batch and saves the row back.
 */
package com.pelvaro.cas.database.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.bundles.CasUtility;

import java.util.Map;

public class Authorization implements Parcelable {

    private long id;
    private int type;
    private String token;
    private byte[] payload;
    private String endpoint;
    private boolean retryPending;
    private long lastAttemptTime;
    private long lastSuccessTime;
    /**
     * These are raw Maps, but on the parcel path both go through toStringBundle and come back
     * through bundleToStringMap, so their values are handled as strings there.
     */
    private Map headers;
    private Map params;

    public Authorization() {

    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getToken() {
        return token;
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getId() {
        return id;
    }


    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public long getLastAttemptTime() {
        return lastAttemptTime;
    }

    public Map getHeaders() {
        return headers;
    }

    public Map getParams() {
        return params;
    }

    public int getType() {
        return type;
    }

    public boolean isRetryPending() {
        return retryPending;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRetryPending(boolean retryPending) {
        this.retryPending = retryPending;
    }

    public void setLastSuccessTime(long lastSuccessTime) {
        this.lastSuccessTime = lastSuccessTime;
    }

    public void setLastAttemptTime(long lastAttemptTime) {
        this.lastAttemptTime = lastAttemptTime;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Required by the Parcelable contract; unparcelling goes through the private constructor
     * below.
     */
    public static final Parcelable.Creator<Authorization> CREATOR =
            new Parcelable.Creator<Authorization>() {
                public Authorization createFromParcel(Parcel in) {
                    return new Authorization(in);
                }

                public Authorization[] newArray(int size) {
                    return new Authorization[size];
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a new field has to be added at
     * the same position in both methods.
     */
    private Authorization(Parcel in) {

        id = in.readLong();
        type = in.readInt();
        token = in.readString();
        // A length of -1 marks a null payload
        int length = in.readInt();
        // The length has to be read first because readByteArray fills an array that is already
        // sized. A stored length of 0 gives an empty, non-null array.
        if (length != -1) {
            payload = new byte[length];
            in.readByteArray(payload);
        }

        endpoint = in.readString();
        // The flag was written as 1 or 0; any other value reads as false.
        boolean pending = (in.readInt() == 1);
        retryPending = pending;

        lastAttemptTime = in.readLong();
        lastSuccessTime = in.readLong();

        Bundle temp = in.readBundle(getClass().getClassLoader());
        headers = CasUtility.bundleToStringMap(temp);

        temp = in.readBundle(getClass().getClassLoader());
        params = CasUtility.bundleToStringMap(temp);

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {

        out.writeLong(id);
        out.writeInt(type);
        out.writeString(token);

        // The explicit length lets the reader allocate the array before reading it, and it tells a
        // null payload apart from an empty one.
        if (payload == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(payload.length);
            out.writeByteArray(payload);
        }
        out.writeString(endpoint);

        out.writeInt(retryPending ? 1 : 0);
        out.writeLong(lastAttemptTime);
        out.writeLong(lastSuccessTime);

        Bundle b = CasUtility.toStringBundle(headers);
        out.writeBundle(b);
        b = CasUtility.toStringBundle(params);
        out.writeBundle(b);
    }


}
