package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Driver object in the server's order answers.
 */
public class Driver {

    @Expose
    private String name;

    @Expose
    private boolean available;

    public String getName() {
        return name;
    }

    public boolean getAvailable() {
        return available;
    }
}
