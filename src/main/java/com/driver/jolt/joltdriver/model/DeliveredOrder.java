/*
 * Plain Gson data model for one order record, where each field matches a JSON key through
 * @SerializedName or through its own field name. The getters and setters only read and write those
 * fields, with no checks or conversion. Plain integer ids, amounts, timestamps and flags sit
 * beside nested objects for the source, address, retailer, customer, retail user, driver and
 * dispatcher, plus two separate state lists. Values stay exactly as the JSON has them, so callers
 * must parse amounts and dates themselves.
 */
package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson builds instances through the implicit no-argument constructor, so field initializers run
 * first. Any key missing from the JSON leaves its field at that default: null for Integer, String
 * and Object, and false for boolean.
 */
public class DeliveredOrder {
    @Expose
    private Integer id;
    /**
     * Binds this field to the key OrderSource_id, so the Java name can change freely. The string
     * must match the JSON key character for character, because Gson compares keys
     * case-sensitively.
     */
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
     * Typed as Object, so Gson picks the Java type from the JSON token. A number such as 1042
     * arrives as the Double 1042.0, text as a String, a nested object as a map, and JSON null as
     * null, so check the type before casting.
     */
    @SerializedName("order_number")
    @Expose
    private Object orderNumber;
    /**
     * Kept as text, so a value such as "12.50" stays a String and must be parsed before any
     * arithmetic with the delivery fee or gratuity. A JSON number is also accepted and stored as
     * its text.
     */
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
    /**
     * Timestamps are stored raw with no parsing, so their format is whatever the JSON carries.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * These payment keys are Object-typed like order_number, so the same Double, String, map or
     * null outcomes apply to them.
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
    /**
     * Bound to order_state as a single string. It is a separate field from the orderState list
     * below and from OrderState, because Gson matches keys by exact, case-sensitive spelling.
     */
    @SerializedName("order_state")
    @Expose
    private String order_State;

    /**
     * Bound to the camel-case key orderState. Without an initializer it is null when that key is
     * absent, unlike the OrderState list.
     */
    @SerializedName("orderState")
    @Expose
    private List<OrderState> orderState;

    @SerializedName("payment_status")
    @Expose
    private Object paymentStatus;
    @SerializedName("RetailerPaymentBatch_id")
    @Expose
    private Object RetailerPaymentBatchId;

    /**
     * A primitive boolean, so a missing is_paid key reads as false rather than null. Callers
     * cannot tell an absent key from a false one; the same holds for the other boolean flags
     * below.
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
    /**
     * The only collection with an initializer, so a missing OrderState key leaves an empty list
     * instead of null. It has a getter but no setter.
     */
    @Expose
    private List<OrderState_DeliveredOrder> OrderState = new ArrayList<OrderState_DeliveredOrder>();
    /**
     * Nested objects bind to capitalised keys spelled like their field names. Gson fills them
     * independently of the integer ids above, and the class never checks that an id matches its
     * nested object.
     */
    @Expose
    private OrderSource_DeliveredOrder OrderSource;
    @Expose
    private CustomerAddress_DeliveredOrder CustomerAddress;
    @Expose
    private Retailer_DeliveredOrder Retailer;
    @Expose
    private Customer_DeliveredOrder Customer;
    @Expose
    private RetailUser_DeliveredOrder RetailUser;
    @Expose
    private Driver_DeliveredOrder Driver;
    @Expose
    private Dispatcher_DeliveredOrder Dispatcher;

    /**
     *
     * @return
     * The id
     */
    public Integer getId() {
        return id;
    }

    /**
     *
     * @param id
     * The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     *
     * @return
     * The OrderSourceId
     */
    public Integer getOrderSourceId() {
        return OrderSourceId;
    }

    /**
     *
     * @param OrderSourceId
     * The OrderSource_id
     */
    public void setOrderSourceId(Integer OrderSourceId) {
        this.OrderSourceId = OrderSourceId;
    }

    /**
     *
     * @return
     * The RetailUserId
     */
    public Integer getRetailUserId() {
        return RetailUserId;
    }

    /**
     *
     * @param RetailUserId
     * The RetailUser_id
     */
    public void setRetailUserId(Integer RetailUserId) {
        this.RetailUserId = RetailUserId;
    }

