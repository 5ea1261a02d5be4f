package com.dalretix.davantis.classes;

import java.util.List;

/**
 * A camera of a site. reles holds its relays once they have been fetched.
 */
public class Camera {

    private int id;
    private String alias;
    private boolean active;
    private List<InOutPut> reles;

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<InOutPut> getReles() {
        return reles;
    }

    public void setReles(List<InOutPut> reles) {
        this.reles = reles;
    }
}
