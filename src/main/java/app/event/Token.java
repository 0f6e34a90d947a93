/*
 * Serializes the authorization params map. Unlike Tenant, it returns null rather than an empty
 * object when the helper yields nothing.
 */
package app.event;

import java.util.Map;

import org.json.JSONObject;

import app.bundles.CasUtility;

public class Token {
  private Map entries;

  Token(Map entries) {
    this.entries = entries;
  }

  public JSONObject toJson() {
    JSONObject object = CasUtility.stringMapToJson(this.entries);
    if (object != null)
      return object;
    return null;
  }
}
