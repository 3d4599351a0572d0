/*
 * Gson model of a customer's delivery address in the server's order answers. @SerializedName maps
 * the snake_case keys, such as apt_num and zip_code, onto these fields. @Expose marks the fields
 * that Gson keeps when it is built to skip unannotated ones. Serializable lets the address be
 * stored with an order that is passed as a Serializable extra.
 */
package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of the CustomerAddress object in the server's order answers.
 */
public class CustomerAddress implements Serializable {

    @Expose
    private String name;

    @Expose
    private String address;

    @SerializedName("apt_num")
    @Expose
    private String aptNum;

    @Expose
    private String city;

    @SerializedName("state_code")
    @Expose
    private String stateCode;

    @SerializedName("zip_code")
    @Expose
    private String zipCode;

    @SerializedName("address_type")
    @Expose
    private String addressType;

    /**
     * Gson can use this no-argument constructor to create the object before it fills the fields
     * from the JSON.
     */
    public CustomerAddress() {
    }

    /**
     * An address from a next order's metadata, which carries no state code.
     */
    public CustomerAddress(String name, String address, String aptNum, String city, String zipCode, String addressType) {
        // stateCode is never set here, so getStateCode returns null for an address built by this
        // constructor.
        this.name = name;
        this.address = address;
        this.aptNum = aptNum;
        this.city = city;
        this.zipCode = zipCode;
        this.addressType = addressType;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAptNum() {
        return aptNum;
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

    public String getAddressType() {
        return addressType;
    }
}
