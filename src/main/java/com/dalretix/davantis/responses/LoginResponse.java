package com.dalretix.davantis.responses;

/**
 * Token pair from the OAuth token endpoint.
 */
public class LoginResponse {

    private String access_token;
    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
