/*
 * Wraps one event in an object whose single "Body" field holds the event's JSON as a string, not
 * as a nested object.
 */
package app.event;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBodyRequest {
  private EventRequest event;

  public EventBodyRequest(EventRequest event) {
    this.event = event;
  }


  public JSONObject toJson() {
    try {
      JSONObject object = new JSONObject();
      object.put("Body", this.event.toString());
      return object;
    } catch (JSONException e) {
      Log.e("EventBodyRequest", "JSONException occurred");
      return null;
    }
  }
}
