package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Dispatcher object in the server's order answers.
 */
public class Dispatcher {

    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
