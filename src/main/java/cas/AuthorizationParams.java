package cas;

import java.util.Map;

/**
 * The class holds AuthorizationParams of an authorization. The mandatory params, which should be non empty values, are :
 * eventHubToken, endpointUrl.
 * The optional fields deviceAttributes and customData can be empty or null values.
 */
public class AuthorizationParams {

    public String endpointUrl;
    public String eventHubToken;
    public Map deviceAttributes;
    public Map customData;


    public AuthorizationParams(String endpointUrl, String eventHubToken,
                               Map deviceAttributes, Map customData) {
        // Stores the references exactly as given, with no checks here. The token and URL are
        // validated only in CasInstance.setAuthorization.
        this.endpointUrl = endpointUrl;
        this.eventHubToken = eventHubToken;
        this.deviceAttributes = deviceAttributes;
        this.customData = customData;
    }
}
