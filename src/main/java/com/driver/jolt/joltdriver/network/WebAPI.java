/*
 * Declares the HTTP calls the driver app makes to its backend, as a Retrofit 1 interface that a
 * RestAdapter turns into a working client at runtime. Almost every call is an asynchronous form
 * POST: the @Field arguments are URL-encoded into the request body and the shared header set is
 * attached. The reply is converted into the Callback's type parameter and handed to the callback's
 * success or failure method. Five calls near the end have no Callback, return values directly and
 * so block the calling thread. Paths are relative and resolve against whatever endpoint the
 * adapter was built with, and the interface itself holds no state.
 */
package com.driver.jolt.joltdriver.network;

import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.Orders;
import com.driver.jolt.joltdriver.model.TheJson;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;

public interface WebAPI {

    /**
     * Sends the login credentials under the form keys email and password, and the reply is
     * converted into TheJson. A network error or a non-2xx status reaches the callback's failure
     * method instead of being thrown to the caller.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/authenticate")
    void authenticate(@Field("email") String email,
                 @Field("password") String password,
                 Callback<TheJson> callback);

    /**
     * Both ids are ints, which Retrofit writes into the form as decimal text, so orderid 42 and
     * driverid 7 go out as orderid=42&driverid=7. The iphone-named method further down posts the
     * same two keys to a different path.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/assignordertodriver_mobile")
    void assignordertodriver_mobile(@Field("orderid") int orderid,
                                    @Field("driverid") int driverid,
                                    Callback<TheJson> callback);
    
    /**
     * Takes the same orderid and driverid keys as the assign call above and differs from it only
     * in path.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/unassignordertodriver_mobile")
    void unassignordertodriver_mobile(@Field("orderid") int orderid,
    			@Field("driverid") int driverid,
    			Callback<TheJson> callback);

    /**
     * Sends three keys: driverid, token, and a caller-supplied string under the key android. The
     * path mentions iphone, but the form is built the same way as every other call here.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/pull_device_token_for_driver_iphone")
    void pull_device_token_for_driver_iphone(@Field("driverid") int driverid,
    		@Field("token") String token,
    		@Field("android") String android,
                                     Callback<TheJson> callback);

    /**
     * The Java name drops the _mobile suffix that the server path carries, so a search by path and
     * a search by method name give different results.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_driver_info_mobile")
    void get_driver_info(@Field("driverid") int driverid,
                                     Callback<TheJson> callback);

    /**
     * Unlike most calls here, the reply is converted into an org.json JSONObject, so the adapter's
     * converter decides what the callback's success method receives for this call.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/change_password_viadriver_mobile")
    void ChangeDriverPassword(@Field("driverid") int driverid,
                              @Field("password") String password,
                              Callback<JSONObject> callback);

    /**
     * The new address travels under the key newlogin, not email.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/change_email")
    void UpdateEmailAddress(@Field("driverid") int driverid,
                              @Field("newlogin") String newlogin,
                              Callback<TheJson> callback);

    /**
     * The current position goes as strings under lat and long, and the previous one under oldlat
     * and oldlong. Because the caller formats them, the server sees exactly the precision of the
     * text it is given.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/pull_location_for_driver")
    void pull_location_for_driver(@Field("driverid") int driverid,
                            @Field("lat") String latitude,
                            @Field("long") String longitude,
                            @Field("oldlat") String oldlatitude,
                            @Field("oldlong") String oldlongitude,
                            Callback<TheJson> callback);

    /**
     * This is the only call with a float field, and Retrofit writes it in its string form, so a
     * rating of 4.5f is sent as rating=4.5. The keys here use underscores (driver_id, order_id,
     * customer_id) instead of the orderid and driverid keys used elsewhere. Any call copied from
     * another method needs its key strings checked.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/set_retailer_rating_for_order")
    void set_retailer_rating_for_order(@Field("driver_id") int driver_id,
                                  @Field("retailer_id") int retailer_id,
                                  @Field("order_id") int order_id,
                                  @Field("customer_id") int customer_id,
                                  @Field("rating") float rating,
                                  @Field("rated_by_type") String rated_by_type,
                                  @Field("received_rating_type") String received_rating_type,
                                  Callback<TheJson> callback);

    /**
     * Identifies the new state by name under statename. The iphone variant further down sends
     * stateid instead, so the two are not interchangeable even though both take a String.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/update_state_mobile")
    void update_state_mobile(@Field("orderid") int orderid,
                             @Field("driverid") int driverid,
                             @Field("statename") String statename,
                             @Field("isnew") String isnew,
                             Callback<TheJson> callback);

    /**
     * The reply is converted into ActiveOrders, whereas the pending and past order calls use
     * Orders.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_active_routedorders_for_driver_mobile")
    void get_active_routed_orders_for_driver_mobile(
                                @Field("driverid") int driverid,
                                Callback<ActiveOrders> callback);
    
    /**
     * Posts to a path ending in _test, a suffix the method name does not carry.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_past_orders_for_driver_mobile_test")
    void get_past_orders_for_driver_mobile(
                                @Field("driverid") int driverid,
                                Callback<Orders> callback);

    /**
     * Uses the same driverid-only form as the active routed orders call, but the reply type is
     * Orders.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_pending_routedorders_for_driver_mobile")
    void get_pending_routed_orders_for_driver_mobile(
                                @Field("driverid") int driverid,
                                Callback<Orders> callback);


    /**
     * Keyed by orderid rather than driverid, and the reply is converted into ActiveOrders, the
     * same type the active routed orders call uses.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_nextorder_for_driver_mobile")
    void get_next_order(
            @Field("orderid") int orderid,
            Callback<ActiveOrders> callback);

    /**
     * The driver is identified under the plain key id, and available is sent as caller-supplied
     * text. As in the password call, the reply type is JSONObject.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/change_available_state_phone")
    void DriverStatus(
            @Field("id") int id,
            @Field("available") String available,
            Callback<JSONObject> callback);


    /**
     * The amounts are strings, so the caller chooses their formatting, such as the number of
     * decimal places, before the call.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/update_order_totals_mobile")
    void update_order_totals_mobile(
            @Field("orderid") int orderid,
            @Field("receipturl") String receipturl,
            @Field("subtotal") String subtotal,
            @Field("tip") String tip,
            Callback<TheJson> callback);

    /**
     * Overlaps the totals call: both carry orderid and receipturl, but this one sends the tip as
     * tipamount and sends no subtotal.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/set_receipt_url")
    void set_receipt_url(
            @Field("orderid") int orderid,
            @Field("tipamount") String tipamount,
            @Field("receipturl") String receipturl,
            Callback<TheJson> callback);

    /**
     * Uses the camel-case keys driverId, latitude and longitude, unlike pull_location_for_driver,
     * which sends driverid, lat and long. The reply is converted into a plain String.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/update_location")
    void DriverUpdateLocation(
                    @Field("driverId") int driverId,
                    @Field("latitude") String latitude,
                    @Field("longitude") String longitude,
                    Callback<String> callback);


    /**
     * Identifies the account only by the login key; no driver id is sent.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/reset_password")
    void reset_password(
                        @Field("login") String login,
                        Callback<TheJson> callback);

    /**
     * Sends only orderid and addresstype and passes no address id, so the server must locate the
     * address through the order.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/customer_addresses/set_address_type")
    void set_address_type(
            @Field("orderid") int orderid,
            @Field("addresstype") String addresstype,
            Callback<TheJson> callback);

    @PUT("/")
    String simplePut();

    /**
     * A synchronous DELETE of the endpoint root, with the same calling rules as simplePut.
     */
    @DELETE("/")
    String simpleDelete();

