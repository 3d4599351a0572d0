/*
 * Holds one order as Gson reads it from JSON: the ids of the linked source, retail user, customer,
 * retailer, address, driver and dispatcher, money and time values as strings, payment and receipt
 * flags, the order state, nested objects for the linked parties, and the next order in the route.
 * Gson fills the fields directly by reflection, so the setters run only when other code calls
 * them. That includes the three setters that turn a string into an Integer. Every getter returns
 * its field unchanged.
 */
package com.driver.jolt.joltdriver.model;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Datum {

    @SerializedName("OrderSource_id")
    @Expose
    private Integer OrderSourceId;
    @SerializedName("RetailUser_id")
    @Expose
    private Integer RetailUserId;
    @SerializedName("Customer_id")
    @Expose
    private Integer CustomerId;
    @SerializedName("Retailer_id")
    @Expose
    private Integer RetailerId;
    @SerializedName("Customer_Address_id")
    @Expose
    private Integer CustomerAddressId;
    @SerializedName("Driver_id")
    @Expose
    private Integer DriverId;
    @SerializedName("Dispatcher_id")
    @Expose
    private Integer DispatcherId;
    /**
     * Typed Object so any JSON value fits. By default Gson turns a JSON number here into a Double,
     * a string into a String and an object into a map, so readers must check the runtime type.
     */
    @SerializedName("order_number")
    @Expose
    private Object orderNumber;
    @Expose
    private String subtotal;
    @SerializedName("delivery_fee")
    @Expose
    private String deliveryFee;
    @Expose
    private String gratuity;
    @SerializedName("preparation_time")
    @Expose
    private String preparationTime;
    @SerializedName("deliver_status_note")
    @Expose
    private String deliverStatusNote;
    @SerializedName("dispatcher_order_note")
    @Expose
    private String dispatcherOrderNote;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * This field and the other Object fields below follow the same rule: null when the key is
     * missing or null, otherwise whatever type Gson picked for the JSON value.
     */
    @SerializedName("delivery_fee_paid_by")
    @Expose
    private Object deliveryFeePaidBy;
    @SerializedName("gratuity_paid_by")
    @Expose
    private Object gratuityPaidBy;
    @SerializedName("payment_batch_id")
    @Expose
    private Object paymentBatchId;
    @SerializedName("payment_status")
    @Expose
    private Object paymentStatus;
    @SerializedName("RetailerPaymentBatch_id")
    @Expose
    private Object RetailerPaymentBatchId;
    /**
     * These flags are primitive booleans, so a reply without the key leaves them false rather than
     * null, and a missing flag cannot be told apart from an explicit false.
     */
    @SerializedName("is_paid")
    @Expose
    private boolean isPaid;
    @Expose
    private Object receipturl;
    @Expose
    private boolean receiptneeded;
    @SerializedName("recorded_to_pos")
    @Expose
    private boolean recordedToPos;
    @SerializedName("commission_paid")
    @Expose
    private boolean commissionPaid;
    @SerializedName("fee_paid")
    @Expose
    private boolean feePaid;
    @SerializedName("gratuity_paid")
    @Expose
    private boolean gratuityPaid;
    @SerializedName("payment_note")
    @Expose
    private Object paymentNote;
    @SerializedName("payment_method")
    @Expose
    private Object paymentMethod;
    @Expose
    private String orderpaymenttype;
    /**
     * Maps the JSON key "order_state" and is read only through getOrder_State.
     */
    @SerializedName("order_state")
    @Expose
    private String order_state;
    @Expose
    private Integer id;
    /**
     * Starts as an empty list when the object is built through its constructor. An explicit JSON
     * null or setOrderState(null) replaces it with null.
     */
    @Expose
    private List<OrderState> OrderState = new ArrayList<OrderState>();
    /**
     * These nested objects stay null when their key is absent, so callers must null-check them
     * before reading, for example, the driver's fields.
     */
    @Expose
    private Driver Driver;
    @Expose
    private Dispatcher Dispatcher;
    @Expose
    private OrderSource OrderSource;
    @Expose
    private CustomerAddress CustomerAddress;
    @Expose
    private Retailer Retailer;
    @Expose
    private Customer Customer;
    @Expose
    private RetailUser RetailUser;
    /**
     * Held as an Integer, but its setter takes a String and converts it; see
     * setNextOrderIdInRoute.
     */
    @Expose
    private Integer next_orderid_in_route;
    @Expose
    private String next_orderstate_in_route;
    @Expose
    private Object next_order_metadata;

    /**
     * These two keys match their field names, so the annotation here repeats the default mapping.
     */
    @SerializedName("estimated_pickup")
    @Expose
    private String estimated_pickup;
    @SerializedName("requested_dropoff")
    @Expose
    private String requested_dropoff;

    public String getEstimated_pickup() {
        return estimated_pickup;
    }

    public void setEstimated_pickup(String estimated_pickup) {
        this.estimated_pickup = estimated_pickup;
    }

    public String getRequested_dropoff() {
        return requested_dropoff;
    }

    public void setRequested_dropoff(String requested_dropoff) {
        this.requested_dropoff = requested_dropoff;
    }

    /**
     * Returns null when the JSON had no id, so unboxing the result into an int throws
     * NullPointerException.
     */
    public Integer getId() {
        return id;
    }

    /**
     * Writes a debug log line on each call. Gson does not go through this setter, so the log shows
     * only explicit calls.
     */
    public void setId(Integer id) {
        Log.d("DATUM--", "Set Id");
        this.id = id;
    }

    public Integer getOrderSourceId() {
        return OrderSourceId;
    }

    public void setOrderSourceId(Integer OrderSourceId) {
        this.OrderSourceId = OrderSourceId;
    }

    public Integer getRetailUserId() {
        return RetailUserId;
    }

    public void setRetailUserId(Integer RetailUserId) {
        this.RetailUserId = RetailUserId;
    }

    public Integer getCustomerId() {
        return CustomerId;
    }

    /**
     * Takes a String and stores an Integer. An empty string becomes 0, and anything else goes
     * through Integer.parseInt, so "42" stores 42.
     */
    public void setCustomerId(String strCustomId) {
        // Calling equals on the argument means a null argument throws NullPointerException before
        // any parsing.
        if(strCustomId.equals("")) {
            this.CustomerId = 0;
        } else {
            // parseInt throws NumberFormatException for text such as "abc", " 7" with a leading
            // space, or a value past Integer.MAX_VALUE like "3000000000". When it throws, the
            // field keeps its old value.
            this.CustomerId = Integer.parseInt(strCustomId);
        }
    }

    public Integer getRetailerId() {
        return RetailerId;
    }

    public void setRetailerId(Integer RetailerId) {
        this.RetailerId = RetailerId;
    }

    public Integer getCustomerAddressId() {
        return CustomerAddressId;
    }

    /**
     * Same conversion as setCustomerId: "" stores 0 and "15" stores 15, while null or non-numeric
     * text throws and leaves the field as it was.
     */
    public void setCustomerAddressId(String strCustomerAddressId) {
        if(strCustomerAddressId.equals("")) {
            this.CustomerAddressId = 0;
        } else {
            this.CustomerAddressId = Integer.parseInt(strCustomerAddressId);
        }
    }

    public Integer getDriverId() {
        return DriverId;
    }

    public void setDriverId(Integer DriverId) {
        this.DriverId = DriverId;
    }

    public Integer getDispatcherId() {
        return DispatcherId;
    }

    public void setDispatcherId(Integer DispatcherId) {
        this.DispatcherId = DispatcherId;
    }

    public Object getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Object orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public String getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(String deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public String getGratuity() {
        return gratuity;
    }

    public void setGratuity(String gratuity) {
        this.gratuity = gratuity;
    }

    public String getPreparationTime() {
        return preparationTime;
    }

    public void setPreparationTime(String preparationTime) {
        this.preparationTime = preparationTime;
    }

    public String getDeliverStatusNote() {
        return deliverStatusNote;
    }

    public void setDeliverStatusNote(String deliverStatusNote) {
        this.deliverStatusNote = deliverStatusNote;
    }

    public String getDispatcherOrderNote() {
        return dispatcherOrderNote;
    }

    public void setDispatcherOrderNote(String dispatcherOrderNote) {
        this.dispatcherOrderNote = dispatcherOrderNote;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Object getDeliveryFeePaidBy() {
        return deliveryFeePaidBy;
    }

    public void setDeliveryFeePaidBy(Object deliveryFeePaidBy) {
        this.deliveryFeePaidBy = deliveryFeePaidBy;
    }

    public Object getGratuityPaidBy() {
        return gratuityPaidBy;
    }

    public void setGratuityPaidBy(Object gratuityPaidBy) {
        this.gratuityPaidBy = gratuityPaidBy;
    }

    public Object getPaymentBatchId() {
        return paymentBatchId;
    }

    public void setPaymentBatchId(Object paymentBatchId) {
        this.paymentBatchId = paymentBatchId;
    }

    /**
     * This class offers no setter for order_state, so only Gson parsing fills it.
     */
    public String getOrder_State() {
        return order_state;
    }

    public Object getPaymentStatus() { return paymentStatus; }

    public void setPaymentStatus(Object paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public Object getRetailerPaymentBatchId() {
        return RetailerPaymentBatchId;
    }

    public void setRetailerPaymentBatchId(Object RetailerPaymentBatchId) {
        this.RetailerPaymentBatchId = RetailerPaymentBatchId;
    }

    public boolean getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public Object getReceipturl() {
        return receipturl;
    }

    public void setReceipturl(Object receipturl) {
        this.receipturl = receipturl;
    }

    public boolean getReceiptneeded() {
        return receiptneeded;
    }

    public void setReceiptneeded(boolean receiptneeded) {
        this.receiptneeded = receiptneeded;
    }

    public boolean getRecordedToPos() {
        return recordedToPos;
    }

    public void setRecordedToPos(boolean recordedToPos) {
        this.recordedToPos = recordedToPos;
    }

    public boolean getCommissionPaid() {
        return commissionPaid;
    }

    public void setCommissionPaid(boolean commissionPaid) {
        this.commissionPaid = commissionPaid;
    }

    public boolean getFeePaid() {
        return feePaid;
    }

    public void setFeePaid(boolean feePaid) {
        this.feePaid = feePaid;
    }

    public boolean getGratuityPaid() {
        return gratuityPaid;
    }

    public void setGratuityPaid(boolean gratuityPaid) {
        this.gratuityPaid = gratuityPaid;
    }

    public Object getPaymentNote() {
        return paymentNote;
    }

    public void setPaymentNote(Object paymentNote) {
        this.paymentNote = paymentNote;
    }

    public Object getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(Object paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getOrderPaymentType() {
        return orderpaymenttype;
    }

    public void setOrderPaymentType(String orderpaymenttype) {
        this.orderpaymenttype = orderpaymenttype;
    }

    public Integer getNextOrderIdInRoute() {
        return next_orderid_in_route;
    }

    /**
     * An empty string stores 0 and "88" stores 88. Null throws NullPointerException, and
     * non-numeric or out-of-range text throws NumberFormatException, leaving the previous value.
     */
    public void setNextOrderIdInRoute(String next_orderid_in_route) {
        if(next_orderid_in_route.equals("")) {
            this.next_orderid_in_route = 0;
        } else {
            this.next_orderid_in_route = Integer.parseInt(next_orderid_in_route);
        }
    }

    /**
     * Plain string from the "next_orderstate_in_route" key, with no parsing done here.
     */
    public String getNextOrderStateInRoute() {
        return next_orderstate_in_route;
    }

    public void setNextOrderStateInRoute(String next_orderstate_in_route) {
        this.next_orderstate_in_route = next_orderstate_in_route;
    }

    /**
     * Returns whatever type Gson built for "next_order_metadata", or null, and callers cast it
     * themselves.
     */
    public Object getNextOrderMetadata() {
        return next_order_metadata;
    }

    public void setNextOrderMetadata(Object next_order_metadata) {
        this.next_order_metadata = next_order_metadata;
    }

    public OrderSource getOrderSource() {
        return OrderSource;
    }

    public void setOrderSource(OrderSource OrderSource) {
        this.OrderSource = OrderSource;
    }

    public CustomerAddress getCustomerAddress() {
        return CustomerAddress;
    }

    public void setCustomerAddress(CustomerAddress CustomerAddress) {
        this.CustomerAddress = CustomerAddress;
    }

    public Retailer getRetailer() {
        return Retailer;
    }

    public void setRetailer(Retailer Retailer) {
        this.Retailer = Retailer;
    }

    public Customer getCustomer() {
        return Customer;
    }

    public void setCustomer(Customer Customer) {
        this.Customer = Customer;
    }

    public RetailUser getRetailUser() {
        return RetailUser;
    }

    public void setRetailUser(RetailUser RetailUser) {
        this.RetailUser = RetailUser;
    }

    /**
     * Returns the live list, not a copy, so adding or removing entries changes this Datum's order
     * states.
     */
    public List<OrderState> getOrderState() {
        return OrderState;
    }

    /**
     * Stores the given list by reference, so later changes the caller makes to it show up here.
     * Passing null replaces the initial empty list.
     */
    public void setOrderState(List<OrderState> OrderState) {
        this.OrderState = OrderState;
    }

    public Driver getDriver() {
        return Driver;
    }

    public void setDriver(Driver Driver) {
        this.Driver = Driver;
    }

    /**
     * Null when the JSON has no "Dispatcher" object, even if Dispatcher_id is set, since the two
     * come from separate keys.
     */
    public Dispatcher getDispatcher() {
        return Dispatcher;
    }

    public void setDispatcher(Dispatcher Dispatcher) {
        this.Dispatcher = Dispatcher;
    }

}
