/*
 * Serializes the authorization headers map through the string-map helper. When the helper yields
 * null, it returns an empty object, so the tenant key keeps an object value.
 */
package app.event;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.bundles.CasUtility;

public class Tenant {
  private Map entries;

  Tenant(Map entries) {
    this.entries = entries;
  }

  public JSONObject toJson() {
    JSONObject object = CasUtility.stringMapToJson(this.entries);
    if (object != null)
      return object;
    try {
      return new JSONObject("{}");
    } catch (JSONException e) {
      Log.e("Tenant", "JSONException occurred, " + e);
      return null;
    }
  }
}
