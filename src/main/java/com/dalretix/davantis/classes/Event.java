package com.dalretix.davantis.classes;

/**
 * An event type of a site; code_translation is its name in the requested language.
 */
public class Event {

    private int id;
    private String code_translation;

    public int getId() {
        return id;
    }

    public String getCode_translation() {
        return code_translation;
    }
}
