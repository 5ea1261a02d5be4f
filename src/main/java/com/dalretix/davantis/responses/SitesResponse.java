package com.dalretix.davantis.responses;

import com.dalretix.davantis.classes.InOutPut;

import java.util.List;

/**
 * A site, from the site list, the site itself (with its access token) or its installation (with
 * its inputs and relays).
 */
public class SitesResponse {

    private String id;
    private String ip;
    private String alias;
    private String access_token;
    private List<InOutPut> inputs;
    private List<InOutPut> relays;

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getAlias() {
        return alias;
    }

    public String getAccessToken() {
        return access_token;
    }

    public List<InOutPut> getInputs() {
        return inputs;
    }

    public List<InOutPut> getRelays() {
        return relays;
    }
}