    /**
     *
     * @return
     * The CustomerId
     */
    public Integer getCustomerId() {
        return CustomerId;
    }

    /**
     *
     * @param CustomerId
     * The Customer_id
     */
    public void setCustomerId(Integer CustomerId) {
        this.CustomerId = CustomerId;
    }

    /**
     *
     * @return
     * The RetailerId
     */
    public Integer getRetailerId() {
        return RetailerId;
    }

    /**
     *
     * @param RetailerId
     * The Retailer_id
     */
    public void setRetailerId(Integer RetailerId) {
        this.RetailerId = RetailerId;
    }

    /**
     *
     * @return
     * The CustomerAddressId
     */
    public Integer getCustomerAddressId() {
        return CustomerAddressId;
    }

    /**
     *
     * @param CustomerAddressId
     * The Customer_Address_id
     */
    public void setCustomerAddressId(Integer CustomerAddressId) {
        this.CustomerAddressId = CustomerAddressId;
    }

    /**
     *
     * @return
     * The DriverId
     */
    public Integer getDriverId() {
        return DriverId;
    }

    /**
     *
     * @param DriverId
     * The Driver_id
     */
    public void setDriverId(Integer DriverId) {
        // Sets only the id; the nested Driver object is left unchanged.
        this.DriverId = DriverId;
    }

    /**
     *
     * @return
     * The DispatcherId
     */
    public Integer getDispatcherId() {
        return DispatcherId;
    }

    /**
     *
     * @param DispatcherId
     * The Dispatcher_id
     */
    public void setDispatcherId(Integer DispatcherId) {
        this.DispatcherId = DispatcherId;
    }

    /**
     *
     * @return
     * The orderNumber
     */
    public Object getOrderNumber() {
        // Returns the raw Object, which may be a Double, String, map or null depending on the
        // JSON.
        return orderNumber;
    }

