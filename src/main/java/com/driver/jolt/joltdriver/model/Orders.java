/*
 * Gson model for an orders response: a status and message string, two lists of Datum entries, an
 * active-deliveries count and an insurance expiry string. The accessors only read and write these
 * fields.
 */
package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Orders {
    @Expose
    private String status;
    @Expose
    private String messages;
    /**
     * Both lists start empty, so a missing data or deliveredOrders key gives an empty list rather
     * than null.
     */
    @Expose
    private List<Datum> data = new ArrayList<Datum>();

    @Expose
    private List<Datum> deliveredOrders = new ArrayList<Datum>();

    /**
     * An Integer, so it is null when activedeliveryscount is absent, and unboxing it to an int
     * would then throw NullPointerException.
     */
    @Expose
    private Integer activedeliveryscount;
    /**
     * Bound to the all-lowercase key insuranceexpiration. Its accessors are spelled
     * getInsruanceExpiration and setInsruanceExpiration, and callers must use that spelling.
     */
    @Expose
    private String insuranceexpiration;

    /**
     *
     * @return
    The status
     */
    public String getStatus() {
        return status;
    }

    /**
     *
     * @param status
    The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     *
     * @return
    The deliveredOrders
     */
    public List<Datum> getDeliveredOrders() {
        return deliveredOrders;
    }

    /**
     *
     * @param deliveredOrders
    The deliveredOrders
     */
    public void setDeliveredOrders(List<Datum> deliveredOrders) {
        // Stores the caller's list as is, so passing null replaces the empty default with null.
        this.deliveredOrders = deliveredOrders;
    }
    /**
     *
     * @return
    The data
     */
    public List<Datum> getData() {
        return data;
    }

    /**
     *
     * @param data
    The data
     */
    public void setData(List<Datum> data) {
        this.data = data;
    }

    /**
     *
     * @return
    The activedeliveryscount
     */
    public Integer getActivedeliveryscount() {
        return activedeliveryscount;
    }

    /**
     *
     * @param activedeliveryscount
    The activedeliveryscount
     */
    public void setActivedeliveryscount(Integer activedeliveryscount) {
        this.activedeliveryscount = activedeliveryscount;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    /**
     *
     * @return
    The insuranceexpiration
     */
    public String getInsruanceExpiration() {
        return insuranceexpiration;
    }

    /**
     *
     * @param insuranceexpiration
    The insuranceexpiration
     */
    public void setInsruanceExpiration(String insuranceexpiration) {
        this.insuranceexpiration = insuranceexpiration;
    }

}
