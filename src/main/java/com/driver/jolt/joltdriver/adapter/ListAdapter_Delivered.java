/*
 * Shows a driver's completed deliveries as list rows and sends order-state changes to the server.
 * The constructor adds up every order's tip and delivery fee once, and getView prints those sums
 * only under the last row. UpdateOrderStatus, an AsyncTask, first shows a toast or a progress
 * dialog. In the background it then either opens another screen or turns its Call and undo flag
 * into a new state string, which it posts through a Retrofit WebAPI. On success the HollaBack is
 * asked to refresh and the list is redrawn; the Picked_Up path casts the Context to Activity.
 */
package com.driver.jolt.joltdriver.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.activity.CameraActivity;
import com.driver.jolt.joltdriver.activity.OrderHistoryActivity;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.OrderState;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ListAdapter_Delivered extends ArrayAdapter<DataActiveDelivery> {
    //region Properties
    private DriverUtil driver;
    /**
     * Row count taken once in the constructor. getView compares position+1 with it to find the
     * last row, and it does not change if the adapter's list changes later.
     */
    private int deliveredOrdersCount;
    /**
     * Running dollar sums over all orders given to the constructor, filled through amountOf and
     * shown with two decimals in the last row.
     */
    private double tipTotal;
    private double feeTotal;
    private Context context;
    private HollaBack callback;

    /**
     * Selects what UpdateOrderStatus does. OrderHistory and Done only open a screen, NoReceipt
     * calls its own endpoint, and every other value is mapped to a new state string.
     */
    private enum Call {At_Restaurant, Picked_Up, Delivered, Completed, NoReceipt, Reset, Done, ReceiptDialog, OrderHistory}
    private enum ButtonState {Checked, UnChecked}
    //endregion

    //region Constructor
    public ListAdapter_Delivered(Context context, int textViewResourceId, List<DataActiveDelivery> objects, HollaBack _callback) {
        super(context, textViewResourceId, objects);
        driver = new DriverUtil(context, _callback);

        this.context = context;

        this.callback = _callback;
        // Counts and totals are snapshots of the list as passed in, so they match the rows only
        // while that list is unchanged.
        deliveredOrdersCount = objects.size();
        this.feeTotal = 0;
        this.tipTotal= 0;
        for (DataActiveDelivery dataItem : objects) {
            // "$3.50" and "$2.00" give tipTotal 5.5.
            double tip = amountOf(dataItem.Tip);
            double fee = amountOf(dataItem.DeliveryFee);

            tipTotal = tipTotal +  tip;
            feeTotal = feeTotal + fee;
        }
    }



    /**
     * Tip and DeliveryFee are strings like "$3.50" or "$1,250.00". The dollar sign and any comma
     * before three digits (a thousands separator) are removed before parsing. A null or blank
     * value counts as 0.
     */
    private static double amountOf(String money) {
        // The comma is removed only when three digits follow it, so "$1,250.00" becomes "1250.00".
        // A value like "1,25" keeps its comma, and parseDouble then throws NumberFormatException,
        // which fails the constructor.
        String text = money == null ? "" : money.replace("$", "").replaceAll(",(?=\\d{3})", "").trim();
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    //endregion

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is, so every label that varies by row must be set or
        // cleared below.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.completed_deliveries_layout, null);

        }
        final DataActiveDelivery p = getItem(position);
        if (p != null) {
            TextView lblAddressTitle= (TextView)v.findViewById(R.id.lblAddressTitle);
            TextView lblAddress= (TextView)v.findViewById(R.id.lblAddress);
            TextView lblTime= (TextView)v.findViewById(R.id.lblTime);
            TextView lblCompletedTip= (TextView)v.findViewById(R.id.lblCompletedTip);
            TextView lblCompletedFee= (TextView)v.findViewById(R.id.lblCompletedFee);
            TextView lblCompletedSubtotal= (TextView)v.findViewById(R.id.lblCompletedSubtotal);

            final TextView lblDayTotals= (TextView)v.findViewById(R.id.lblDayTotals);
            final TextView lblTipTotal= (TextView)v.findViewById(R.id.lblTipTotal);
            final TextView lblFeeTotal= (TextView)v.findViewById(R.id.lblFeeTotal);


            if(lblAddressTitle!=null)
                lblAddressTitle.setText(p.CompanyNameFrom);

            if(lblAddress!=null)
                lblAddress.setText(p.CompanyName+"\n"+p.Address+"\n"+p.Phone);

            if(lblTime!=null)
                lblTime.setText(p.Time);

            if(lblCompletedTip!=null)
                lblCompletedTip.setText("Tip: "+p.Tip);

            if(lblCompletedFee!=null)
                lblCompletedFee.setText("Fee: "+p.DeliveryFee);

            if(lblCompletedSubtotal!=null)
                lblCompletedSubtotal.setText("Subtotal: "+p.Subtotal);


            // A field-by-field copy of the row's order; only its OrderDetails are read below, and
            // that is the same list object as in p.
            DataActiveDelivery data = new DataActiveDelivery();
            data.id = p.id;
            data.CompanyName = p.CompanyName;
            data.Address = p.Address;
            data.AddressTo = p.Address;

            data.OrderDetails= p.OrderDetails;
            data.AddressTo = p.AddressTo;
            data.AddressFrom = p.AddressFrom;
            data.CompanyNameFrom = p.CompanyNameFrom;
            data.CompanyNameTo = p.CompanyNameTo;
            data.Driver = p.Driver;
            data.OrderSourceName = p.OrderSourceName;

            data.Dispatcher= p.Dispatcher;
            data.DeliveryFee= p.DeliveryFee;
            data.Subtotal = p.Subtotal;
            data.Preptime= p.Preptime;
            data.Tip= p.Tip;

            Log.d("Delivered Orders Size",""+deliveredOrdersCount);
            Log.d("Delivered Ors Position",""+ (position) );

            // With 3 orders, only position 2 satisfies 2+1 == 3 and shows the day totals. The else
            // branch hides and clears them because a recycled view may still show totals from an
            // earlier last row.
            if((position+1) == deliveredOrdersCount)
            {
                lblDayTotals.setVisibility(View.VISIBLE);
                lblTipTotal.setVisibility(View.VISIBLE);
                lblFeeTotal.setVisibility(View.VISIBLE);

                lblDayTotals.setText("Totals - Past 24 Hours:");
                // Two decimals with a decimal point in any locale, so 5.5 becomes "5.50".
                final String tipTotalString = String.format(Locale.US, "%.2f", tipTotal);
                final String feeTotalString = String.format(Locale.US, "%.2f", feeTotal);
                lblTipTotal.setText("Total Tips - Past 24 Hours: "+tipTotalString);
                lblFeeTotal.setText("Total Fees - Past 24 Hours: "+feeTotalString);
            }
            else{
                lblDayTotals.setVisibility(View.GONE);
                lblTipTotal.setVisibility(View.GONE);
                lblFeeTotal.setVisibility(View.GONE);

                lblDayTotals.setText("");
                lblTipTotal.setText("");
                lblFeeTotal.setText("");
            }

            // Each "Delivered" entry overwrites lblTime, so the last such entry in OrderDetails
            // decides the time shown. If there is none, the raw p.Time set above stays.
            for (OrderState entry:data.OrderDetails) {
                if(entry.getState().equals("Delivered")) {

                    Log.d("Delivered At time:",entry.getCreatedAt());

                    lblTime.setText("Delivered At: "+driver.DisplayTime(entry.getCreatedAt()));
                }
            }


        }
        return v;
    }


    //region Background Worker
    public class UpdateOrderStatus extends AsyncTask<String, String, String> {

        private Context context;
        private ProgressDialog progressDialog;
        private String DialogText="";

        /**
         * Chosen by the caller and read in HeavyProcess to decide which screen to open or which
         * state to send.
         */
        private Call call;

        private Callback<TheJson> nopCallBack,posCallback;
        private int OrderID;
        private String Order_State="";
        /**
         * Order_State and position are not used to build the request; they are only passed back to
         * callback.refreshListAdapter after a successful update.
         */
        private int position;
        /**
         * True when the step is already set, so the call undoes it and moves the order one state
         * back.
         */
        private boolean isSet;
        private DataActiveDelivery order;
        /**
         * When true, no ProgressDialog is created, and onPostExecute must then skip dismiss
         * because progressDialog stays null.
         */
        private boolean ShowToastInsteadOfDialog;

        public UpdateOrderStatus(Context _context, String DialogText, int OrderID, Call call, String Order_State, int position, boolean isSet,DataActiveDelivery order, boolean ShowToastInsteadOfDialog) {

            context = _context;
            this.DialogText = DialogText;
            this.call = call;
            this.OrderID= OrderID;
            this.Order_State= Order_State;
            this.position= position;
            this.isSet= isSet;
            this.order= order;
            this.ShowToastInsteadOfDialog= ShowToastInsteadOfDialog;
        }

        @Override
        protected void onPreExecute() {


            if (ShowToastInsteadOfDialog ==true) {
                driver.ToastShowMessage(DialogText, true);
            } else
            {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(DialogText);
                progressDialog.show();
            }

        }
        @Override
        protected String doInBackground(String... params) {
            HeavyProcess();
            return "finish";
        }
        @Override
        protected void onPostExecute(final String success) {


            // update_state_mobile and mark_no_receipt_for_order take a Retrofit Callback, so they
            // return at once. The dialog therefore closes when the request has been queued, not
            // when the server answers.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(ShowToastInsteadOfDialog==false)
                    progressDialog.dismiss();

                }
            }, 0);



        }

        private void HeavyProcess() {

            // The format matches timestamps such as "2015-01-31T14:05:09.123Z", where Z is a
            // literal letter rather than a parsed zone.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter ra = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            // Opens the history screen with the tapped order and returns without building any
            // request.
            if (call ==Call.OrderHistory) {

                Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
                intent.putExtra("order", order);

                context.startActivity(intent);
                return;
            }

            // Defaults: modifyEta stays "NO" unless a branch below sets "YES", which every forward
            // step does.
            String newState = "";
            String modifyEta = "NO";

            // Example: At_Restaurant with isSet false sends "At Restaurant" and "YES". With isSet
            // true it undoes the step and sends "En Route" and "NO".
            if (call == Call.At_Restaurant) {
                //Travelling towards, or arrive at the restaurant
                if(isSet == true)
                {
                    newState = "En Route";  //Undoing.
                }else {
                    newState = "At Restaurant";
                    modifyEta = "YES";

                }
            }
            else if (call == Call.Picked_Up) {
                //Waiting at, or leaving the restaurant with the order
                if(isSet == true)
                {
                    newState = "At Restaurant";  //Undoing.
                }else {
                    newState = "Picked Up";
                    modifyEta = "YES";

                }
            }
            else if (call == Call.Delivered) {
                //Order has been delivered to the address.
                if(isSet == true)
                {
                    newState = "Picked Up";  //Undoing.
                }
                else {
                    newState = "Delivered";
                    modifyEta = "YES";

                }

            } else if (call == Call.ReceiptDialog) {
                newState = "Delivered";
                modifyEta = "YES";
            } else if (call == Call.Completed) {

                // Both branches send "Delivered"; only a first-time Completed sends modifyEta
                // "YES".
                if(isSet == true)
                {
                    newState = "Delivered";
                }else {
                    newState = "Delivered";
                    modifyEta = "YES";


                }
            }
            else if (call == Call.Done) {

                Intent intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("order", order);
                context.startActivity(intent);
                return;
            }
            else {
                if(isSet == true)
                {
                    newState = "En Route";
                    modifyEta = "YES";

                }else {
                    newState = "En Route";
                    modifyEta = "NO";

                }
            }

            // newState holds one of the literals assigned above, and equal literals are the same
            // interned object. So this identity check is false only for "At Restaurant", which
            // means the Picked_Up undo shows no prompt and a forward Picked_Up does.
            if (newState != "At Restaurant") {
                if (call == Call.Picked_Up) {

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ShowEnRouteNag(order);
                                }
                            }, 1000);
                        }
                    });
                }
            }

            WebAPI deliverAPI = ra.create(WebAPI.class);

            // This endpoint takes only the order id, so the newState worked out above is not sent
            // for NoReceipt.
            if (call == Call.NoReceipt) {

                nopCallBack = new Callback<TheJson>() {
                    @Override
                    public void success(TheJson pt, Response response) {

                        callback.refreshListAdapter(Order_State,position, "","");
                        ListAdapter_Delivered.this.notifyDataSetChanged();
                        return;
                    }
                    @Override
                    public void failure(RetrofitError e) {
                        // The server-error title string is used both as the title and as the start
                        // of the message, followed by the Retrofit error text.
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + " " + e.getMessage(), true);
                    }
                };

                deliverAPI.mark_no_receipt_for_order(OrderID, nopCallBack);

            }else {

                posCallback = new Callback<TheJson>() {
                    @Override
                    public void success(TheJson pt, Response response) {
                        callback.refreshListAdapter(Order_State, position, "", "");
                        ListAdapter_Delivered.this.notifyDataSetChanged();

                        // For ReceiptDialog the camera screen opens only after the server has
                        // accepted "Delivered", not when the request fails.
                        if (call == Call.ReceiptDialog) {
                            Intent intent = new Intent(getContext(), CameraActivity.class);
                            intent.putExtra("order", order);
                            context.startActivity(intent);
                        }
                        return;
                    }
                    @Override
                    public void failure(RetrofitError e) {
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + " " + e.getMessage(), true);

                        return;
                    }
                };
                // Sends the order id, the driver id from DriverUtil, the new state and the
                // "YES"/"NO" ETA flag.
                deliverAPI.update_state_mobile(OrderID, driver.getDriverId(), newState, modifyEta, posCallback);

            }
        }

        /**
         * Shows the order's subtotal, fee and tip strings as stored, with no reformatting, in a
         * custom dialog whose OK button only dismisses it.
         */
        private void ShowEnRouteNag(final DataActiveDelivery order)
        {
            final Dialog alertDialog = new Dialog(context);
            alertDialog.setContentView(R.layout.prompt_is_all_ok);

            Button btnOK = (Button) alertDialog.findViewById(R.id.OKButton);
            TextView lblSubtotal = (TextView)alertDialog.findViewById(R.id.lblSubtotal);
            TextView lblDeliveryFee = (TextView)alertDialog.findViewById(R.id.lblDeliveryFee);
            TextView lblTip = (TextView)alertDialog.findViewById(R.id.lblTip);

            lblSubtotal.setText(order.Subtotal);
            lblDeliveryFee.setText(order.DeliveryFee);
            lblTip.setText(order.Tip);
            lblTip.setText(order.Tip);

            alertDialog.setTitle("Jolt");

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }

    }


    //endregion

}
