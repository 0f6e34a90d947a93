/*
 * Builds Event entities from a tracker type, category, attribute map and ProductInfo, stamping
 * each with the current time formatted in GMT and a fresh random UUID.
 */
package cas;

import com.pelvaro.cas.database.entity.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class EventFactory {


    /**
     * One formatter is shared by every instance and thread, and SimpleDateFormat holds mutable
     * state, so formatTimestamp uses it only while holding a lock on this object.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.ENGLISH);

    public EventFactory(){

    }

    public Calendar createCalendar(){
        Calendar calendar = Calendar.getInstance();
        return calendar;
    }

    Event createEvent(int type, String category, HashMap attributes, ProductInfo
            productInfo) {

        Event event = new Event();
        event.setPriority(type);
        event.setCategory(category);
        event.setAttributes(attributes);
        event.setMessage(formatTimestamp());
        event.setSource(generateEventId());
        // productInfo must be non-null, otherwise this first getter call throws
        // NullPointerException.
        event.setDetail(productInfo.getProductName());
        event.setCode(productInfo.getProductVersion());
        event.setDescription(productInfo.getProductId());
        event.setTags(productInfo.getExtras());

        return event;

    }

    public String generateEventId() {

        return UUID.randomUUID().toString();
    }

    String formatTimestamp() {

        Calendar calendar = createCalendar();
        synchronized (dateFormat) {
            // The zone is set to GMT on each call, under the lock, so the literal Z in the pattern
            // matches the printed time.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.format(calendar.getTime());
        }
    }

}
