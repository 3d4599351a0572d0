/*
 * Holds one JSON reply read by Gson: a status string, a list of delivered orders and one single
 * order (both as Datum), a count of active deliveries, a message and an insurance expiration
 * string. Each field has a plain getter and setter, and nothing is computed or checked here.
 */
package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ActiveOrders {

    @Expose
    private String status;
    @Expose
    private List<Datum> deliveredOrders = new ArrayList<Datum>();
    @Expose
    private Datum data;
    @Expose
    private Integer activedeliveryscount;
    @Expose
    private String messages;

    @Expose
    private String insuranceexpiration;
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Datum> getDeliveredOrders() {
        return deliveredOrders;
    }

    public void setDeliveredOrders(List<Datum> deliveredOrders) {
        this.deliveredOrders = deliveredOrders;
    }

    public Datum getData() {
        return data;
    }

    public void setData(Datum data) {
        this.data = data;
    }

    public Integer getActivedeliveryscount() {
        return activedeliveryscount;
    }

    public void setActivedeliveryscount(Integer activedeliveryscount) {
        this.activedeliveryscount = activedeliveryscount;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public String getInsruanceExpiration() {
        return insuranceexpiration;
    }

    public void setInsruanceExpiration(String s) {
        this.insuranceexpiration = s;
    }
}
