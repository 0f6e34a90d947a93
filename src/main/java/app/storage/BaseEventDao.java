/*
 * Template for event storage: insertEvent calls the subclass's insertRow, then copies the returned
 * row id onto the event.
 */
package app.storage;

import com.pelvaro.cas.database.entity.Event;

import java.util.List;

public abstract class BaseEventDao {
    public long insertEvent(Event event) {
        long insertId = this.insertRow(event);
        event.setId(insertId);
        return insertId;
    }

    public abstract int deleteEvents(List list);

    public abstract List queryByTrackerId(long trackerId);

    public abstract long insertRow(Event event);

}
