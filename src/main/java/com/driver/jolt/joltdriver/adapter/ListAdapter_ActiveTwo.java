/*
 * Binds the driver's current active delivery into a row view and moves that order, or the order
 * that follows it, through the delivery states on the server. getView reads the adapter's first
 * item and copies its next-order metadata into a shared map. It then picks texts, icons and
 * buttons for the current state and, for some values of next_order_state, for the next order, and
 * attaches click handlers. The forward and back buttons go through ChangePhase, RollBackPhase or
 * AskAboutReceipt, which start UpdateOrderStatus tasks; these enqueue a Retrofit request and on
 * success ask the HollaBack callback to refresh the list. Each forward step raises the fragment's
 * static counter and each rollback lowers it, and its parity picks the row background. The map,
 * phone, help and address-type handlers read the shared next_order_metadata when clicked, so they
 * see whatever the latest bind loaded.
 */
package com.driver.jolt.joltdriver.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.activity.AtCustomerHelpActivity;
import com.driver.jolt.joltdriver.activity.AtRestHelpActivity;
import com.driver.jolt.joltdriver.activity.CameraActivity;
import com.driver.jolt.joltdriver.activity.OrderHistoryActivity;
import com.driver.jolt.joltdriver.activity.PickedUpHelpActivity;
import com.driver.jolt.joltdriver.activity.RouteOverviewActivity;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.fragment.ActiveDeliveriesFragment;
import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.CustomerAddress;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.Datum;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Every row is bound from getItem(0), so the list passed in only needs the active delivery at
 * index 0. State shared between binds lives in the fields below and is read later by click
 * handlers and by the inner task classes. Those classes are non-static so they can reach driver,
 * callback and next_order_metadata.
 */
public class ListAdapter_ActiveTwo extends ArrayAdapter<DataActiveDelivery> {

    /**
     * Used for dialogs, resources, system services and starting activities. The address-type
     * success path and showChooseMapDialog cast it to Activity, so it must be one when those run.
     */
    private Context context;
    /**
     * Built from the same context and callback. It supplies the toasts and error dialogs the tasks
     * show and the driver id sent with each state update and rating.
     */
    private DriverUtil driver;
    /**
     * Receives refreshListAdapter after each successful server change, before notifyDataSetChanged
     * runs, so the host can reload the order data.
     */
    private HollaBack callback;
    /**
     * Cleared at the start of each bind and set true by a state branch that shows a next order,
     * so only that bind builds the action order from the metadata map.
     */
    private boolean useNextOrderMetadata = false;
    /**
     * Copy of the bound order's next-order metadata. getView adds and overwrites keys but never
     * removes any, so keys from an earlier bind stay until replaced. The rating task and the phone
     * and map handlers read it at click time, so they see the values from the latest bind.
     */
    private HashMap<String, String> next_order_metadata = new HashMap<>();
    /**
     * Both state buttons are reassigned to the views of the row on every bind, so the listeners
     * set later in getView go to the buttons of the view being bound.
     */
    private ImageView prev_state_button;
    private ImageView next_state_button;
    RatingBar atRestRatingBar;

    /**
     * Performs one server-side change of an order per instance. onPreExecute gives feedback on the
     * UI thread, doInBackground builds a Retrofit client and enqueues the request, and the
     * Retrofit callbacks refresh the list or show an error. An AsyncTask instance can execute only
     * once, so ChangePhase, RollBackPhase and AskAboutReceipt create a new one for every click.
     */
    public class UpdateOrderStatus extends AsyncTask<String, String, String> {
        private Context context;
        private ProgressDialog progressDialog;

        /**
         * Selects both the target state string and the endpoint HeavyProcess calls; OrderHistory
         * and Done only open an activity and send nothing.
         */
        private Call call;
        private int OrderID;
        private String DialogText;
        private String Order_State;

        /**
         * When true, a toast replaces the progress dialog and progressDialog stays null, so each
         * dismiss of it checks this flag first. ChangePhase, RollBackPhase and two of the receipt
         * answers pass true; the have-receipt answer passes false.
         */
        private boolean ShowToastInsteadOfDialog;

        /**
         * Not used to pick data; it is handed unchanged to refreshListAdapter. The receipt
         * dialog's answers pass 0.
         */
        private int position;
        /**
         * Decides statedone for Completed (YES when false) and for the fallback branch (YES when
         * true). The explicitly mapped state calls ignore it.
         */
        private boolean isSet;

        /**
         * Sent as the order extra to OrderHistoryActivity or CameraActivity. The receipt dialog's
         * No answer passes null with Call.Delivered, a path that never reads it.
         */
        private DataActiveDelivery order;

