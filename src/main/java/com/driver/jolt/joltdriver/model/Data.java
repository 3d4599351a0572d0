package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Data object in the server's order answers.
 */
public class Data {

    @Expose
    private Integer id;

    @Expose
    private boolean available;

    public Integer getId() {
        return id;
    }

    public boolean getAvailable() {
        return available;
    }
}
