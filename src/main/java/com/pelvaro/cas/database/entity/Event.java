/*
 * Event mirrors Authorization as a Parcelable: the private constructor and writeToParcel walk the
 * same sequence of a long, an int, six strings and two Bundles. The attributes map is converted
 * through toParcelableBundle and bundleToDataMap, while tags use the string Bundle helpers, so the
 * two maps take different conversion paths. EventSendHelper wraps each record in a request body
 * and deletes it from the event table once its batch is accepted.
 */
package com.pelvaro.cas.database.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.bundles.CasUtility;

import java.util.Map;

/**
 * Parcelable record of a single event: its row id, text fields, priority, an attributes map and
 * a tags map.
 */
public class Event implements Parcelable {
    private String source;
    private String category;
    private long id;
    private String detail;
    private String code;
    private String description;
    private Map attributes;
    private int priority;
    private String message;
    private Map tags;

    public Event() {

    }

    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }

    public long getId() {
        return id;
    }

    public Map getAttributes() {
        return attributes;
    }

    public String getDetail() {
        return detail;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    public String getCategory() {
        return category;
    }

    public Map getTags() {
        return tags;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTags(Map tags) {
        this.tags = tags;
    }

    /**
     * Parcelable contract hook; createFromParcel hands the parcel to the private constructor.
     */
    public static final Parcelable.Creator<Event> CREATOR =
            new Parcelable.Creator<Event>() {
                public Event createFromParcel(Parcel in) {
                    return new Event(in);
                }

                public Event[] newArray(int size) {
                    return new Event[size];
                }
            };

    /**
     * The parcel order (id, priority, six strings, then attributes and tags) differs from
     * the field declaration order. It must match writeToParcel step for step.
     */
    private Event(Parcel in) {
        id = in.readLong();
        priority = in.readInt();
        source = in.readString();
        category = in.readString();
        message = in.readString();
        detail = in.readString();
        code = in.readString();
        description = in.readString();

        // Both readBundle calls pass this class's loader so the Bundle contents can be resolved
        // when they are unparcelled.
        Bundle temp = in.readBundle(getClass().getClassLoader());
        attributes = CasUtility.bundleToDataMap(temp);

        temp = in.readBundle(getClass().getClassLoader());
        tags = CasUtility.bundleToStringMap(temp);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay id, priority, source, category, message, detail, code,
     * description, attributes, tags. Any reordering shifts every later read in the constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(priority);
        out.writeString(source);
        out.writeString(category);
        out.writeString(message);
        out.writeString(detail);
        out.writeString(code);
        out.writeString(description);

        // Attributes and tags go out as two separate Bundles, attributes first, to match the two
        // readBundle calls.
        Bundle b = CasUtility.toParcelableBundle(attributes);
        out.writeBundle(b);

        b = CasUtility.toStringBundle(tags);
        out.writeBundle(b);
    }

}
