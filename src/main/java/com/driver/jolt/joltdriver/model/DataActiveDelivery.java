/*
 * Carries one active delivery as public fields with no logic: amounts and times as strings,
 * addresses, phones and instructions, payment flags, the linked Retailer and CustomerAddress, and
 * the id and state of the next order. It implements Serializable, so Java serialization succeeds
 * only if every object a field holds is serializable too.
 */
package com.driver.jolt.joltdriver.model;

import java.io.Serializable;
import java.util.List;

public class DataActiveDelivery implements Serializable {

    public String Subtotal;
    public String Tip;
    public String DeliveryFee;
    public String retailerPhone; // Retailer number

    public String PromptText;
    public String StoreInstructions;
    public String Order_State;
    public String Time;
    public String AddressFrom;

    public String Phone;
    public String AddressTitle;
    public String AddressTo;
    public String AddressToNoApt;
    public String InstructionsTitle;
    public String SpecialInstructions;

    public List<OrderState> OrderDetails;
    public String Dispatcher;
    public String Driver;
    public String CompanyName;
    public String CompanyNameFrom;
    public String CompanyNameTo;
    public String Address;

    public String OrderPaymentType;

    public boolean isFeePaid;
    public boolean isPaid;
    public boolean isReceiptNeeded;

    public String OrderSourceName;

    public Retailer Retailer;
    public CustomerAddress CustomerAddress;

    public int id;
    public String addressType;
    public String Preptime;
    public String estimated_pickup;
    public String requested_dropoff;
    public String createdAtString;
    public int customer_id;
    public int next_order_id;
    public int retailer_id;
    public String next_order_state;
    /**
     * Typed Object, so whatever it holds must itself be serializable, or writing this object
     * fails.
     */
    public Object next_order_metadata;
}
