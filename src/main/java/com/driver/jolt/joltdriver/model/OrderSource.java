package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the OrderSource object in the server's order answers.
 */
public class OrderSource {

    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
