/*
 * Gson model of the retailer in the server's order answers. It holds the retailer's name, street,
 * city, state, zip, phone and store instructions, each read only through its getter.
 * @SerializedName maps the snake_case keys; Serializable lets the retailer be stored with a
 * serialized order.
 */
package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of the Retailer object in the server's order answers.
 */
public class Retailer implements Serializable {

    @Expose
    private String name;

    @Expose
    private String address1;

    @Expose
    private String city;

    @SerializedName("state_code")
    @Expose
    private String stateCode;

    @SerializedName("zip_code")
    @Expose
    private String zipCode;

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    /**
     * A missing store_instructions key leaves this field null, because Gson only sets fields whose
     * keys appear in the JSON.
     */
    @SerializedName("store_instructions")
    @Expose
    private String storeInstructions;

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getStateCode() {
        return stateCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStoreInstructions() {
        return storeInstructions;
    }
}
