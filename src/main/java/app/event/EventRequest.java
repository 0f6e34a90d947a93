/*
 * Builds the JSON text for one analytics event from a stored event and an authorization record. It
 * maps the event's fields to short keys and nests the payload, tenant, user and token objects.
 */
package app.event;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.database.entity.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRequest {
    private String id;
    private String st;
    private String type;
    private String product;
    private String productVersion;
    private String device;
    private Payload payload;
    private String schema = "https://analytics.example/schemas/event.json";

    private Tenant tenant;
    private User user;
    private Token token;
    private int version = 1;

    /**
     * Mapping to output keys: source goes to id, message to st, detail to prod, code to prodVer
     * and description to dvc. Headers feed tenant, params feed token, attributes feed payload and
     * tags feed user.
     */
    public EventRequest(Authorization authorization, Event event) {
        this.type = event.getCategory();
        this.id = event.getSource();
        this.st = event.getMessage();
        this.product = event.getDetail();
        this.productVersion = event.getCode();
        this.device = event.getDescription();
        this.tenant = new Tenant(authorization.getHeaders());
        this.payload = new Payload(event.getAttributes());
        this.user = new User(event.getTags());
        this.token = new Token(authorization.getParams());
    }


    @Override
    public String toString() {
        try {
            JSONObject object = new JSONObject();
            object.put("ver", this.version);
            object.put("id", this.id);
            object.put("type", this.type);
            object.put("st", this.st);
            object.put("prod", this.product);
            object.put("prodVer", this.productVersion);
            object.put("$schema", this.schema);
            object.put("payload", this.payload.toJson());
            object.put("tenant", this.tenant.toJson());
            // User.toJson can return null, and org.json's put with a null value removes the key,
            // so in that case the output has no "user" key. The same applies to "token" below.
            if (this.user != null)
                object.put("user", this.user.toJson());
            // dvc is written only when the description is non-empty, so events without one omit
            // the key entirely.
            if (!TextUtils.isEmpty(this.device))
                object.put("dvc", this.device);
            if (this.token != null)
                object.put("token", this.token.toJson());
            // Returns compact JSON text, or null if any put throws.
            return object.toString();
        } catch (JSONException e) {
            Log.e("EventRequest", "JSONException occurred");
            return null;
        }
    }
}
