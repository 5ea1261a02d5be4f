/*
 * Holds a user's data as received from the server: username, company, permission names and push
 * tokens. checkTokenEnabled answers whether the push token with a given id is enabled.
 */
package com.dalretix.davantis.responses;

import com.dalretix.davantis.classes.Company;

/**
 * User Response for JSON Object
 */
public class UserResponse {

    private String username;
    private Company company;
    private String[] permissions_names;
    private PushResponse[] push_tokens;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String[] getPermissions_names() {
        return permissions_names;
    }

    public void setPermissions_names(String[] permissions_names) {
        this.permissions_names = permissions_names;
    }

    public PushResponse[] getPush_token() {
        return push_tokens;
    }

    public void setPush_token(PushResponse[] push_token) {
        this.push_tokens = push_token;
    }

    /**
     * Scans push_tokens in order and returns the enabled flag of the first token whose id matches.
     * For ids [3, 7] and checked_id 7, the result is the second token's flag. It returns false
     * when no id matches or the array is empty.
     */
    public boolean checkTokenEnabled(int checked_id){
        for (int i=0;i<push_tokens.length;i++){
            if (push_tokens[i].getId() == checked_id){
                return push_tokens[i].isEnabled();
            }
        }
        return false;
    }
}