        public UpdateOrderStatus(Context _context, String _DialogText, int _OrderID, Call _call,
                                        String _Order_State, int _position, boolean _isSet, DataActiveDelivery _order, boolean _ShowToastInsteadOfDialog)
        {
            context = _context;
            DialogText = _DialogText;
            call = _call;
            OrderID = _OrderID;
            Order_State = _Order_State;
            position = _position;
            isSet = _isSet;
            order = _order;
            ShowToastInsteadOfDialog = _ShowToastInsteadOfDialog;
        }
        @Override
        protected void onPreExecute() {
            // The toast path returns at once. The dialog path creates progressDialog, which
            // onPostExecute must dismiss again.
            if (ShowToastInsteadOfDialog)
            {
                driver.ToastShowMessage(DialogText, true);
            }
            else
            {
                progressDialog= new ProgressDialog(context);
                progressDialog.setMessage(DialogText);
                progressDialog.show();
            }
        }
        @Override
        protected String doInBackground(String... arg0) {
            // Only builds the client and enqueues the call; the Retrofit callback form returns
            // without waiting for the response.
            HeavyProcess();
            return "finish";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread after HeavyProcess returns, so the dialog closes
            // once the request is enqueued, not when the server answers. The zero-delay post runs
            // the dismiss after the current UI message has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( ! ShowToastInsteadOfDialog)
                    {
                        progressDialog.dismiss();
                    }
                }
            }, 0);
        }
        private void HeavyProcess()
        {
            // The pattern quotes every separator and the trailing Z, so dates must carry
            // milliseconds and a literal Z suffix to parse. getTime uses the same pattern.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            // A new client is built per task; each WebAPI path is resolved against Constants.URL.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            // Opens the order history screen and returns before any state is chosen or request
            // sent.
            if (call == Call.OrderHistory)
            {
                Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
                intent.putExtra("order", order);
                context.startActivity(intent);
                return;
            }

            // Defaults for any Call not matched below; each matched branch sets its own pair.
            // statedone is sent as the text YES or NO.
            String toState = "Delivered";
            String statedone = "NO";
            // For the plain state changes, the Call fixes the target text. For example,
            // ChangePhase with Call.Picked_Up sends toState Picked Up and statedone YES whatever
            // isSet holds.
            if (call ==  Call.At_Restaurant)
            {
                toState = "At Restaurant";
                statedone = "YES";
            }
            else if (call  ==  Call.Picked_Up)
            {
                toState = "Picked Up";
                statedone = "YES";
            }
            else if (call  ==  Call.At_Customer)
            {
                toState = "At Customer";
                statedone = "YES";
            }
            else if (call  ==  Call.Delivered)
            {
                toState = "Delivered";
                statedone = "YES";
            }
            else if (call ==  Call.At_Standby)
            {
                toState = "At Standby";
                statedone = "YES";
            }
            else if (call ==  Call.ReceiptDialog)
            {
                toState = "Delivered";
                statedone = "YES";
            }
            else if (call ==  Call.Completed)
            {
                // Completed sends Delivered but marks it done only when isSet is false; with isSet
                // true, statedone keeps its NO default.
                toState = "Delivered";
                if (!isSet)
                {
                    statedone = "YES";
                }
            }
            else if (call ==  Call.Done)
            {
                // Done opens the camera screen for the order and sends no request.
                Intent intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("order", order);
                context.startActivity(intent);
                return;
            }
            else
            {
                // Reached by Roll_Back, NoReceipt and Reset. The first two call their own
                // endpoints below, so these values are sent only for Reset: En Route, with YES
                // when isSet is true and NO otherwise.
                toState = "En Route";
                if (isSet)
                {
                    statedone = "YES";
                }
            }

            WebAPI api = restAdapter.create(WebAPI.class);
            // Three endpoints. NoReceipt and Roll_Back have dedicated calls, and every other Call
            // that gets here goes through update_state_mobile.
            if (call == Call.NoReceipt)
            {
                // Marks the order as finished without a receipt. On success, the list is refreshed
                // with the state the order had before the click.
                api.mark_no_receipt_for_order(OrderID, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson theJson, Response response) {
                        callback.refreshListAdapter(Order_State, position,"","");
                        ListAdapter_ActiveTwo.this.notifyDataSetChanged();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
                    }
                });
            }
            else if (call == Call.Roll_Back)
            {
                // Sends the order id and the state it is in now. The response body is not read;
                // only success triggers the refresh.
                api.roll_back_route_by_state_mobile(OrderID, Order_State, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson theJson, Response response) {
                        callback.refreshListAdapter(Order_State, position,"","");
                        ListAdapter_ActiveTwo.this.notifyDataSetChanged();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
                    }
                });
            }
            else
            {
                // Sends the order id, the logged-in driver's id from DriverUtil, and the toState
                // and statedone chosen above. For example, At_Restaurant sends At Restaurant with
                // YES.
                api.update_state_mobile(OrderID, driver.getDriverId(), toState, statedone, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson theJson, Response response) {
                        // Receipt path: refresh, then open the camera with the order.
                        // ReceiptDialog is neither Delivered nor At_Standby, so the last else
                        // below also runs and refreshes a second time.
                        if (call == Call.ReceiptDialog)
                        {
                            callback.refreshListAdapter(Order_State, position,"","");
                            ListAdapter_ActiveTwo.this.notifyDataSetChanged();
                            Intent intent = new Intent(getContext(), CameraActivity.class);
                            intent.putExtra("order", order);
                            context.startActivity(intent);
                        }

                        if (call == Call.Delivered)
                        {
                            // Passes the fixed text delivered as the state, rather than the state
                            // the order had before the click.
                            callback.refreshListAdapter("delivered", position, "", "");
                            ListAdapter_ActiveTwo.this.notifyDataSetChanged();
                            if ( ! ShowToastInsteadOfDialog)
                            {
                                progressDialog.dismiss();
                            }
                        }
                        else if (call == Call.At_Standby)
                        {
                            // Only the standby step clears the shared Global.ActiveOrders, and it
                            // does so before the refresh.
                            Global.ActiveOrders = null;
                            callback.refreshListAdapter(Order_State, position,"","");
                            ListAdapter_ActiveTwo.this.notifyDataSetChanged();

                        }
                        else
                        {
                            callback.refreshListAdapter(Order_State, position,"","");
                            ListAdapter_ActiveTwo.this.notifyDataSetChanged();
                        }

                    }
                    @Override
                    public void failure(RetrofitError error) {
                        // The server-error title string is used both as the dialog title and as
                        // the start of the message, followed by Retrofit's error text. No retry is
                        // made.
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
                    }
                });
            }
        }
    }

    /**
     * Sends the driver's rating of a retailer for an order. It has no onPreExecute, so no dialog
     * or toast appears. Both callbacks are empty, so success and failure both pass silently.
     */
    public class UpdateOrderRating extends AsyncTask<String, String, String> {
        private Context context;
        private ProgressDialog progressDialog;

        private String DialogText;
        private String Order_State;

        private boolean ShowToastInsteadOfDialog;

        private boolean isSet;

        private DataActiveDelivery order;
        /**
         * When true, the rating targets the bound order's next order rather than the order itself.
         */
        private boolean isNext;
        private float rating;
        public UpdateOrderRating(Context _context, String _DialogText,
                                 DataActiveDelivery _order, boolean _ShowToastInsteadOfDialog, float _rating, boolean _isNext)
        {
            context = _context;
            DialogText = _DialogText;
            order = _order;
            ShowToastInsteadOfDialog = _ShowToastInsteadOfDialog;
            rating = _rating;
            isNext = _isNext;
        }
        @Override
        protected String doInBackground(String... arg0) {
            HeavyProcess();
            return "finish";
        }

        private void HeavyProcess()
        {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI api = restAdapter.create(WebAPI.class);
            // The ids default to the bound order's own retailer, order and customer.
            int retId = order.retailer_id;
            int ordId = order.id;
            int cusId = order.customer_id;
            if (isNext)
            {
                // Next-order ids come from next_order_metadata as text. A missing retid or custid
                // key makes Integer.parseInt(null) throw NumberFormatException inside
                // doInBackground.
                ordId = order.next_order_id;
                retId = Integer.parseInt(next_order_metadata.get("retid"));
                cusId = Integer.parseInt(next_order_metadata.get("custid"));
            }
            // The two trailing strings label who rates (driver) and who is rated (retailer).
            api.set_retailer_rating_for_order(driver.getDriverId(), retId, ordId, cusId, rating, "driver", "retailer", new Callback<TheJson>() {
                @Override
                public void success(TheJson theJson, Response response) {
                }
                @Override
                public void failure(RetrofitError error) {
                }
            });
        }

    }

    /**
     * Chooses the branch taken in UpdateOrderStatus.HeavyProcess. ChangePhase maps six of these
     * values to feedback texts, RollBackPhase uses Roll_Back, and AskAboutReceipt uses Delivered,
     * ReceiptDialog and NoReceipt.
     */
    private enum Call {
        Roll_Back,
        At_Restaurant,
        Picked_Up,
        At_Customer,
        Delivered,
        Completed,
        NoReceipt,
        Reset,
        Done,
        ReceiptDialog,
        At_Standby,
        OrderHistory
    }

    private enum ButtonState {
        Checked,
        UnChecked
    }

    /**
     * The list becomes the adapter's backing data, and getView reads only index 0 of it.
     * DriverUtil receives the same callback as the adapter.
     */
    public ListAdapter_ActiveTwo(Context context, int textViewResourceId, List<DataActiveDelivery> current, HollaBack _callback) {
        super(context, textViewResourceId, current);
        driver = new DriverUtil(context, _callback);
        this.context = context;
        this.callback = _callback;
    }

    /**
     * Binds the order at index 0 whatever position is requested; position is only passed on to the
     * state-change calls. The view shows the order's current step or, for some pairs of
     * Order_State and next_order_state, the next order's details from the metadata. It then
     * attaches handlers for advancing, rolling back, texting, calling, mapping and help.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Recycled views skip inflation, so the code below has to reset every view property it
        // depends on. Inflating with a null parent drops the root's layout params.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.active_deliveries_layout_two, null);

        }

        // p is null only when the list holds null at index 0; in that case the view is returned
        // unchanged.
        final DataActiveDelivery p = this.getItem(0);

        if (p != null)
        {
            RelativeLayout rellay1 = (RelativeLayout) v.findViewById(R.id.rellay_1);
            RelativeLayout rellay_payment_row = (RelativeLayout) v.findViewById(R.id.rellay_4);
            RelativeLayout rellay3= (RelativeLayout) v.findViewById(R.id.rellay_5);
            RelativeLayout rellay_parent = (RelativeLayout) v.findViewById(R.id.rellay_parentlist);
            LinearLayout cardlinlay = (LinearLayout) v.findViewById(R.id.linlay_card);
            LinearLayout paymentlinlay = (LinearLayout) v.findViewById(R.id.linlay_payment);
            LinearLayout aptlinlay = (LinearLayout) v.findViewById(R.id.linlay_apartment);

            TextView txt_order_state = (TextView) v.findViewById(R.id.orderStateText);
            final TextView txt_address = (TextView) v.findViewById(R.id.lblAddress);
            TextView txt_addressto = (TextView) v.findViewById(R.id.txt_map_to);
            TextView txt_address_Old = (TextView) v.findViewById(R.id.txt_address);
            // Looks up the same R.id.lblAddress as txt_address, so both names refer to one view;
            // the click listener set on txt_addressto_Old below is on that label.
            TextView txt_addressto_Old = (TextView) v.findViewById(R.id.lblAddress);
            TextView txt_phone = (TextView) v.findViewById(R.id.txt_call);
            final TextView txt_SpecialInstructions = (TextView) v.findViewById(R.id.specialInstructionsText);
            TextView txt_payment_type = (TextView) v.findViewById(R.id.txt_payment_type);
            TextView txt_address_type = (TextView) v.findViewById(R.id.txt_address_type);
            TextView txt_Subtotal = (TextView) v.findViewById(R.id.txt_subtotalamount);
            TextView txt_placed = (TextView) v.findViewById(R.id.txt_placedtime);
            TextView txt_deliveredby = (TextView) v.findViewById(R.id.txt_pickup);
            TextView txt_Tip = (TextView) v.findViewById(R.id.txt_tipamount);
            TextView txt_deliveryCharge = (TextView) v.findViewById(R.id.txt_deliverycharge);

            ImageView img_map = (ImageView) v.findViewById(R.id.map);
            ImageView img_payment_type= (ImageView) v.findViewById(R.id.paymentTypeImage);
            ImageView img_address_type = (ImageView) v.findViewById(R.id.addressType);

            next_state_button = (ImageView) v.findViewById(R.id.next_state_button);
            prev_state_button = (ImageView) v.findViewById(R.id.prev_state_button);

            ImageView img_HelpIcon = (ImageView) v.findViewById(R.id.imgv_helpbutton);
            Button viewRoute = (Button) v.findViewById(R.id.viewRouteButton);

            // The lowercased comparisons make the match case-insensitive, and a null Order_State
            // throws here. Because one string is tested, at most one of these flags is true.
            boolean isEnRoute = p.Order_State.toLowerCase().equals("en route");
            boolean isAtRestaurant = p.Order_State.toLowerCase().equals("at restaurant");
            boolean isPickedUp = p.Order_State.toLowerCase().equals("picked up");
            boolean isAtCustomer = p.Order_State.toLowerCase().equals("at customer");
            boolean isDelivered = p.Order_State.toLowerCase().equals("delivered");
            boolean isEnRouteToStandby = p.Order_State.toLowerCase().equals("en route to standby");
            boolean isReceiptNeeded = p.isReceiptNeeded;
            // Cumulative flags that count each earlier step as reached. For At Customer all three
            // are true, for Picked Up the first two, and for En Route none. They are passed to
            // ChangePhase as isSet.
            final boolean isAtRestaurantState = isAtRestaurant || isPickedUp || isAtCustomer || isDelivered;
            final boolean isPickedUpState = isPickedUp || isAtCustomer || isDelivered;
            final boolean isAtCustomerState = isAtCustomer || isDelivered;


            useNextOrderMetadata = false;

            // Copies the server's map into the field. The cast assumes Gson built a LinkedTreeMap.
            // The loop reads each value as a String, so a number or nested object among the values
            // fails with ClassCastException.
            if (p.next_order_metadata != null)
            {
                LinkedTreeMap<String, String> tm = (LinkedTreeMap<String, String>)p.next_order_metadata;
                for (Map.Entry<String, String> entry: tm.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    next_order_metadata.put(key, value);

                    // Logs every key and value under the same tag.
                    Log.d("logging map entry:", key + " => " + value);
                }
            }
            // A missing or null address or payment type reads as "", which shows none.
            next_order_metadata.putIfAbsent("custaddresstype", "");
            next_order_metadata.putIfAbsent("orderpaymenttype", "");

            // The header amounts come from the metadata as sent; a missing key shows as the text
            // null.
            txt_Subtotal.setText("Subtotal: " + next_order_metadata.get("subtotal"));
            txt_Tip.setText("Tip: " + next_order_metadata.get("tip"));

            // Chooses the time lines. A present, non-empty requested_dropoff gives Pick up and
            // Deliver by from the metadata. A present but empty one gives Placed and Pick up. An
            // absent one falls back to the preparation time below. getTime returns an empty string
            // for missing or unparsable times.
            if (next_order_metadata.get("requested_dropoff") != null){
                if (next_order_metadata.get("requested_dropoff").length() > 0) {
                    txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                    txt_deliveredby.setText("Deliver by: " + getTime(next_order_metadata.get("requested_dropoff")));
                } else {
                    txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                    txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                }
            }else {

                // Preptime is parsed as a double and truncated, so 45.9 becomes 45. Non-numeric
                // text throws NumberFormatException and null throws NullPointerException, so it
                // must be set whenever requested_dropoff is absent.
                int prep_time = (int)Double.parseDouble(p.Preptime);
                // Above 30 minutes, the delivery time is computed. A prep time of 45 adds 75
                // minutes to created_at, so an order created at 18:00 device time shows Deliver by
                // 07:15 PM. At 30 or less, the lines show when the order was placed and when to
                // pick it up.
                if (prep_time > 30){
                    String timedeliverTime = getTimedeliverTime(next_order_metadata.get("created_at"), prep_time);
                    txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                    txt_deliveredby.setText("Deliver by: " + timedeliverTime);
                }else {
                    txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                    txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                }
            }


            // The delivery fee line also reads the metadata, not p.DeliveryFee.
            txt_deliveryCharge.setText("Delivery Charge: " + next_order_metadata.get("delivery_fee"));

            //set the color of odd and even index
            if(isOdd(ActiveDeliveriesFragment.counter)){
                // The row color follows the parity of the fragment's static counter, which the
                // forward and back buttons change by one. Each advance or rollback therefore flips
                // it: 3 gives white and 4 gives the light grey.
                rellay_parent.setBackgroundColor(context.getResources().getColor(R.color.white));
            }else {
                rellay_parent.setBackgroundColor(context.getResources().getColor(R.color.ligh_grey_bg_list));
            }

            // Follows the fragment's static isViewActive flag. The address-type and payment blocks
            // at the end of this method can change the route button again.
            if (ActiveDeliveriesFragment.isViewActive) {
                viewRoute.setVisibility(View.VISIBLE);
            } else {
                viewRoute.setVisibility(View.INVISIBLE);
            }

            if (txt_address != null)
            {
                // Initial text only; most state branches below replace it.
                if (isPickedUp)
                {
                    txt_address.setText(p.AddressToNoApt);
                }
                else
                {
                    txt_address.setText(p.CompanyName + "\n" + p.Address);
                }
            }

            // Numbers of six characters or fewer leave whatever the view showed before. p.Phone
            // must not be null.
            if (p.Phone.length() > 6)
            {
                txt_phone.setText(formatStringAsPhoneNumber(p.Phone));
            }

            if (isEnRoute){
                viewRoute.setText("See all Orders");
            }else {
                viewRoute.setText("View all Orders");
            }

            // Different ids mean the bound order has a next order, so the row shows the next
            // stop's phone. That is the retailer's while en route or when the next order is at
            // standby or at a restaurant, and the customer's after pickup. A missing metadata key
            // yields an empty number.
            if (p.id != p.next_order_id)
            {
                String phoneNumber = "";
                if (isEnRoute)
                {
                    phoneNumber = next_order_metadata.get("retphone") != null ? next_order_metadata.get("retphone") : "";
                }
                else if (p.next_order_state.equals("At Standby") || p.next_order_state.equals("At Restaurant"))
                {
                    phoneNumber = next_order_metadata.get("retphone") != null ? next_order_metadata.get("retphone") : "";
                }
                else if (isPickedUp)
                {
                    phoneNumber = next_order_metadata.get("custphone") != null ? next_order_metadata.get("custphone") : "";
                }
                else if (isDelivered)
                {
                    // Reached only when the next state is neither At Standby nor At Restaurant, so
                    // here only At Customer can pick a number.
                    if (p.next_order_state.equals("At Standby") || p.next_order_state.equals("At Restaurant"))
                    {
                        phoneNumber = next_order_metadata.get("retphone") != null ? next_order_metadata.get("retphone") : "";
                    }
                    else if (p.next_order_state.equals("At Customer"))
                    {
                        phoneNumber = next_order_metadata.get("custphone") != null ? next_order_metadata.get("custphone") : "";
                    }
                }
                else
                {
                    // Other states use the order's own phone, formatted here and again below;
                    // reformatting a nationally formatted US number gives the same text.
                    if (p.Phone.length() > 6)
                    {
                        phoneNumber = formatStringAsPhoneNumber(p.Phone);
                    }
                }
                // Numbers of six characters or fewer, including the empty default, leave the text
                // set earlier.
                if (phoneNumber.length() > 6)
                {
                    txt_phone.setText(formatStringAsPhoneNumber(phoneNumber));

                }
            }

            // Default visibility for the instructions line before the state branches; most
            // branches below set its visibility and text again.
            if ( ! p.SpecialInstructions.equals("") && p.SpecialInstructions.length() > 0 && !p.SpecialInstructions.equals("N/A") && !isEnRoute && !isAtRestaurant)
            {
                if (p.SpecialInstructions.equals("N/A")){
                    txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                }else {
                    txt_SpecialInstructions.setVisibility(View.VISIBLE);
                    txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + p.SpecialInstructions));
                }
            }
            else if (isEnRoute) {

                if (! p.SpecialInstructions.equals("") && p.SpecialInstructions.length() > 0 && !p.SpecialInstructions.equals("N/A")) {
                    txt_SpecialInstructions.setVisibility(View.VISIBLE);
                    txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + p.SpecialInstructions));
                }else {
                    txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                txt_SpecialInstructions.setVisibility(View.INVISIBLE);
            }

            // Default map label. The en route, delivered and standby branches switch it to the
            // restaurant label.
            txt_addressto.setText("Map to Customer");
            // En route: shows the restaurant from p.Retailer. It hides the back button and the
            // help icon, and shows the store's instructions in place of the customer's.
            if (isEnRoute)
            {
                if (txt_address != null) {
                    txt_address.setText(p.CompanyName);
                    txt_address_Old.setText(validateAddress(p.Retailer.getAddress1() + "\n" + p.Retailer.getCity() + ", " + p.Retailer.getZipCode()));
                }
                txt_order_state.setText("En Route To Restaurant");
                rellay_payment_row.setVisibility(View.VISIBLE);
                txt_addressto.setText("Map to Resturant");
                img_payment_type.setVisibility(View.INVISIBLE);
                txt_payment_type.setVisibility(View.INVISIBLE);

                int donePixels_0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());

                next_state_button.setImageResource(R.drawable.at_rest_next);

                img_HelpIcon.setVisibility(View.GONE);

                prev_state_button.setVisibility(View.INVISIBLE);
                // StoreInstructions is null-checked; an empty value hides the line.
                if (p.StoreInstructions != null && !p.StoreInstructions.equals(""))
                {
                    txt_SpecialInstructions.setVisibility(View.VISIBLE);
                    txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + p.StoreInstructions));
                }
                else
                {
                    txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                }
                img_address_type.setVisibility(View.INVISIBLE);
                txt_address_type.setVisibility(View.INVISIBLE);

            }
            else if (isAtRestaurant) {

                // At restaurant: shows the company name over the customer address from
                // p.CustomerAddress, the payment type from p, and times under the same rules as
                // the header.
                if (txt_address != null) {
                    txt_address.setText(p.CompanyName);
                    txt_address_Old.setText(validateAddress(p.CustomerAddress.getAddress() + "\n" + p.CustomerAddress.getCity() + ", " + p.CustomerAddress.getZipCode()));
                }

                // Known payment types pick an icon. Any other text is shown next to whatever image
                // the recycled view held.
                if (p.OrderPaymentType != null) {
                    txt_payment_type.setText(p.OrderPaymentType);
                    if (p.OrderPaymentType.equals("prepaid")){
                        img_payment_type.setImageResource(R.drawable.prepaid);
                    }else if (p.OrderPaymentType.equals("credit")){
                        img_payment_type.setImageResource(R.drawable.card_payment);
                    }else if (p.OrderPaymentType.equals("cash")){
                        img_payment_type.setImageResource(R.drawable.cash_payment);
                    }

                }

                txt_order_state.setText(" Arrived At Restaurant");

                next_state_button.setImageResource(R.drawable.picked_up_next);
                prev_state_button.setImageResource(R.drawable.back_to_en_route);

                prev_state_button.setVisibility(View.VISIBLE);

                rellay_payment_row.setVisibility(View.VISIBLE);
                img_payment_type.setVisibility(View.VISIBLE);
                txt_payment_type.setVisibility(View.VISIBLE);

                // Recomputes the header amounts and times under the same rules as above.
                txt_Subtotal.setText("Subtotal: " + next_order_metadata.get("subtotal"));
                txt_Tip.setText("Tip: " + next_order_metadata.get("tip"));
                if (next_order_metadata.get("requested_dropoff") != null){
                    if (next_order_metadata.get("requested_dropoff").length() > 0) {
                        txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                        txt_deliveredby.setText("Deliver by: " + getTime(next_order_metadata.get("requested_dropoff")));
                    } else {
                        txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                        txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                    }
                }else {

                    int prep_time = (int)Double.parseDouble(p.Preptime);
                    if (prep_time > 30){
                        String timedeliverTime = getTimedeliverTime(next_order_metadata.get("created_at"), prep_time);
                        txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                        txt_deliveredby.setText("Deliver by: " + timedeliverTime);
                    }else {
                        txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                        txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                    }
                }

                img_HelpIcon.setVisibility(View.VISIBLE);

                int donePixels_0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());

                if (!p.SpecialInstructions.equals("") && p.SpecialInstructions.length() > 0 && !p.SpecialInstructions.equals("N/A")) {
                    txt_SpecialInstructions.setVisibility(View.VISIBLE);
                    txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + p.SpecialInstructions));
                }else {
                    txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                }
                img_address_type.setVisibility(View.INVISIBLE);
                txt_address_type.setVisibility(View.INVISIBLE);


            }
            else if (isPickedUp)
            {
                // Picked up: the content depends on p.next_order_state, which must not be null
                // here. Picked Up and At Restaurant show the next order's data from the metadata,
                // At Customer shows that customer, and other values show the bound order's own
                // customer.
                img_payment_type.setVisibility(View.INVISIBLE);
                txt_payment_type.setVisibility(View.INVISIBLE);

                // The next order waits for pickup. The row presents it as at restaurant, with its
                // customer, payment type and instructions from the metadata.
                if (p.next_order_state.equals("Picked Up")){
                    txt_Subtotal.setText("Subtotal: " + next_order_metadata.get("subtotal"));
                    txt_Tip.setText("Tip: " + next_order_metadata.get("tip"));
                    if (next_order_metadata.get("requested_dropoff") != null){
                        if (next_order_metadata.get("requested_dropoff").length() > 0) {
                            txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                            txt_deliveredby.setText("Deliver by: " + getTime(next_order_metadata.get("requested_dropoff")));
                        } else {
                            txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                            txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                        }
                    }else {

                        int prep_time = (int)Double.parseDouble(p.Preptime);
                        if (prep_time > 30){
                            String timedeliverTime = getTimedeliverTime(next_order_metadata.get("created_at"), prep_time);
                            txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                            txt_deliveredby.setText("Deliver by: " + timedeliverTime);
                        }else {
                            txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                            txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                        }
                    }


                    if (txt_address != null) {
                        txt_address.setText(next_order_metadata.get("custname"));
                        txt_address_Old.setText(validateAddress(next_order_metadata.get("custaddress") + "\n" + next_order_metadata.get("custcity") + "\n" + next_order_metadata.get("custzip")));
                    }

                    // Makes the order copy built after the branches take its data from the
                    // metadata.
                    useNextOrderMetadata = true;
                    txt_order_state.setText("At Restaurant");

                    if (!next_order_metadata.get("orderpaymenttype").equals("")){
                        txt_payment_type.setText(next_order_metadata.get("orderpaymenttype"));
                        if (next_order_metadata.get("orderpaymenttype").equals("prepaid")){
                            img_payment_type.setImageResource(R.drawable.prepaid);
                        }else if (next_order_metadata.get("orderpaymenttype").equals("credit")){
                            img_payment_type.setImageResource(R.drawable.card_payment);
                        }else if (next_order_metadata.get("orderpaymenttype").equals("cash")){
                            img_payment_type.setImageResource(R.drawable.cash_payment);
                        }
                    }

                    next_state_button.setImageResource(R.drawable.picked_up_next);
                    prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                    prev_state_button.setVisibility(View.VISIBLE);

                    rellay_payment_row.setVisibility(View.VISIBLE);
                    img_payment_type.setVisibility(View.VISIBLE);
                    txt_payment_type.setVisibility(View.VISIBLE);


                    img_HelpIcon.setVisibility(View.VISIBLE);
                    // special_instructions must be in the metadata, since a missing key makes
                    // length() throw NullPointerException.
                    if (next_order_metadata.get("special_instructions").length() > 0 && !next_order_metadata.get("special_instructions").equals("N/A")) {
                        txt_SpecialInstructions.setVisibility(View.VISIBLE);
                        txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + next_order_metadata.get("special_instructions")));
                    } else {
                        txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                    }
                    img_address_type.setVisibility(View.INVISIBLE);
                    txt_address_type.setVisibility(View.INVISIBLE);


                }else if (p.next_order_state.equals("At Restaurant")){
                    // The next order is at a restaurant: the row shows that retailer from the
                    // metadata and hides the payment row.
                    if (txt_address != null) {
                        txt_address.setText(next_order_metadata.get("retname"));
                        txt_address_Old.setText(next_order_metadata.get("retstreetaddress"));
                    }
                    useNextOrderMetadata = true;
                    txt_order_state.setText("En Route");
                    rellay_payment_row.setVisibility(View.INVISIBLE);
                    img_payment_type.setVisibility(View.INVISIBLE);
                    txt_payment_type.setVisibility(View.INVISIBLE);

                    int donePixels_0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                    int donePixels_1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());

                    next_state_button.setImageResource(R.drawable.at_rest_next);
                    prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                    img_HelpIcon.setVisibility(View.GONE);

                    prev_state_button.setVisibility(View.VISIBLE);
                    next_state_button.setVisibility(View.VISIBLE);

                    // Store instructions from the metadata are null-checked here; an empty value
                    // hides the line.
                    if (next_order_metadata.get("store_instructions") != null && !next_order_metadata.get("store_instructions").equals(""))
                    {
                        txt_SpecialInstructions.setVisibility(View.VISIBLE);
                        txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + next_order_metadata.get("store_instructions")));
                    }
                    else
                    {
                        txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                    }
                    img_address_type.setVisibility(View.INVISIBLE);
                    txt_address_type.setVisibility(View.INVISIBLE);


                }else {
                    // The same order continues to its customer. The address and address type come
                    // from the metadata, but the instructions come from p.
                    if (p.next_order_state.equals("At Customer") && p.id == p.next_order_id){
                        if (txt_address != null) {
                            txt_address.setText(next_order_metadata.get("custname"));
                            txt_address_Old.setText(validateAddress(next_order_metadata.get("custaddress") + "\nApt. No: " + next_order_metadata.get("apt_num") + "\n" + next_order_metadata.get("custcity") + "\n" + next_order_metadata.get("custzip")));
                        }
                        useNextOrderMetadata = true;
                        txt_order_state.setText("En Route To Customer");
                        next_state_button.setImageResource(R.drawable.at_cust_next);
                        prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                        prev_state_button.setVisibility(View.VISIBLE);
                        img_HelpIcon.setVisibility(View.VISIBLE);
                        if (p.SpecialInstructions.length() > 0 && !p.SpecialInstructions.equals("N/A")) {
                            txt_SpecialInstructions.setVisibility(View.VISIBLE);
                            txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + p.SpecialInstructions));
                        } else {
                            txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                        }
                        rellay_payment_row.setVisibility(View.VISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);
                        img_address_type.setVisibility(View.INVISIBLE);

                        if(!next_order_metadata.get("custaddresstype").equals("")){
                            img_address_type.setVisibility(View.VISIBLE);
                            txt_address_type.setVisibility(View.VISIBLE);
                            if (next_order_metadata.get("custaddresstype").equals("house")){
                                img_address_type.setImageResource(R.drawable.home);
                                txt_address_type.setText("House");
                            }
                            if (next_order_metadata.get("custaddresstype").equals("apartment")){
                                img_address_type.setImageResource(R.drawable.apartment);
                                txt_address_type.setText("Apartment");
                            }

                            if (next_order_metadata.get("custaddresstype").equals("business")){
                                img_address_type.setImageResource(R.drawable.business);
                                txt_address_type.setText("Business");
                            }
                        }

                    }else if (p.next_order_state.equals("At Customer") && p.id != p.next_order_id){
                        // A different next order goes to its customer. Its name, address,
                        // instructions and address type all come from the metadata.
                        if (txt_address != null) {
                            txt_address.setText(next_order_metadata.get("custname"));
                            txt_address_Old.setText(validateAddress(next_order_metadata.get("custaddress") + "\nApt. No: " + next_order_metadata.get("apt_num") + "\n" + next_order_metadata.get("custcity") + "\n" + next_order_metadata.get("custzip")));
                        }
                        useNextOrderMetadata = true;
                        txt_order_state.setText("En Route To Customer");
                        next_state_button.setImageResource(R.drawable.at_cust_next);
                        prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                        prev_state_button.setVisibility(View.VISIBLE);
                        img_HelpIcon.setVisibility(View.VISIBLE);
                        String specialInstructions = next_order_metadata.get("special_instructions");
                        if (specialInstructions.length() > 0 && !specialInstructions.equals("N/A")) {
                            txt_SpecialInstructions.setVisibility(View.VISIBLE);
                            txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + specialInstructions));
                        } else {
                            txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                        }
                        rellay_payment_row.setVisibility(View.VISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);

                        // A non-empty type shows both views. A type other than house, apartment or
                        // business shows them with the text and image left from before.
                        if(!next_order_metadata.get("custaddresstype").equals("")){
                            img_address_type.setVisibility(View.VISIBLE);
                            txt_address_type.setVisibility(View.VISIBLE);
                            if (next_order_metadata.get("custaddresstype").equals("house")){
                                img_address_type.setImageResource(R.drawable.home);
                                txt_address_type.setText("House");
                            }
                            if (next_order_metadata.get("custaddresstype").equals("apartment")){
                                img_address_type.setImageResource(R.drawable.apartment);
                                txt_address_type.setText("Apartment");
                            }

                            if (next_order_metadata.get("custaddresstype").equals("business")){
                                img_address_type.setImageResource(R.drawable.business);
                                txt_address_type.setText("Business");
                            }
                        }
                    }else {


                        // Any other next state shows the bound order's own customer address
                        // without the apartment, and the order copy stays on p.
                        if (txt_address != null) {
                            txt_address.setText(p.AddressToNoApt);
                        }
                        txt_order_state.setText("En Route To Customer");
                        next_state_button.setImageResource(R.drawable.at_cust_next);
                        prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                        prev_state_button.setVisibility(View.VISIBLE);
                        img_HelpIcon.setVisibility(View.VISIBLE);
                        if (p.SpecialInstructions.length() > 0 && !p.SpecialInstructions.equals("N/A")) {
                            txt_SpecialInstructions.setVisibility(View.VISIBLE);
                            txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + p.SpecialInstructions));
                        } else {
                            txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                        }
                        rellay_payment_row.setVisibility(View.VISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);

                        if(!next_order_metadata.get("custaddresstype").equals("")){
                            img_address_type.setVisibility(View.VISIBLE);
                            txt_address_type.setVisibility(View.VISIBLE);
                            if (next_order_metadata.get("custaddresstype").equals("house")){
                                img_address_type.setImageResource(R.drawable.home);
                                txt_address_type.setText("House");
                            }
                            if (next_order_metadata.get("custaddresstype").equals("apartment")){
                                img_address_type.setImageResource(R.drawable.apartment);
                                txt_address_type.setText("Apartment");
                            }

                            if (next_order_metadata.get("custaddresstype").equals("business")){
                                img_address_type.setImageResource(R.drawable.business);
                                txt_address_type.setText("Business");
                            }
                        }

                    }

                }

            }
            else if (isAtCustomer)
            {
                // At customer: delivery is the next step. The name comes from the metadata while
                // the address comes from p.CustomerAddress.
                txt_order_state.setText("At Customer");
                next_state_button.setImageResource(R.drawable.delivered_next);
                prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                prev_state_button.setVisibility(View.VISIBLE);

                if (txt_address != null) {
                    txt_address.setText(next_order_metadata.get("custname"));
                    txt_address_Old.setText(validateAddress(p.CustomerAddress.getAddress() + "\nApt. No: " + p.CustomerAddress.getAptNum() + "\n" + p.CustomerAddress.getCity() + ", " + p.CustomerAddress.getZipCode()));
                }
                img_HelpIcon.setVisibility(View.VISIBLE);
                if (p.SpecialInstructions.length() > 0 && !p.SpecialInstructions.equals("N/A")) {
                    txt_SpecialInstructions.setVisibility(View.VISIBLE);
                    txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + p.SpecialInstructions));
                } else {
                    txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                }
                if (p.OrderPaymentType != null){

                    txt_payment_type.setText(p.OrderPaymentType);
                    if (p.OrderPaymentType.equals("prepaid")){
                        img_payment_type.setImageResource(R.drawable.prepaid);
                    }else if (p.OrderPaymentType.equals("credit")){
                        img_payment_type.setImageResource(R.drawable.card_payment);
                    }else if (p.OrderPaymentType.equals("cash")){
                        img_payment_type.setImageResource(R.drawable.cash_payment);
                    }

                }
                // The address type is set here and then hidden just below. The block after all the
                // branches shows it again when custaddresstype is non-empty.
                if(!next_order_metadata.get("custaddresstype").equals("")){
                    img_address_type.setVisibility(View.VISIBLE);
                    txt_address_type.setVisibility(View.VISIBLE);
                    if (next_order_metadata.get("custaddresstype").equals("house")){
                        img_address_type.setImageResource(R.drawable.home);
                        txt_address_type.setText("House");
                    }
                    if (next_order_metadata.get("custaddresstype").equals("apartment")){
                        img_address_type.setImageResource(R.drawable.apartment);
                        txt_address_type.setText("Apartment");
                    }

                    if (next_order_metadata.get("custaddresstype").equals("business")){
                        img_address_type.setImageResource(R.drawable.business);
                        txt_address_type.setText("Business");
                    }
                }

                rellay_payment_row.setVisibility(View.VISIBLE);

                img_address_type.setVisibility(View.INVISIBLE);
                txt_address_type.setVisibility(View.INVISIBLE);

                img_payment_type.setVisibility(View.VISIBLE);
                txt_payment_type.setVisibility(View.VISIBLE);

            }
            else if (isDelivered) {

                // Delivered: when a next state exists, the row moves on to that order's next stop;
                // without one it stays on the delivered view.
                if (p.next_order_state != null)
                {
                    if (p.next_order_state.equals("At Restaurant")) {

                        if (txt_address != null) {
                            txt_address.setText(next_order_metadata.get("retname"));

                            txt_address_Old.setText( next_order_metadata.get("retstreetaddress"));
                        }
                        useNextOrderMetadata = true;
                        txt_order_state.setText("En Route");
                        rellay_payment_row.setVisibility(View.INVISIBLE);
                        txt_addressto.setText("Map to Resturant");
                        img_payment_type.setVisibility(View.INVISIBLE);
                        txt_payment_type.setVisibility(View.INVISIBLE);

                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);

                        next_state_button.setImageResource(R.drawable.at_rest_next);
                        prev_state_button.setVisibility(View.VISIBLE);

                        img_HelpIcon.setVisibility(View.GONE);
                        // store_instructions must be present here, since length() is called on it
                        // directly.
                        String storeInstructions = next_order_metadata.get("store_instructions");
                        if (storeInstructions.length() > 0 && !storeInstructions.equals("N/A")) {
                            txt_SpecialInstructions.setVisibility(View.VISIBLE);
                            txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + storeInstructions));
                        } else {
                            txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                        }
                        img_address_type.setVisibility(View.INVISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);
                    } else if (p.next_order_state.equals("Picked Up")) {
                        txt_Subtotal.setText("Subtotal: " + next_order_metadata.get("subtotal"));
                        txt_Tip.setText("Tip: " + next_order_metadata.get("tip"));
                        if (next_order_metadata.get("requested_dropoff") != null) {
                            if (next_order_metadata.get("requested_dropoff").length() > 0) {
                                txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                                txt_deliveredby.setText("Deliver by: " + getTime(next_order_metadata.get("requested_dropoff")));
                            } else {
                                txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                                txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                            }
                        } else {

                            int prep_time = (int) Double.parseDouble(p.Preptime);
                            if (prep_time > 30) {
                                String timedeliverTime = getTimedeliverTime(next_order_metadata.get("created_at"), prep_time);
                                txt_placed.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                                txt_deliveredby.setText("Deliver by: " + timedeliverTime);
                            } else {
                                txt_placed.setText("Placed: " + getTime(next_order_metadata.get("created_at")));
                                txt_deliveredby.setText("Pick up: " + getTime(next_order_metadata.get("estimated_pickup")));
                            }
                        }


                        if (txt_address != null) {
                            txt_address.setText(next_order_metadata.get("custname"));
                            txt_address_Old.setText(validateAddress(p.CustomerAddress.getAddress() + "\n" + p.CustomerAddress.getCity() + ", " + p.CustomerAddress.getZipCode()));

                        }

                        useNextOrderMetadata = true;
                        txt_order_state.setText("At Restaurant");

                        if (!next_order_metadata.get("orderpaymenttype").equals("")) {
                            txt_payment_type.setText(next_order_metadata.get("orderpaymenttype"));
                            if (next_order_metadata.get("orderpaymenttype").equals("prepaid")) {
                                img_payment_type.setImageResource(R.drawable.prepaid);
                            } else if (next_order_metadata.get("orderpaymenttype").equals("credit")) {
                                img_payment_type.setImageResource(R.drawable.card_payment);
                            } else if (next_order_metadata.get("orderpaymenttype").equals("cash")) {
                                img_payment_type.setImageResource(R.drawable.cash_payment);
                            }
                        }

                        next_state_button.setImageResource(R.drawable.picked_up_next);
                        prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                        prev_state_button.setVisibility(View.VISIBLE);

                        rellay_payment_row.setVisibility(View.VISIBLE);
                        img_payment_type.setVisibility(View.VISIBLE);
                        txt_payment_type.setVisibility(View.VISIBLE);
                        img_HelpIcon.setVisibility(View.VISIBLE);
                        txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                        img_address_type.setVisibility(View.INVISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);

                    } else if (p.next_order_state.equals("At Customer")) {
                        // The next order goes to its customer, and all customer details come from
                        // the metadata.
                        if (txt_address != null) {
                            txt_address.setText(next_order_metadata.get("custname"));
                            txt_address_Old.setText(validateAddress(next_order_metadata.get("custaddress") + "\nApt. No: " + next_order_metadata.get("apt_num") + "\n" + next_order_metadata.get("custcity") + "\n" + next_order_metadata.get("custzip")));

                        }
                        useNextOrderMetadata = true;
                        txt_order_state.setText("En Route To Customer");
                        txt_addressto.setText("Map to Customer");
                        next_state_button.setImageResource(R.drawable.at_cust_next);
                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                        prev_state_button.setVisibility(View.VISIBLE);
                        img_HelpIcon.setVisibility(View.VISIBLE);
                        String special = next_order_metadata.get("special_instructions");
                        if (special.length() > 0 && !special.equals("N/A")) {
                            txt_SpecialInstructions.setVisibility(View.VISIBLE);
                            txt_SpecialInstructions.setText(Html.fromHtml("<b>Special Instructions: </b>" + special));
                        } else {
                            txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                        }
                        rellay_payment_row.setVisibility(View.VISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);

                        if (!next_order_metadata.get("custaddresstype").equals("")) {
                            img_address_type.setVisibility(View.VISIBLE);
                            txt_address_type.setVisibility(View.VISIBLE);
                            if (next_order_metadata.get("custaddresstype").equals("house")) {
                                img_address_type.setImageResource(R.drawable.home);
                                txt_address_type.setText("House");
                            }
                            if (next_order_metadata.get("custaddresstype").equals("apartment")) {
                                img_address_type.setImageResource(R.drawable.apartment);
                                txt_address_type.setText("Apartment");
                            }

                            if (next_order_metadata.get("custaddresstype").equals("business")) {
                                img_address_type.setImageResource(R.drawable.business);
                                txt_address_type.setText("Business");
                            }
                        }

                    } else if (p.next_order_state.equals("At Standby")) {
                        // Standby next: shows the retailer entry from the metadata and leaves the
                        // back button's visibility as the view had it.
                        if (txt_address != null) {
                            txt_address.setText(next_order_metadata.get("retname"));
                            txt_address_Old.setText(next_order_metadata.get("retstreetaddress"));
                        }
                        txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                        txt_order_state.setText("En Route to Standby");
                        rellay_payment_row.setVisibility(View.INVISIBLE);
                        context.getResources();
                        txt_addressto.setText("Map to Resturant");
                        img_payment_type.setVisibility(View.INVISIBLE);
                        txt_payment_type.setVisibility(View.INVISIBLE);

                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);

                        next_state_button.setImageResource(R.drawable.at_standby_next);
                        img_HelpIcon.setVisibility(View.GONE);

                        img_address_type.setVisibility(View.INVISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);

                    } else {
                        // Any other next state falls back to the plain delivered view, the same as
                        // the null case below.
                        txt_order_state.setText("Delivered");
                        next_state_button.setImageResource(R.drawable.delivered_next);
                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                        txt_addressto.setText("Map to Resturant");
                        prev_state_button.setVisibility(View.VISIBLE);
                        img_HelpIcon.setVisibility(View.INVISIBLE);
                        txt_SpecialInstructions.setVisibility(View.VISIBLE);

                        rellay_payment_row.setVisibility(View.INVISIBLE);
                        img_payment_type.setVisibility(View.INVISIBLE);
                        txt_payment_type.setVisibility(View.INVISIBLE);
                        img_address_type.setVisibility(View.INVISIBLE);
                        txt_address_type.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    // No next state: plain delivered view. The handler section below picks its
                    // forward action from isReceiptNeeded.
                    txt_order_state.setText("Delivered");
                    next_state_button.setImageResource(R.drawable.delivered_next);
                    prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                    txt_addressto.setText("Map to Resturant");
                    prev_state_button.setVisibility(View.VISIBLE);
                    img_HelpIcon.setVisibility(View.INVISIBLE);
                    txt_SpecialInstructions.setVisibility(View.VISIBLE);

                    rellay_payment_row.setVisibility(View.INVISIBLE);
                    rellay_payment_row.setVisibility(View.INVISIBLE);

                    img_payment_type.setVisibility(View.INVISIBLE);
                    txt_payment_type.setVisibility(View.INVISIBLE);
                    img_address_type.setVisibility(View.INVISIBLE);
                    txt_address_type.setVisibility(View.INVISIBLE);
                }

            }
            else if (isEnRouteToStandby)
            {
                // En route to standby: shows the bound order's own company and address, with no
                // back button.
                if (txt_address != null) {
                    txt_address.setText(p.CompanyName + "\n" + p.Address);
                }

                txt_SpecialInstructions.setVisibility(View.INVISIBLE);
                txt_order_state.setText("En Route to Standby");
                rellay_payment_row.setVisibility(View.INVISIBLE);
                context.getResources();
                txt_addressto.setText("Map to Resturant");
                img_payment_type.setVisibility(View.INVISIBLE);
                txt_payment_type.setVisibility(View.INVISIBLE);

                prev_state_button.setImageResource(R.drawable.back_to_picked_up);

                next_state_button.setImageResource(R.drawable.at_standby_next);
                prev_state_button.setVisibility(View.INVISIBLE);
                img_HelpIcon.setVisibility(View.GONE);

                img_address_type.setVisibility(View.INVISIBLE);
                txt_address_type.setVisibility(View.INVISIBLE);

            }


            // Cleared before rebinding; a new listener is attached unconditionally further down.
            img_HelpIcon.setOnClickListener(null);

            // Built fresh on each bind and captured by the handlers created below, so each click
            // sends the data of the bind that created its handler.
            final DataActiveDelivery order = new DataActiveDelivery();

            // Own-order copy: every field comes from p.
            if ( ! useNextOrderMetadata)
            {
                order.id = p.id;
                order.CompanyName = p.CompanyName;
                order.Address = p.Address;
                order.AddressTo = p.Address;
                order.OrderDetails = p.OrderDetails;

                order.AddressTo = p.AddressTo;
                order.AddressToNoApt = p.AddressToNoApt;
                order.AddressFrom = p.AddressFrom;

                order.CompanyNameFrom = p.CompanyNameFrom;
                order.CompanyNameTo = p.CompanyNameTo;

                order.Driver = p.Driver;
                order.OrderSourceName = p.OrderSourceName;
                order.Dispatcher = p.Dispatcher;
                order.DeliveryFee = p.DeliveryFee;
                order.Subtotal = p.Subtotal;
                order.Preptime = p.Preptime;
                order.Tip = p.Tip;
                order.retailer_id = p.retailer_id;
                order.customer_id = p.customer_id;
                order.CustomerAddress = p.CustomerAddress;
                order.Phone = p.Phone;
                order.retailerPhone = p.retailerPhone;
            }
            else
            {
                // Next-order copy. The id, names, addresses, customer address and retailer phone
                // come from the metadata, while fees, times, driver and the retailer and customer
                // ids still come from p.
                order.id = p.next_order_id;
                order.CompanyName = next_order_metadata.get("retname");
                order.Address = next_order_metadata.get("retstreetaddress");
                order.OrderDetails = p.OrderDetails;

                // AddressTo joins street, city and zip on separate lines, and AddressToNoApt adds
                // an Apt. No: line. validateAddress removes the null text that missing keys
                // produce.
                order.AddressTo = validateAddress(next_order_metadata.get("custaddress") + "\n" + next_order_metadata.get("custcity") + "\n" + next_order_metadata.get("custzip"));
                order.AddressToNoApt = validateAddress(next_order_metadata.get("custaddress") + "\nApt. No: " + next_order_metadata.get("apt_num") + "\n" + next_order_metadata.get("custcity") + "\n" + next_order_metadata.get("custzip"));
                order.AddressFrom = p.AddressFrom;

                order.CompanyNameFrom = next_order_metadata.get("retname");
                order.CompanyNameTo = next_order_metadata.get("custname");

                order.Driver = p.Driver;
                order.OrderSourceName = p.OrderSourceName;
                order.Dispatcher = p.Dispatcher;
                order.DeliveryFee = p.DeliveryFee;
                order.Subtotal = p.Subtotal;
                order.Preptime = p.Preptime;
                order.Tip = p.Tip;
                order.retailer_id = p.retailer_id;
                order.customer_id = p.customer_id;
                // The arguments are, in order: name, street, apartment number, city, zip and
                // address type, all taken from the metadata.
                order.CustomerAddress = new CustomerAddress(next_order_metadata.get("custname"), next_order_metadata.get("custaddress"), next_order_metadata.get("apt_num"), next_order_metadata.get("custcity"), next_order_metadata.get("custzip"), next_order_metadata.get("custaddresstype"));
                order.retailerPhone = next_order_metadata.get("retphone");
            }

            // Final aliases so the anonymous listeners can read the two views.
            final TextView lblAddressView = txt_addressto_Old;

            final TextView specialInstructionsView = txt_SpecialInstructions;

            // Tapping the address opens a popup only when some text is cut off. When only the
            // address is truncated, the popup gets an empty instructions part.
            txt_addressto_Old.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Layout layout = lblAddressView.getLayout();
                    Layout layout2 = specialInstructionsView.getLayout();
                    // getLayout() is null until the view has been laid out, so a tap before that
                    // does nothing.
                    if(layout != null && layout2 != null){
                        int lineCount = layout.getLineCount();
                        int lineCount2 = layout2.getLineCount();
                        if(lineCount > 0){

                            // A positive ellipsis count on the last line means the TextView cut
                            // the text short there.
                            int ellipsisCount = layout.getEllipsisCount(lineCount-1);
                            int ellipsisCount2 = layout2.getEllipsisCount(lineCount2-1);

                            if(ellipsisCount > 0 && ellipsisCount2 > 0) {
                                showAddressinpopupwindows(lblAddressView.getText().toString(), specialInstructionsView.getText().toString() );
                            }
                            else if(ellipsisCount > 0)
                            {
                                showAddressinpopupwindows(lblAddressView.getText().toString(), "" );
                            }
                            else if(layout2.getEllipsisCount(lineCount2-1) > 0)
                            {
                                showAddressinpopupwindows(lblAddressView.getText().toString(), specialInstructionsView.getText().toString() );
                            }
                        }
                    }
                }
            });

            // Tapping the instructions opens the popup only when they are truncated, and it shows
            // both texts.
            txt_SpecialInstructions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Layout layout = lblAddressView.getLayout();
                    Layout layout2 = specialInstructionsView.getLayout();
                    if(layout != null && layout2 != null){
                        int lineCount = layout.getLineCount();
                        int lineCount2 = layout2.getLineCount();
                        if(lineCount > 0){

                            int ellipsisCount = layout.getEllipsisCount(lineCount-1);
                            int ellipsisCount2 = layout2.getEllipsisCount(lineCount2-1);

                            if(ellipsisCount > 0 && ellipsisCount2 > 0) {
                                showAddressinpopupwindows(lblAddressView.getText().toString(), specialInstructionsView.getText().toString() );
                            }
                            else if(layout2.getEllipsisCount(lineCount2-1) > 0)
                            {
                                showAddressinpopupwindows(lblAddressView.getText().toString(), specialInstructionsView.getText().toString() );
                            }
                        }
                    }
                }
            });


            // Each state attaches its own handlers below, and a button no branch handles keeps any
            // listener an earlier bind set on this view. En route advances the bound order to At
            // Restaurant with isAtRestaurantState, which is false in this state.
            if (isEnRoute && (!isAtRestaurant || !isPickedUp || !isDelivered))
            {
                next_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each forward step first requires the GPS provider. Without it the
                        // settings prompt appears and the counter does not change.
                        if (checkGpsEnable() == true){
                            ActiveDeliveriesFragment.counter++;
                            ChangePhase(p.id, p.Order_State, Call.At_Restaurant, position, isAtRestaurantState, order);
                        }else {
                            showSettingsAlert();
                        }
                    }
                });
            }
            // At restaurant: back rolls the order back, and forward marks it picked up with
            // isPickedUpState, which is false in this state.
            if (isAtRestaurant)
            {
                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The decrement mirrors the increment on forward steps to keep the color
                        // parity in step. It happens before the server answers, even if the
                        // rollback then fails.
                        ActiveDeliveriesFragment.counter--;
                        RollBackPhase(p.id, p.Order_State, position, order);
                    }
                });

                next_state_button.setOnClickListener(new  View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkGpsEnable() == true){
                            ActiveDeliveriesFragment.counter++;
                            ChangePhase(p.id, p.Order_State, Call.Picked_Up, position, isPickedUpState, order);
                        }else {
                            showSettingsAlert();
                        }

                    }

                });

            }
            if (isPickedUp)
            {
                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActiveDeliveriesFragment.counter--;
                        RollBackPhase(p.id, p.Order_State, position, order);
                    }
                });

                // The next order waits for pickup, so its id and state are sent with Picked_Up and
                // isSet false.
                if (p.next_order_state.equals("Picked Up")) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.next_order_id, p.next_order_state, Call.Picked_Up, position, false, order);
                            } else {
                                showSettingsAlert();
                            }

                        }
                    });
                }else if (p.next_order_state.equals("At Restaurant") && p.id != p.next_order_id){
                    // A different next order at a restaurant is sent as At_Restaurant;
                    // isAtCustomerState is false while the bound order is picked up.
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.next_order_id, p.next_order_state, Call.At_Restaurant, position, isAtCustomerState, order);
                            } else {
                                showSettingsAlert();
                            }

                        }
                    });
                }else if (p.next_order_state.equals("At Customer") && p.id != p.next_order_id){
                    // A different next order going to its customer is sent as At_Customer.
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.next_order_id, p.next_order_state, Call.At_Customer, position, isAtCustomerState, order);
                            } else {
                                showSettingsAlert();
                            }

                        }
                    });
                }else {
                    // Otherwise the bound order itself moves to At_Customer.
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true){
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.id, p.Order_State, Call.At_Customer, position, isAtCustomerState, order);
                            }else {
                                showSettingsAlert();
                            }
                        }
                    });
                }

            }
            if (isAtCustomer && ! isDelivered)
            {
                // When a receipt is needed, forward opens the receipt question instead of changing
                // the state directly.
                if (isReceiptNeeded == true){
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true){
                                ActiveDeliveriesFragment.counter++;
                                AskAboutReceipt(p.id, p.Order_State,isDelivered, order);
                            }else {
                                showSettingsAlert();
                            }
                        }
                    });
                }
                else{
                    // No receipt needed: forward asks for the address type, then delivers on
                    // submit. The counter rises when the dialog opens, even if it is closed
                    // without submitting.
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true)
                            {
                                ActiveDeliveriesFragment.counter++;

                                final Dialog alertDialog = new Dialog(getContext());
                                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                alertDialog.setContentView(R.layout.addresstypeprompt);

                                final Button closeReceiptDialogButton = (Button) alertDialog.findViewById(R.id.closeaddressTypeWindow);
                                final Button submitReceiptDialog = (Button) alertDialog.findViewById(R.id.submitOrderButton);

                                final ImageView addressHouseIcon = (ImageView) alertDialog.findViewById(R.id.addressHouseIcon);
                                final ImageView receiptAptIcon = (ImageView) alertDialog.findViewById(R.id.receiptAptIcon);
                                final ImageView receiptBusinessIcon = (ImageView) alertDialog.findViewById(R.id.receiptBusinessIcon);

                                // Highlights the type already stored on the order; a null or
                                // unknown type leaves the layout's default icons.
                                if (p.addressType != null){
                                    if (p.addressType.equals("house")){
                                        addressHouseIcon.setImageResource(R.drawable.home_select);
                                    }
                                    if (p.addressType.equals("apartment")){
                                        receiptAptIcon.setImageResource(R.drawable.apartment_select);
                                    }
                                    if (p.addressType.equals("business")){
                                        receiptBusinessIcon.setImageResource(R.drawable.business_select);
                                    }

                                }

                                final int donePixels_0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, context.getResources().getDisplayMetrics());

                                // Each tap saves the chosen type to the server at once, keyed by
                                // order.id, and resets the other two icons, so repeated taps send
                                // repeated requests.
                                addressHouseIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        addressHouseIcon.setImageResource(R.drawable.home_select);
                                        new AddCustomerAddressType(getContext(), order.id, "house", "Updating Address Type...").execute();
                                        receiptAptIcon.setImageResource(R.drawable.apartment);
                                        receiptBusinessIcon.setImageResource(R.drawable.business);

                                    }
                                });

                                receiptAptIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        receiptAptIcon.setImageResource(R.drawable.apartment_select);
                                        new AddCustomerAddressType(getContext(), order.id, "apartment", "Updating Address Type...").execute();
                                        addressHouseIcon.setImageResource(R.drawable.home);

                                        receiptBusinessIcon.setImageResource(R.drawable.business);
                                    }
                                });

                                receiptBusinessIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        receiptBusinessIcon.setImageResource(R.drawable.business_select);
                                        new AddCustomerAddressType(getContext(), order.id, "business", "Updating Address Type...").execute();
                                        receiptAptIcon.setImageResource(R.drawable.apartment);

                                        addressHouseIcon.setImageResource(R.drawable.home);
                                    }
                                });

                                // Returning true consumes every key event: back closes the dialog
                                // and other keys are swallowed.
                                alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            alertDialog.dismiss();
                                        }
                                        return true;
                                    }
                                });

                                closeReceiptDialogButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                    }
                                });


                                // Submit delivers the bound order with isDelivered, which is false
                                // in this state, then closes the dialog.
                                submitReceiptDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ChangePhase(p.id, p.Order_State, Call.Delivered, position, isDelivered,  order);
                                        alertDialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            } else {
                                showSettingsAlert();
                            }
                        }
                    });
                }
                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActiveDeliveriesFragment.counter--;
                        RollBackPhase(p.id, p.Order_State, position, order);
                    }
                });
            }
            if (isDelivered)
            {
                // Delivered: the forward step acts on a different next order according to its
                // state. Putting the constant first makes a null next state fall through to the
                // receipt or delivered handlers.
                if ("At Restaurant".equals(p.next_order_state) && p.id != p.next_order_id){
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.next_order_id, p.next_order_state, Call.At_Restaurant, position, isAtCustomerState, order);
                            } else {
                                showSettingsAlert();
                            }

                        }
                    });
                }else if ("At Customer".equals(p.next_order_state) && p.id != p.next_order_id){
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.next_order_id, p.next_order_state, Call.At_Customer, position, isAtCustomerState, order);
                            } else {
                                showSettingsAlert();
                            }

                        }
                    });
                }else if ("Picked Up".equals(p.next_order_state) && p.id != p.next_order_id){
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.next_order_id, p.next_order_state, Call.Picked_Up, position, isAtCustomerState, order);
                            } else {
                                showSettingsAlert();
                            }

                        }
                    });
                }else if ("At Standby".equals(p.next_order_state) && p.id != p.next_order_id){
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.next_order_id, p.next_order_state, Call.At_Standby, position, isAtCustomerState, order);
                            } else {
                                showSettingsAlert();
                            }

                        }
                    });
                }else if (isReceiptNeeded == true){
                    // With no different next order, a receipt-needed order opens the receipt
                    // question.
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true){
                                ActiveDeliveriesFragment.counter++;
                                AskAboutReceipt(p.id, p.Order_State,isDelivered, order);
                            }else {
                                showSettingsAlert();
                            }
                        }
                    });
                }else {
                    // Any other order is marked Delivered directly.
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkGpsEnable() == true) {
                                ActiveDeliveriesFragment.counter++;
                                ChangePhase(p.id, p.Order_State, Call.Delivered, position, isDelivered, order);
                            } else {
                                showSettingsAlert();
                            }
                        }
                    });
                }


                // The rollback from delivered logs the state before sending it.
                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Prev State", "Assigned " + p.Order_State);
                        ActiveDeliveriesFragment.counter--;
                        RollBackPhase(p.id, p.Order_State, position, order);
                    }
                });

            }
            // Standby: sends At_Standby for the next order id with isAtCustomerState, which is
            // false in this state.
            if (isEnRouteToStandby)
            {
                next_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkGpsEnable() == true) {
                            ActiveDeliveriesFragment.counter++;
                            ChangePhase(p.next_order_id, p.next_order_state, Call.At_Standby, position, isAtCustomerState, order);
                        } else {
                            showSettingsAlert();
                        }

                    }
                });
            }

            // The map dialog gets p itself, not the copy, and reads next_order_metadata when a
            // button is tapped.
            img_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChooseMapDialog(p, isEnRoute);
                }
            });

            txt_phone.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    // Not cancelable, so back and outside taps do nothing; only Close, Text or
                    // Call closes it.
                    final Dialog alertDialog = new Dialog(context);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setCancelable(false);
                    alertDialog.setContentView(R.layout.phone_popup);
                    TextView tv_dialog_title = (TextView) alertDialog.findViewById(R.id.tv_dialog_title);
                    TextView tv_dialog_subtitle = (TextView) alertDialog.findViewById(R.id.tv_dialog_subtitle);

                    TextView tv_dialog_option1 = (TextView) alertDialog.findViewById(R.id.tv_dialog_option1);
                    TextView tv_dialog_option2 = (TextView) alertDialog.findViewById(R.id.tv_dialog_option2);
                    TextView tv_dialog_close = (TextView) alertDialog.findViewById(R.id.tv_dialog_close);



                    tv_dialog_title.setText("Contact Customer");
                    tv_dialog_subtitle.setText("You can call or text customer");
                    tv_dialog_option1.setText("Text");
                    tv_dialog_option2.setText("Call");
                    tv_dialog_close.setText("Close");

                    tv_dialog_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    tv_dialog_option1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Texts the bound order's phone by default. With a different next
                            // order it uses the retailer phone when en route or when the next
                            // state is standby or restaurant, and the customer phone otherwise.
                            String number1 = p.Phone;

                            if (p.id != p.next_order_id){
                                if (isEnRoute){
                                    number1 = PhoneNumberUtils.formatNumber(next_order_metadata.get("retphone"));
                                }else if(p.next_order_state.equals("At Standby") || p.next_order_state.equals("At Restaurant")){
                                    number1 = PhoneNumberUtils.formatNumber(next_order_metadata.get("retphone"));
                                }else{
                                    number1 = PhoneNumberUtils.formatNumber(next_order_metadata.get("custphone"));
                                }
                            }

                            // The sms: URI opens a messaging app with the number filled in. When
                            // no app can handle it, only a log line is written.
                            if (number1 != null){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("sms:" + number1));
                                if(intent.resolveActivity(context.getPackageManager()) != null){
                                    context.startActivity(intent);
                                }else{
                                    Log.d("&&&^^^##", "No sms app found");
                                }
                            }

                            alertDialog.dismiss();
                        }
                    });

                    tv_dialog_option2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_CALL places the call directly and needs the CALL_PHONE
                            // permission at run time; the annotation only silences the lint check.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + p.Phone));

                            // Picks the number the same way as the text option: the retailer for
                            // en route, standby or restaurant next states, and the customer
                            // otherwise.
                            if (p.id != p.next_order_id)
                            {
                                if (isEnRoute)
                                {
                                    intent.setData(Uri.parse("tel:" + PhoneNumberUtils.formatNumber(next_order_metadata.get("retphone"))));
                                }
                                else if (p.next_order_state.equals("At Standby") || p.next_order_state.equals("At Restaurant"))
                                {
                                    intent.setData(Uri.parse("tel:" + PhoneNumberUtils.formatNumber(next_order_metadata.get("retphone"))));

                                }
                                else
                                {
                                    intent.setData(Uri.parse("tel:" + PhoneNumberUtils.formatNumber(next_order_metadata.get("custphone"))));
                                }
                            }

                            context.startActivity(intent);

                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            });

            viewRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the route overview with no extras.
                    Intent intent = new Intent(context, RouteOverviewActivity.class);
                    context.startActivity(intent);
                }
            });

            img_HelpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a different next order, help is for that order, fetched fresh;
                    // otherwise it is for p.
                    if (p.next_order_id != p.id) {

                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                                .create();

                        RestAdapter restAdapter = new RestAdapter.Builder()
                                .setEndpoint(Constants.URL)
                                .setConverter(new GsonConverter(gson))
                                .build();

                        WebAPI driverAPI = restAdapter.create(WebAPI.class);
                        // Loads the full next order and maps it into a DataActiveDelivery. Nested
                        // getters such as getRetailer(), getCustomerAddress() and getDispatcher()
                        // must return non-null values, or success throws.
                        driverAPI.get_next_order(p.next_order_id, new Callback<ActiveOrders>() {
                            @Override
                            public void success(ActiveOrders model, Response response) {
                                Datum order = model.getData();
                                final DataActiveDelivery active_order = new DataActiveDelivery();

                                active_order.OrderPaymentType = order.getOrderPaymentType();
                                active_order.addressType = order.getCustomerAddress().getAddressType();
                                active_order.id  = order.getId();
                                active_order.Order_State = order.getOrder_State();
                                active_order.PromptText = order.getRetailer().getName() + " to " + order.getCustomerAddress().getName();
                                active_order.StoreInstructions = order.getRetailer().getStoreInstructions();
                                active_order.SpecialInstructions = order.getDeliverStatusNote();
                                active_order.isReceiptNeeded = order.getReceiptneeded();

                                // Money fields go through FormatToCurrency, so the help screens
                                // receive dollar text.
                                active_order.DeliveryFee = FormatToCurrency(order.getDeliveryFee());
                                active_order.Subtotal = FormatToCurrency(order.getSubtotal());
                                active_order.Dispatcher = order.getDispatcher().getName();
                                active_order.Tip = FormatToCurrency(order.getGratuity());
                                active_order.Driver = order.getDriver().getName();
                                active_order.Preptime = order.getPreparationTime();
                                active_order.OrderSourceName = order.getOrderSource().getName();

                                active_order.OrderDetails = order.getOrderState();
                                active_order.CompanyNameFrom = order.getRetailer().getName().toString();
                                active_order.CompanyNameTo = order.getCustomerAddress().getName().toString();
                                active_order.AddressFrom = order.getRetailer().getAddress1();
                                active_order.AddressTo = (order.getCustomerAddress().getAddress() + " " + order.getCustomerAddress().getAptNum());
                                active_order.AddressToNoApt = order.getCustomerAddress().getAddress();
                                active_order.OrderDetails = order.getOrderState();
                                active_order.retailer_id = order.getRetailerId();
                                active_order.customer_id = order.getCustomerId();

                                // Only the Picked Up and At Customer next states open a help
                                // screen; after the fetch, other states do nothing.
                                if (p.next_order_state.equals("Picked Up")){
                                    segueToAtRestaurant(active_order);

                                }else if (p.next_order_state.equals("At Customer")){
                                    segueToPickedUp(active_order);
                                }

                            }

                            // Formats a numeric amount as dollars; non-numeric text is prefixed with "$"
                            private String FormatToCurrency(String amount) {
                                // Returned for null or empty input. A numeric 12.5 returns $12.50,
                                // formatted with Locale.US so the decimal mark is a dot; other
                                // text such as TBD returns $TBD.
                                String formatted = "$0.00";
                                if (amount != null) {
                                    if (DriverUtil.isNumeric(amount)) {
                                        return "$" + String.format(Locale.US, "%.2f", Double.parseDouble(amount));
                                    }
                                    if (!amount.equals("")) {
                                        formatted = "$" + amount;
                                    }
                                }
                                return formatted;
                            }

                            // A failed fetch gives no feedback, so the tap simply has no effect.
                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
                    }else {
                        // Own order: the help screen follows the current state. En route,
                        // delivered and standby have no help screen here.
                        if (isAtRestaurant){
                            segueToAtRestaurant(p);
                        }else if (isPickedUp){
                            segueToPickedUp(p);
                        }else if (isAtCustomer){
                            segueToAtCustomerHelp(p);
                        }
                    }
                }
            });

            // Runs after all state branches, so it overrides their address-type visibility and
            // also shows the route button whenever custaddresstype is non-empty, even where a
            // branch or isViewActive hid it. A missing custaddresstype key leaves the branches'
            // visibility as it is.
            if(!next_order_metadata.get("custaddresstype").equals("")){
                img_address_type.setVisibility(View.VISIBLE);
                txt_address_type.setVisibility(View.VISIBLE);
                viewRoute.setVisibility(View.VISIBLE);
                if (next_order_metadata.get("custaddresstype").equals("house")){
                    img_address_type.setImageResource(R.drawable.home);
                    txt_address_type.setText("House");
                }
                if (next_order_metadata.get("custaddresstype").equals("apartment")){
                    img_address_type.setImageResource(R.drawable.apartment);
                    txt_address_type.setText("Apartment");
                }

                if (next_order_metadata.get("custaddresstype").equals("business")){
                    img_address_type.setImageResource(R.drawable.business);
                    txt_address_type.setText("Business");
                }
            }

            // Runs after the state branches, so its visibility wins. The first and last branches
            // both apply the metadata's orderpaymenttype, and an empty or unknown type hides the
            // payment views even where a branch showed p.OrderPaymentType.
            if ("Picked Up".equals(p.next_order_state) && isPickedUp){
                if (!next_order_metadata.get("orderpaymenttype").equals("")) {
                    txt_payment_type.setText(next_order_metadata.get("orderpaymenttype"));
                    txt_payment_type.setVisibility(View.VISIBLE);
                    img_payment_type.setVisibility(View.VISIBLE);
                    if (next_order_metadata.get("orderpaymenttype").equals("prepaid")) {
                        img_payment_type.setImageResource(R.drawable.prepaid);
                    } else if (next_order_metadata.get("orderpaymenttype").equals("credit")) {
                        img_payment_type.setImageResource(R.drawable.card_payment);
                    } else if (next_order_metadata.get("orderpaymenttype").equals("cash")) {
                        img_payment_type.setImageResource(R.drawable.cash_payment);
                    }else {
                        txt_payment_type.setVisibility(View.INVISIBLE);
                        img_payment_type.setVisibility(View.INVISIBLE);
                    }
                }else {
                    txt_payment_type.setVisibility(View.INVISIBLE);
                    img_payment_type.setVisibility(View.INVISIBLE);
                }
            }else if("At Standby".equals(p.next_order_state)){
                // A standby next state hides the payment views and the route button, overriding
                // the custaddresstype block above.
                img_payment_type.setVisibility(View.INVISIBLE);
                txt_payment_type.setVisibility(View.INVISIBLE);
                viewRoute.setVisibility(View.INVISIBLE);
            }else {
                if (!next_order_metadata.get("orderpaymenttype").equals("")){
                    txt_payment_type.setText(next_order_metadata.get("orderpaymenttype"));
                    txt_payment_type.setVisibility(View.VISIBLE);
                    img_payment_type.setVisibility(View.VISIBLE);
                    if (next_order_metadata.get("orderpaymenttype").equals("prepaid")){
                        img_payment_type.setImageResource(R.drawable.prepaid);
                    }else if (next_order_metadata.get("orderpaymenttype").equals("credit")){
                        img_payment_type.setImageResource(R.drawable.card_payment);
                    }else if (next_order_metadata.get("orderpaymenttype").equals("cash")){
                        img_payment_type.setImageResource(R.drawable.cash_payment);
                    }else {
                        txt_payment_type.setVisibility(View.INVISIBLE);
                        img_payment_type.setVisibility(View.INVISIBLE);
                    }
                }else {
                    txt_payment_type.setVisibility(View.INVISIBLE);
                    img_payment_type.setVisibility(View.INVISIBLE);
                }
            }
        }
        return v;
    }

    /**
     * Starts an UpdateOrderStatus with a toast text for each step; calls other than the six listed
     * do nothing. The method returns before the server answers.
     */
    public void ChangePhase(int orderId, String orderState, Call call, int position, boolean isSet, DataActiveDelivery order)
    {
        if (call == Call.At_Restaurant) {
            UpdateOrderStatus task = new UpdateOrderStatus(context, "At Restaurant..", orderId, Call.At_Restaurant, orderState, position, isSet, order, true);
            task.execute(new String[]{});
        } else if (call == Call.Picked_Up) {
            UpdateOrderStatus task = new UpdateOrderStatus(context, "En Route To Customer..", orderId, Call.Picked_Up, orderState, position, isSet, order, true);
            task.execute(new String[]{});
        } else if (call == Call.At_Customer) {
            UpdateOrderStatus task = new UpdateOrderStatus(context, "At Customer..", orderId, Call.At_Customer, orderState, position, isSet, order, true);
            task.execute(new String[]{});
        } else if (call == Call.Delivered) {
            UpdateOrderStatus task = new UpdateOrderStatus(context, "Delivered..", orderId, Call.Delivered, orderState, position, isSet, order, true);
            task.execute(new String[]{});
        } else if (call == Call.At_Standby) {
            UpdateOrderStatus task = new UpdateOrderStatus(context, "Completing..", orderId, Call.At_Standby, orderState, position, isSet, order, true);
            task.execute(new String[]{});
        } else if (call == Call.Done) {
            UpdateOrderStatus task = new UpdateOrderStatus(context, "Completing..", orderId, Call.Done, orderState, position, isSet, order, true);
            task.execute(new String[]{});
        }
    }

    public void RollBackPhase(int orderId, String orderState, int position, DataActiveDelivery order)
    {
        // A rollback always sends isSet false and shows Rolling back.. as a toast.
        UpdateOrderStatus task = new UpdateOrderStatus(context, "Rolling back..", orderId, Call.Roll_Back, orderState, position, false, order, true);
        task.execute(new String[]{});
    }

    /**
     * Dialog with three answers for finishing an order. No closes it and may send a not-delivered
     * update, Have receipt marks the order delivered and then opens the camera, and All done
     * finishes without a receipt. The title shows the id, so order 512 gives Almost done...
     * (#512).
     */
    public void AskAboutReceipt(final int OrderID, final String Order_State, final boolean isSet, final DataActiveDelivery order)
    {
        final Dialog alertDialog;

        alertDialog = new Dialog(context);
        alertDialog.setContentView(R.layout.active_deliveries_completed_final_question);
        final TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);
        final Button allDoneButton = (Button) alertDialog.findViewById(R.id.AllDone);
        final Button haveReceiptButton = (Button) alertDialog.findViewById(R.id.HaveReceipt);
        final Button noCancel = (Button) alertDialog.findViewById(R.id.NoCancel);

        String orderID = String.valueOf(OrderID);
        orderID = " (#" + orderID + ")";
        alertDialog.setTitle("Almost done..." + orderID);

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                return true;
            }
        });


        // An order source whose name contains credit, in any case, hides All done and leaves only
        // the receipt answers. A null OrderSourceName throws here.
        if (order.OrderSourceName.toLowerCase().contains("credit")) {
            allDoneButton.setVisibility(View.GONE);
            txtMessage.setText("This delivery requires a receipt.");
        }

        noCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // No request is sent while the order is not yet delivered ("Picked Up" or "At
                // Customer").
                if (!Order_State.equals("Picked Up") && !Order_State.equals("At Customer")) {
                    UpdateOrderStatus task = new UpdateOrderStatus(context, "Not delivered..", OrderID, Call.Delivered, Order_State, 0, isSet, null, true);
                    task.execute(new String[]{});
                }
            }
        });

        // Uses a progress dialog rather than a toast. ReceiptDialog sends Delivered with YES and,
        // on success, opens the camera for the order.
        haveReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                UpdateOrderStatus task = new UpdateOrderStatus(context, "Receipt..", OrderID, Call.ReceiptDialog, Order_State, 0, isSet, order, false);
                task.execute(new String[]{});
            }
        });

        // NoReceipt calls mark_no_receipt_for_order, and no state text is sent.
        allDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                UpdateOrderStatus task = new UpdateOrderStatus(context, "Completing..", OrderID, Call.NoReceipt, Order_State, 0, isSet, order, true);
                task.execute(new String[]{});
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the given title and message; the OK button closes the dialog.
     */
    public void ShowNotes(String title, String message)
    {
        final Dialog alertDialog;

        alertDialog = new Dialog(context);
        alertDialog.setContentView(R.layout.notes);
        final Button okButton = (Button) alertDialog.findViewById(R.id.OKButton);
        final TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);

        alertDialog.setTitle(title);
        txtMessage.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * The order travels as the order extra, so DataActiveDelivery must be Serializable or
     * Parcelable for putExtra to accept it.
     */
    public void segueToAtRestaurant(DataActiveDelivery order){
        Intent intent = new Intent(getContext(), AtRestHelpActivity.class);
        intent.putExtra("order", order);
        context.startActivity(intent);
    }

    public void segueToPickedUp(DataActiveDelivery order){
        Intent intent = new Intent(getContext(), PickedUpHelpActivity.class);
        intent.putExtra("order", order);
        context.startActivity(intent);
    }

    public void segueToAtCustomerHelp(final DataActiveDelivery order) {

        Intent intent = new Intent(getContext(), AtCustomerHelpActivity.class);
        intent.putExtra("order", order);
        context.startActivity(intent);
    }

    /**
     * Saves a customer address type for an order. A progress dialog covers the time to enqueue the
     * request, and a toast confirms success.
     */
    public class AddCustomerAddressType extends AsyncTask<String, String, String> {
        private Context context;
        private ProgressDialog progressDialog;

        private int OrderID;
        private String addressType;
        private String DialogText;

        public AddCustomerAddressType(Context _context, int _OrderID, String _addressType, String _DialogText) {
            context = _context;
            OrderID = _OrderID;
            DialogText = _DialogText;
            addressType = _addressType;
        }

        @Override
        protected void onPreExecute() {
            progressDialog= new ProgressDialog(context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            HeavyProcessAddressType();
            return "finish";
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog closes once the request is enqueued, not when the server replies.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 0);
        }

        /**
         * The try covers only building the client and enqueuing the call; network errors go to
         * failure(), which shows the server error message.
         */
        private void HeavyProcessAddressType() {
            try {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                        .create();

                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(Constants.URL)
                        .setConverter(new GsonConverter(gson))
                        .build();

                WebAPI api = restAdapter.create(WebAPI.class);
                // Sends the order id and the type chosen in the dialog: house, apartment or
                // business.
                api.set_address_type(OrderID, addressType, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson theJson, Response response) {
                        ((Activity) context).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reached through the Activity's runOnUiThread above, so
                                        // context must be an Activity or the cast throws
                                        // ClassCastException.
                                        driver.ToastShowMessage("Address Type Updated!");
                                    }
                                });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
                    }
                });
            }
            catch(Exception e) {
                // doInBackground runs off the UI thread, so the toast is posted to the main
                // looper; the loop shows the exception message twice.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 2; i++) {
                            driver.ToastShowMessage(e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows in full the address and instructions text that the row cut short.
     */
    private void showAddressinpopupwindows(String  address, String instructions){

        final Dialog alertDialog = new Dialog(context);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.pop_up_addressinfo);

        // Back and outside taps cannot close it; only the cross icon dismisses it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        TextView txtAddress = (TextView) alertDialog.findViewById(R.id.txt_textaddress_popup);
        TextView txtInstructions = (TextView) alertDialog.findViewById(R.id.txt_textdesc_popup);

        ImageView crossIcon = (ImageView)  alertDialog.findViewById(R.id.icon_cross);

        txtAddress.setText(address);
        txtInstructions.setText(instructions);


        crossIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    //Getting Time Format from date
    public String getTime(String theDateOrder){

        // The result stays empty for null, empty or unparsable input.
        String timeString = "";

        if (theDateOrder != null && theDateOrder.length() > 0) {

            // The input must match the server pattern exactly, milliseconds and a literal Z
            // included, and it is read as UTC.
            SimpleDateFormat incomingDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
            incomingDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar calendar = Calendar.getInstance();
            Date timeinMiliSec = calendar.getTime();

            Date datePlaced;

            try {
                datePlaced = incomingDateFormat.parse(theDateOrder);

                // Output is 12-hour time in the device zone. A time of 14:30:00.000Z shows as
                // 09:30 AM on a device five hours behind UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                sdf.setTimeZone(TimeZone.getDefault());

                return sdf.format(datePlaced);

            } catch (ParseException e) {
                // A parse failure is only printed, and the method returns the empty string.
                e.printStackTrace();
            }
        }
        return timeString;
    }
    //Getting Delivered time format from date and prep time
    public String getTimedeliverTime(String theDateOrder, int prepTime){
        // The delivery estimate is the preparation time plus a fixed 30 minutes, so a prep time of
        // 45 gives 75.
        int deliverTime = prepTime + 30;

        String timeString = "";
        if (theDateOrder != null && theDateOrder.length() > 0) {
            SimpleDateFormat incomingDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
            incomingDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar c = Calendar.getInstance();
            Date datePlaced;

            try {
                datePlaced = incomingDateFormat.parse(theDateOrder);
                c.setTime(datePlaced);

                // Adding minutes rolls over the hour and the day. 23:00 UTC plus 75 minutes shows
                // as 12:15 AM on a device set to UTC.
                c.add(Calendar.MINUTE, deliverTime);


                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                sdf.setTimeZone(TimeZone.getDefault());

                return sdf.format(c.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return timeString;
    }

    //Validating Address
    public String validateAddress(String address){
        address.replaceAll(",,", ",");
        address.replaceAll(", ,", ", ");
        address.replaceAll("null","");

        // The result has every occurrence of the text null removed, which hides missing parts
        // joined in by string concatenation: X\nnull\nnull becomes X\n\n.
        return String.valueOf(address).replace("null", "");
    }

    //Formatting Phone Number String
    public String formatStringAsPhoneNumber(String phoneString){
        // Returns empty on a parse failure, with the error printed to standard error.
        String number = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // Parses with US as the default region and returns the national form, so ten US digits
            // come out in the (NXX) NXX-XXXX style and a leading +1 is dropped.
            PhoneNumber phoneNumber = phoneUtil.parse(phoneString, "US");
            number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return number;
    }

    /**
     * Written by checkGpsEnable on each check; only the GPS value decides its result.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    protected LocationManager locationManager;
    //CHECK WHETHER GPS OF MOBILE IS ENABLED
    public boolean checkGpsEnable(){
        // False when getting the location service or querying a provider throws. The network
        // provider is queried but does not affect the result.
        boolean gpsEnabled = false;
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            gpsEnabled = isGPSEnabled;
        }
        catch (Exception e) {}
        return gpsEnabled;
    }

    //SHOW SETTING ALERT FOR GPS
    public void showSettingsAlert(){
        // A non-cancelable prompt: Settings opens the system location settings and Cancel closes
        // it.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
        alertDialog.setTitle("GPS is settings");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Navigation target: with isEnRoute, the retailer's address; for the bound order itself, its
     * customer address; for a next order, the customer or retailer address from the metadata.
     * Otherwise it stays on order.Address.
     */
    private void showChooseMapDialog(DataActiveDelivery order, boolean isEnRoute) {
        // Reads the screen width to size the dialog; context must be an Activity for the cast.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set content area
        dialog.setContentView(R.layout.choose_map_dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The dialog width is the screen width divided by 1.2 and truncated, so 1080 px gives
            // 900 px.
            window.setLayout((int) (width / 1.2), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        Button btnMapGoogle = (Button) dialog.findViewById(R.id.google_map_btn);
        Button btnMapWaze = (Button) dialog.findViewById(R.id.waze_map_btn);
        Button btnCancel = (Button) dialog.findViewById(R.id.cancel_btn);

        btnMapGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fallback URL built from order.Address with line breaks and spaces turned into +.
                // The branches below replace it for each state they match.
                String destination = "http://maps.google.com?q=" + order.Address.replace("\n", " ");
                destination = destination.replace(" ", "+");

                if (isEnRoute) {
                    destination = "http://maps.google.com?q=" + order.Retailer.getAddress1() + " " + order.Retailer.getCity() + " " + order.Retailer.getStateCode() + " " + order.Retailer.getZipCode();
                    destination = destination.replace("\n", " ");
                } else {
                    // When the ids match, the target is the bound order's own customer address.
                    // Otherwise it is the next stop from the metadata, which needs a non-null
                    // next_order_state.
                    if (order.id == order.next_order_id) {
                        destination = "http://maps.google.com?q=" + order.CustomerAddress.getAddress() + " " + order.CustomerAddress.getCity() + " " + order.CustomerAddress.getStateCode() + " " + order.CustomerAddress.getZipCode();
                        destination = destination.replace("\n", " ");
                    } else {
                        if (order.next_order_state.equalsIgnoreCase("At Customer")) {
                            destination = "http://maps.google.com?q=" + next_order_metadata.get("custaddress") + " " + next_order_metadata.get("custcity");
                            destination = destination.replace("\n", " ");
                        } else if (order.next_order_state.equalsIgnoreCase("At Restaurant") || order.next_order_state.equalsIgnoreCase("At Standby")) {
                            destination = "http://maps.google.com?q=" + next_order_metadata.get("retstreetaddress") + " " + next_order_metadata.get("retcity");
                            destination = destination.replace("\n", " ");
                        }
                    }
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
                context.startActivity(intent);
                dialog.dismiss();

            }
        });

        btnMapWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Picks the same destination as the Google button, in Waze's link form.
                    String destination = "https://waze.com/ul?q=" + order.Address.replace("\n", " ");
                    destination = destination.replace(" ", "+");

                    if (isEnRoute) {
                        destination = "https://waze.com/ul?q=" + order.Retailer.getAddress1() + " " + order.Retailer.getCity() + " " + order.Retailer.getStateCode() + " " + order.Retailer.getZipCode();
                        destination = destination.replace("\n", " ");
                    } else {
                        if (order.id == order.next_order_id) {
                            destination = "https://waze.com/ul?q=" + order.CustomerAddress.getAddress() + " " + order.CustomerAddress.getCity() + " " + order.CustomerAddress.getStateCode() + " " + order.CustomerAddress.getZipCode();
                            destination = destination.replace("\n", " ");
                        } else {
                            if (order.next_order_state.equalsIgnoreCase("At Customer")) {
                                destination = "https://waze.com/ul?q=" + next_order_metadata.get("custaddress") + " " + next_order_metadata.get("custcity");
                                destination = destination.replace("\n", " ");
                            } else if (order.next_order_state.equalsIgnoreCase("At Restaurant") || order.next_order_state.equalsIgnoreCase("At Standby")) {
                                destination = "https://waze.com/ul?q=" + next_order_metadata.get("retstreetaddress") + " " + next_order_metadata.get("retcity");
                                destination = destination.replace("\n", " ");
                            }
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
                    context.startActivity(intent);

                } catch (ActivityNotFoundException ex) {

                    // When no app can open the Waze link, this opens the store page for the Waze
                    // app instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    context.startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
    /**
     * Tests the lowest bit, so negatives work too: -1 and 3 are odd, while 0 and -2 are even.
     */
    boolean isOdd(int val) { return (val & 0x01) != 0;}


}
