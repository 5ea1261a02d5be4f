package com.dalretix.davantis.classes;

/**
 * The user's company, as the API sends it.
 */
public class Company {

    private String name;
    private String logo;
    private String phone;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getPhone() {
        return phone;
    }
}