    /**
     * A synchronous HEAD request to the endpoint root, with the same calling rules as simplePut.
     */
    @HEAD("/")
    String simpleHead();

    /**
     * Returns a primitive int, so the response body must convert to a number. A failed call throws
     * rather than returning a default.
     */
    @GET("/simple/integer")
    int simpleInteger();

    /**
     * The result is primitive, as with simpleInteger, so there is no null to mark a missing value,
     * and errors surface only as thrown exceptions.
     */
    @GET("/simple/boolean")
    boolean simpleBoolean();

    /**
     * Callback<Object> leaves the reply shape untyped. The callback receives whatever generic
     * structure the converter builds and must cast or inspect it before use.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_route_overview_for_driver_mobile")
    void get_route_overview(
                                @Field("driverid") int driverid,
                                Callback<Object> callback);

    /**
     * The id is sent under the plain key id, and the path sits under order sources rather than
     * drivers.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_sources/get_source_payment_type_mobile")
    void get_source_payment_type_mobile(
                                @Field("id") int id,
                                Callback<TheJson> callback);

    /**
     * Uses the same orderid and payment_type keys as change_payment_method_incident_mobile below,
     * but a different path. The method name says source while the path says payment method.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/change_payment_method_mobile")
    void change_source_mobile(
                                @Field("orderid") int orderid,
                                @Field("payment_type") String payment_type,
                                Callback<TheJson> callback);

    /**
     * Sends underscore keys order_id and state_name while the Java parameters are orderid and
     * stateName; only the annotation strings reach the server.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/roll_back_route_by_state_mobile")
    void roll_back_route_by_state_mobile(
                                @Field("order_id") int orderid,
                                @Field("state_name") String stateName,
                                Callback<TheJson> callback);

    /**
     * This call and the incident calls after it post just the orderid, so the kind of incident is
     * carried by the path alone.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/cust_cancelled_order_mobile")
    void cust_cancelled_order_mobile(
                                @Field("orderid") int orderid,
                                Callback<TheJson> callback);

    /**
     * Same single-key orderid form as the cancellation call, at its own path.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/cust_not_answering_mobile")
    void cust_not_answering_mobile(
                                @Field("orderid") int orderid,
                                Callback<TheJson> callback);

    /**
     * Same single orderid form; only the path differs from its neighbours.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/cust_not_home_mobile")
    void cust_not_home_mobile(
                                @Field("orderid") int orderid,
                                Callback<TheJson> callback);

    /**
     * Sends the replacement street, apartment and zip code as three separate strings alongside the
     * orderid.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/wrong_address_mobile")
    void wrong_address_mobile(
                                @Field("orderid") int orderid,
                                @Field("newstreetaddress") String newstreetaddress,
                                @Field("newapt") String newapt,
                                @Field("newzipcode") String newzipcode,
                                Callback<TheJson> callback);

    /**
     * Single orderid form, like the other incident reports.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/different_order_incident_mobile")
    void different_order_incident_mobile(
                                @Field("orderid") int orderid,
                                Callback<TheJson> callback);

    /**
     * Takes the same orderid and payment_type keys as change_source_mobile and differs from it
     * only in path.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/change_payment_method_incident_mobile")
    void change_payment_method_incident_mobile(
                                @Field("orderid") int orderid,
                                @Field("payment_type") String payment_type,
                                Callback<TheJson> callback);

    /**
     * Single orderid form; the path alone names the incident.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/missing_food_incident_mobile")
    void missing_food_incident_mobile(
                                @Field("orderid") int orderid,
                                Callback<TheJson> callback);

    /**
     * Single orderid form; the path alone names the incident.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/food_not_ready_mobile")
    void food_not_ready_mobile(
                                @Field("orderid") int orderid,
                                Callback<TheJson> callback);

    /**
     * Single orderid form; the path alone says which mark is set on the order.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/mark_no_receipt_for_order")
    void mark_no_receipt_for_order(
                                @Field("orderid") int orderid,
                                Callback<TheJson> callback);

    /**
     * infoexpiration and infourl are strings, so the caller fixes the date format and where the
     * file was stored. This call only posts those values next to driverid and infotype.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/upload_driver_info_mobile")
    void upload_driver_info_mobile(
                                @Field("driverid") int driverid,
                                @Field("infotype") String infotype,
                                @Field("infoexpiration") String infoexpiration,
                                @Field("infourl") String infourl,
                                Callback<TheJson> callback);

    /**
     * Uses the same keys as assignordertodriver_mobile; only the path differs.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/assignordertodriver_iphone")
    void assignordertodriver_iphone(
                    @Field("orderid") int orderid,
                    @Field("driverid") int driverid,
                    Callback<TheJson> callback);

    /**
     * Uses the same keys as unassignordertodriver_mobile; only the path differs.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/unassignordertodriver_iphone")
    void unassignordertodriver_iphone(
                    @Field("orderid") int orderid,
                    @Field("driverid") int driverid,
                    Callback<TheJson> callback);

    /**
     * Has the same four parameters as update_state_mobile, but the third key is stateid rather
     * than statename.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/order_details/update_state_iphone")
    void update_state_iphone(
                    @Field("orderid") int orderid,
                    @Field("driverid") int driverid,
                    @Field("stateid") String stateid,
                    @Field("isnew") String isnew,
                    Callback<TheJson> callback);




    /**
     * Posts driverid to the iphone pending-orders path, and the reply is converted into Orders.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_pending_orders_for_driver_iphone")
    void get_pending_orders_for_driver_iphone(@Field("driverid") int driverid,
                                              Callback<Orders> callback);

    /**
     * Unlike get_active_routed_orders_for_driver_mobile, which yields ActiveOrders, this call
     * converts its reply into Orders.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded",
              "Accept: */*",
              "Accept-Language: en-US,en;q=0.8",
              "Origin: android",
              "User-Agent: Retrofit-App"})
    @POST("/drivers/get_active_orders_for_driver_iphone")
    void get_active_orders_for_driver_iphone(@Field("driverid") int driverid,
                                   Callback<Orders> callback);
}