    /**
     *
     * @param orderNumber
     * The order_number
     */
    public void setOrderNumber(Object orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     *
     * @return
     * The subtotal
     */
    public String getSubtotal() {
        // Returns the stored text, possibly null; nothing here converts it to a number.
        return subtotal;
    }

    /**
     *
     * @param subtotal
     * The subtotal
     */
    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    /**
     *
     * @return
     * The deliveryFee
     */
    public String getDeliveryFee() {
        return deliveryFee;
    }

    /**
     *
     * @param deliveryFee
     * The delivery_fee
     */
    public void setDeliveryFee(String deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    /**
     *
     * @return
     * The gratuity
     */
    public String getGratuity() {
        return gratuity;
    }

    /**
     *
     * @param gratuity
     * The gratuity
     */
    public void setGratuity(String gratuity) {
        this.gratuity = gratuity;
    }

    /**
     *
     * @return
     * The preparationTime
     */
    public String getPreparationTime() {
        return preparationTime;
    }

    /**
     *
     * @param preparationTime
     * The preparation_time
     */
    public void setPreparationTime(String preparationTime) {
        this.preparationTime = preparationTime;
    }

    /**
     *
     * @return
     * The deliverStatusNote
     */
    public String getDeliverStatusNote() {
        return deliverStatusNote;
    }

    /**
     *
     * @param deliverStatusNote
     * The deliver_status_note
     */
    public void setDeliverStatusNote(String deliverStatusNote) {
        this.deliverStatusNote = deliverStatusNote;
    }

    /**
     *
     * @return
     * The dispatcherOrderNote
     */
    public String getDispatcherOrderNote() {
        return dispatcherOrderNote;
    }

    /**
     *
     * @param dispatcherOrderNote
     * The dispatcher_order_note
     */
    public void setDispatcherOrderNote(String dispatcherOrderNote) {
        this.dispatcherOrderNote = dispatcherOrderNote;
    }

    /**
     *
     * @return
     * The createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     *
     * @param createdAt
     * The created_at
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     *
     * @return
     * The updatedAt
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     *
     * @param updatedAt
     * The updated_at
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     *
     * @return
     * The deliveryFeePaidBy
     */
    public Object getDeliveryFeePaidBy() {
        return deliveryFeePaidBy;
    }

    /**
     *
     * @param deliveryFeePaidBy
     * The delivery_fee_paid_by
     */
    public void setDeliveryFeePaidBy(Object deliveryFeePaidBy) {
        this.deliveryFeePaidBy = deliveryFeePaidBy;
    }

    /**
     *
     * @return
     * The gratuityPaidBy
     */
    public Object getGratuityPaidBy() {
        return gratuityPaidBy;
    }

    /**
     *
     * @param gratuityPaidBy
     * The gratuity_paid_by
     */
    public void setGratuityPaidBy(Object gratuityPaidBy) {
        this.gratuityPaidBy = gratuityPaidBy;
    }

    /**
     *
     * @return
     * The paymentBatchId
     */
    public Object getPaymentBatchId() {
        return paymentBatchId;
    }

    /**
     *
     * @param paymentBatchId
     * The payment_batch_id
     */
    public void setPaymentBatchId(Object paymentBatchId) {
        this.paymentBatchId = paymentBatchId;
    }

    /**
     *
     * @return
     * The order_State
     */
    public String getOrder_State() {
        // Reads the order_state string, not the list returned by getOrderState.
        return order_State;
    }

    /**
     *
     * @param order_State
     * The order_State
     */
    public void setOrderState(String order_State) {
        // Overloads the List version below: a String argument sets order_State and a List sets
        // orderState. A bare null literal matches both, so it needs a cast such as (String) null
        // to compile.
        this.order_State = order_State;
    }
    /**
     *
     * @return
     * The orderState
     */
    public List<OrderState> getOrderState() {
        // Returns the stored reference itself, so changes made through it show in this object. It
        // is null if the key was absent.
        return orderState;
    }

    /**
     *
     * @param orderState
     * The orderState
     */
    public void setOrderState(List<OrderState> orderState) {
        // Stores the given reference without copying, so later changes to the passed list show
        // here.
        this.orderState = orderState;
    }

    /**
     *
     * @return
     * The paymentStatus
     */
    public Object getPaymentStatus() {
        return paymentStatus;
    }

    /**
     *
     * @param paymentStatus
     * The payment_status
     */
    public void setPaymentStatus(Object paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     *
     * @return
     * The RetailerPaymentBatchId
     */
    public Object getRetailerPaymentBatchId() {
        return RetailerPaymentBatchId;
    }

    /**
     *
     * @param RetailerPaymentBatchId
     * The RetailerPaymentBatch_id
     */
    public void setRetailerPaymentBatchId(Object RetailerPaymentBatchId) {
        this.RetailerPaymentBatchId = RetailerPaymentBatchId;
    }

    /**
     *
     * @return
     * The isPaid
     */
    public boolean getIsPaid() {
        // Named getIsPaid rather than isPaid. It returns false both when the JSON said false and
        // when is_paid was missing.
        return isPaid;
    }

    /**
     *
     * @param isPaid
     * The is_paid
     */
    public void setIsPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    /**
     *
     * @return
     * The receipturl
     */
    public Object getReceipturl() {
        return receipturl;
    }

    /**
     *
     * @param receipturl
     * The receipturl
     */
    public void setReceipturl(Object receipturl) {
        this.receipturl = receipturl;
    }

    /**
     *
     * @return
     * The receiptneeded
     */
    public boolean getReceiptneeded() {
        return receiptneeded;
    }

    /**
     *
     * @param receiptneeded
     * The receiptneeded
     */
    public void setReceiptneeded(boolean receiptneeded) {
        this.receiptneeded = receiptneeded;
    }

    /**
     *
     * @return
     * The recordedToPos
     */
    public boolean getRecordedToPos() {
        return recordedToPos;
    }

    /**
     *
     * @param recordedToPos
     * The recorded_to_pos
     */
    public void setRecordedToPos(boolean recordedToPos) {
        this.recordedToPos = recordedToPos;
    }

    /**
     *
     * @return
     * The commissionPaid
     */
    public boolean getCommissionPaid() {
        return commissionPaid;
    }

    /**
     *
     * @param commissionPaid
     * The commission_paid
     */
    public void setCommissionPaid(boolean commissionPaid) {
        this.commissionPaid = commissionPaid;
    }

    /**
     *
     * @return
     * The feePaid
     */
    public boolean getFeePaid() {
        return feePaid;
    }

    /**
     *
     * @param feePaid
     * The fee_paid
     */
    public void setFeePaid(boolean feePaid) {
        this.feePaid = feePaid;
    }

    /**
     *
     * @return
     * The gratuityPaid
     */
    public boolean getGratuityPaid() {
        return gratuityPaid;
    }

    /**
     *
     * @param gratuityPaid
     * The gratuity_paid
     */
    public void setGratuityPaid(boolean gratuityPaid) {
        this.gratuityPaid = gratuityPaid;
    }

    /**
     *
     * @return
     * The paymentNote
     */
    public Object getPaymentNote() {
        return paymentNote;
    }

    /**
     *
     * @param paymentNote
     * The payment_note
     */
    public void setPaymentNote(Object paymentNote) {
        this.paymentNote = paymentNote;
    }

    /**
     *
     * @return
     * The paymentMethod
     */
    public Object getPaymentMethod() {
        return paymentMethod;
    }

    /**
     *
     * @param paymentMethod
     * The payment_method
     */
    public void setPaymentMethod(Object paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     *
     * @return
     * The OrderState list, the order's state history
     */
    public List<OrderState_DeliveredOrder> getOrderStateHistory() {
        // This getter is named getOrderStateHistory to keep it apart from getOrderState. It
        // returns the live list, so adding to it changes this order.
        return OrderState;
    }

    /**
     *
     * @return
     * The OrderSource
     */
    public OrderSource_DeliveredOrder getOrderSource() {
        return OrderSource;
    }

    /**
     *
     * @param OrderSource
     * The OrderSource
     */
    public void setOrderSource(OrderSource_DeliveredOrder OrderSource) {
        // Setters for nested objects store the given reference and leave the matching id field,
        // such as OrderSourceId, untouched.
        this.OrderSource = OrderSource;
    }

    /**
     *
     * @return
     * The CustomerAddress
     */
    public CustomerAddress_DeliveredOrder getCustomerAddress() {
        return CustomerAddress;
    }

    /**
     *
     * @param CustomerAddress
     * The CustomerAddress
     */
    public void setCustomerAddress(CustomerAddress_DeliveredOrder CustomerAddress) {
        this.CustomerAddress = CustomerAddress;
    }

    /**
     *
     * @return
     * The Retailer
     */
    public Retailer_DeliveredOrder getRetailer() {
        return Retailer;
    }

    /**
     *
     * @param Retailer
     * The Retailer
     */
    public void setRetailer(Retailer_DeliveredOrder Retailer) {
        this.Retailer = Retailer;
    }

    /**
     *
     * @return
     * The Customer
     */
    public Customer_DeliveredOrder getCustomer() {
        return Customer;
    }

    /**
     *
     * @param Customer
     * The Customer
     */
    public void setCustomer(Customer_DeliveredOrder Customer) {
        this.Customer = Customer;
    }

    /**
     *
     * @return
     * The RetailUser
     */
    public RetailUser_DeliveredOrder getRetailUser() {
        return RetailUser;
    }

    /**
     *
     * @param RetailUser
     * The RetailUser
     */
    public void setRetailUser(RetailUser_DeliveredOrder RetailUser) {
        this.RetailUser = RetailUser;
    }

    /**
     *
     * @return
     * The Driver
     */
    public Driver_DeliveredOrder getDriver() {
        // Null when the JSON has no Driver key, even if DriverId is set.
        return Driver;
    }

    /**
     *
     * @param Driver
     * The Driver
     */
    public void setDriver(Driver_DeliveredOrder Driver) {
        this.Driver = Driver;
    }

    /**
     *
     * @return
     * The Dispatcher
     */
    public Dispatcher_DeliveredOrder getDispatcher() {
        return Dispatcher;
    }

    /**
     *
     * @param Dispatcher
     * The Dispatcher
     */
    public void setDispatcher(Dispatcher_DeliveredOrder Dispatcher) {
        this.Dispatcher = Dispatcher;
    }

}
