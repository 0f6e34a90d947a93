/*
 * Holds an access token fixed at construction plus refresh token, token type and ID token set
 * afterwards; only the access and refresh tokens can be read back.
 */
package com.pelvaro.citrixvpn;

public class AuthParams {
    private String accessToken;

    private String refreshToken;

    private String tokenType;

    private String idToken;

    public AuthParams(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setIdToken(String idToken){
        this.idToken = idToken;
    }
}
