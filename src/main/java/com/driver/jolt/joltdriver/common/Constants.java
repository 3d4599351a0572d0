/*
 * Holds the server address and the relative paths of its web services, plus storage names and a
 * few shared values. Each path is URL_BASE followed by a route, so URL_DRIVER_LOGIN is
 * "/drivers/authenticate"; the adapter in this document uses URL as the Retrofit endpoint.
 */
package com.driver.jolt.joltdriver.common;

public class Constants
{
    /**
     * The pending-orders adapter passes this to RestAdapter.Builder.setEndpoint for both the
     * accept and the decline request.
     */
    public static final String URL = "http://127.0.0.1:8089";
    /**
     * These static final Strings built only from literals are compile-time constants, so Java
     * copies their values into each class that uses them, and a change here takes effect only in
     * classes compiled again.
     */
    public static final String URL_BASE = "/";
    public static final String URL_SIMPLE_BOOLEAN = URL_BASE + "simple/boolean";
    public static final String URL_SIMPLE_INTEGER = URL_BASE + "simple/integer";

    public static final String GET_NEXT_ORDER = URL_BASE + "drivers/get_nextorder_for_driver_mobile";
    public static final String GET_ROUTE_OVERVIEW = URL_BASE + "drivers/get_route_overview_for_driver_mobile";
    public static final String CHANGE_SOURCE_MOBILE = URL_BASE + "order_details/change_payment_method_mobile";
    public static final String CUST_CANCELLED_ORDER_MOBILE = URL_BASE + "order_details/cust_cancelled_order_mobile";
    public static final String WRONG_ADDRESS_MOBILE = URL_BASE + "order_details/wrong_address_mobile";
    public static final String FOOD_NOT_READY_MOBILE = URL_BASE + "order_details/food_not_ready_mobile";
    public static final String MISSING_FOOD_INCIDENT_MOBILE = URL_BASE + "order_details/missing_food_incident_mobile";
    public static final String DIFFERENT_ORDER_INCIDENT_MOBILE = URL_BASE + "order_details/different_order_incident_mobile";
    public static final String CHANGE_PAYMENT_METHOD_INCIDENT_MOBILE = URL_BASE + "order_details/change_payment_method_incident_mobile";
    public static final String CUST_NOT_HOME_MOBILE = URL_BASE + "order_details/cust_not_home_mobile";
    public static final String CUST_NOT_ANSWERING_MOBILE = URL_BASE + "order_details/cust_not_answering_mobile";
    public static final String UPDATE_ORDER_TOTALS_MOBILE = URL_BASE + "order_details/update_order_totals_mobile";
    public static final String URL_ORDER_DETAILS_UPDATE_STATE_MOBILE = URL_BASE + "order_details/update_state_mobile";

    public static final String URL_RETAILER_SET_RATING_FOR_ORDER = URL_BASE + "drivers/set_retailer_rating_for_order";

    //Driver Web Services.
    public static final String URL_DRIVER_LOGIN = URL_BASE + "drivers/authenticate";
    public static final String URL_DRIVER_RESET_PASSWORD = URL_BASE + "drivers/reset_password";
    public static final String URL_DRIVER_UPDATE_AVAILABLE = URL_BASE + "drivers/change_available_state_phone";
    public static final String URL_DRIVER_DRIVER_LOCATION = URL_BASE + "drivers/pull_location_for_driver";
    public static final String URL_DRIVER_UPDATE_LOCATION = URL_BASE + "drivers/update_location";
    public static final String URL_DRIVER_GET_PENDING_ORDERS = URL_BASE + "drivers/get_pending_orders_for_driver_iphone";
    public static final String URL_DRIVER_GET_HISTORIC_ORDERS = URL_BASE + "drivers/get_past_orders_for_driver_mobile_test";
    public static final String URL_DRIVER_GET_ACTIVE_ORDERS = URL_BASE + "drivers/get_active_orders_for_driver_iphone";
    public static final String URL_DRIVER_GET_PENDING_ROUTED_ORDERS = URL_BASE + "drivers/get_pending_routedorders_for_driver_mobile";
    public static final String URL_DRIVER_GET_ACTIVE_ROUTED_ORDERS = URL_BASE + "drivers/get_active_routedorders_for_driver_mobile";
    public static final String URL_DRIVER_CHANGE_EMAIL = URL_BASE + "drivers/change_email";
    public static final String URL_DRIVER_GCM_SEND_REGID = URL_BASE + "drivers/pull_device_token_for_driver_iphone";

    public static final String URL_CHANGE_DRIVER_PASSWORD = URL_BASE + "drivers/change_password_viadriver_mobile";

    //Order Details Web Services.
    public static final String URL_ORDER_DETAILS = URL_BASE + "order_details";
    public static final String URL_ORDER_DETAILS_UPDATE_STATE_IPHONE = URL_BASE + "order_details/update_state_iphone";
    public static final String URL_ORDER_DETAILS_SET_RECEIPT_URL = URL_BASE + "order_details/set_receipt_url";
    public static final String URL_ORDER_DETAILS_SET_NO_RECEIPT_URL = URL_BASE + "order_details/mark_no_receipt_for_order";
    public static final String URL_ORDER_DETAILS_DRIVER_ACCEPT_ORDER = URL_BASE + "order_details/assignordertodriver_iphone";
    public static final String URL_ORDER_DETAILS_DRIVER_ACCEPT_DECLINE = URL_BASE + "order_details/unassignordertodriver_iphone";
    /**
     * The last segments of these two paths have the same names as the WebAPI methods the adapter
     * calls to accept and decline an order.
     */
    public static final String URL_ORDER_DETAILS_DRIVER_ACCEPT_ROUTEDORDER = URL_BASE + "order_details/assignordertodriver_mobile";
    public static final String URL_ORDER_DETAILS_DRIVER_ACCEPT_ROUTEDDECLINE = URL_BASE + "order_details/unassignordertodriver_mobile";
    public static final String URL_ORDER_DETAILS_ROLL_BACK_ROUTE_BY_STATE_MOBILE = URL_BASE + "order_details/roll_back_route_by_state_mobile";

    public static final String URL_ORDER_DETAILS_SET_ADDRESS_TYPE = URL_BASE + "customer_addresses/set_address_type";

    public static final String URL_GET_DRIVER_INFO = URL_BASE + "drivers/get_driver_info_mobile";

    //Order Source Details Web Services.
    public static final String URL_GET_SOURCE_PAYMENT_TYPE = URL_BASE + "order_sources/get_source_payment_type_mobile";

    public static final String PATH_ID = "id";

    //AWS
    public static final String AWS_BUCKET_NAME = "receiptsforjoltorders";
    public static final String AWS_PICTURE_NAME = "joltReceipt";
    public static final String AWS_DRIVER_INFO_BUCKET_NAME = "joltdriverinfo";
    /**
     * The leading slash is written into this literal rather than taken from URL_BASE, so a change
     * to URL_BASE does not reach this path.
     */
    public static final String UPLOAD_DRIVER_INFO_MOBILE = "/drivers/upload_driver_info_mobile";

    /**
     * Not final and not a compile-time constant: one mutable value shared across the whole
     * process, starting at "0" each time the class loads.
     */
    public static String pending_orders_count = "0";

    public final static int OFFSET_WEIRD_TEMP = -8;

    /**
     * Takes its value from OFFSET_WEIRD_TEMP, so changing that constant changes this one as well;
     * both are inlined into the classes that use them.
     */
    public final static int OFFSET = OFFSET_WEIRD_TEMP;

    /**
     * The HTTP header name "Cache-Control", written exactly as the header is spelled.
     */
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";

}
