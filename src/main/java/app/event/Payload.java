/*
 * Serializes the event attribute map with the data-map helper rather than the string-map helper
 * used by Tenant. When the helper yields null, it returns an empty object instead.
 */
package app.event;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.bundles.CasUtility;

public class Payload {
  private Map entries;

  Payload(Map entries) {
    this.entries = entries;
  }

  public JSONObject toJson() {
    JSONObject object = CasUtility.dataMapToJson(this.entries);
    if (object != null)
      return object;
    try {
      return new JSONObject("{}");
    } catch (JSONException e) {
      Log.e("Payload", "JSONException occurred, " + e);
      return null;
    }
  }
}
