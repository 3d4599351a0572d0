package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Customer object in the server's order answers.
 */
public class Customer {

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
