/*
 * Holds one pending delivery as plain public fields, with amounts, times, pickup, drop-off and the
 * retailer id all kept as strings.
 */
package com.driver.jolt.joltdriver.model;

public class DataPendingDelivery {

    public String Subtotal;
    public String Tip;
    public String DeliveryFee;

    public String PromptText;
    public String StoreInstructions;
    public String Order_State;
    public String Time;

    public String DropOff;
    public String PickUp;

    public String OrderPaymentType;

    public int id;
    public String RetailerID;

}
