/*
 * Collects fixed device and OS facts into a string map at construction and serializes it to JSON.
 * When the helper returns null, it falls back to an empty object.
 */
package app.event;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.bundles.CasUtility;

import cas.ResourceIds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
  private Map attributes = new HashMap();

  public DeviceInfo(Context context) {
    this.attributes.put("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
    this.attributes.put("os_version", Build.VERSION.RELEASE);
    this.attributes.put("manufacturer", Build.MANUFACTURER);
    this.attributes.put("model", Build.MODEL);
    this.attributes.put("os_name", "Android");
    // The device type comes from an app string resource, which is why a Context is required.
    this.attributes.put("device_type", context.getString(ResourceIds.resourceId));
  }


  public JSONObject toJson() {
    JSONObject object = CasUtility.stringMapToJson(this.attributes);
    if (object != null)
      return object;
    try {
      return new JSONObject("{}");
    } catch (JSONException e) {
      Log.e("DeviceInfor", "JSONException occurred, " + e);
      return null;
    }
  }
}
