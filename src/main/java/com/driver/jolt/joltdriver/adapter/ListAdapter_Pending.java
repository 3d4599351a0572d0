/*
 * Fills one list row per pending delivery and lets the driver accept or decline it on the server.
 * getView shows the payment icon, fee, pickup and drop-off with subtotal and tip, then picks the
 * button row or a future-order banner from Order_State. Both buttons start
 * AcceptDeclineServerCall, an AsyncTask that shows a progress dialog and makes a Retrofit call
 * against Constants.URL. The Retrofit callbacks close the dialog, show a message through the
 * shared DriverUtil, and ask the HollaBack to reload the list. AskYesNo builds a confirm dialog
 * that starts the same task when Yes is pressed.
 */
package com.driver.jolt.joltdriver.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.model.DataPendingDelivery;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ListAdapter_Pending extends ArrayAdapter<DataPendingDelivery>
{
    private DriverUtil driver;
    private HollaBack callback;
    private Context context;

    public ListAdapter_Pending(Context context,int resource, List<DataPendingDelivery> items, HollaBack callback)
    {
        super(context, resource, items);
        // The DriverUtil built here supplies the driver id sent with each request and the toasts
        // and dialogs shown on reply.
        driver = new DriverUtil(context, callback);
        this.context = context;
        this.callback = callback;
    }

    public View getView(int pos, View view, ViewGroup parent)
    {
        View v = view;

        if (v == null)
        {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // A recycled row keeps the widget state of the order it showed before, so every text,
            // image and visibility below is set in both branches of its condition.
            v = vi.inflate(R.layout.pending_deliveries_layout, null);
        }

        final DataPendingDelivery data = getItem(pos);

        Log.d("Pending Count", "" + Global.PendingOrders.getData().size());

        if (data != null)
        {
            TextView txtPickup = (TextView) v.findViewById(R.id.txtDelivery_Pickup);
            TextView txtDropOff = (TextView) v.findViewById(R.id.txtDelivery_DropOff);

            TableRow tableRow = (TableRow) v.findViewById(R.id.TableRowPendingDeliveriesButtons);
            TableRow futureRow = (TableRow) v.findViewById(R.id.TableRowFutureOrderAccepted);

            final TextView txtFutureOrder = (TextView) v.findViewById(R.id.txtFutureOrderAccepted);

            final TextView txtDeliveryCharge = (TextView) v.findViewById(R.id.deliveryChargeValue);

            ImageView paymentTypeImage = (ImageView) v.findViewById(R.id.pendingDeliveryPaymentType);

            // Converts 90 dp to pixels for this screen, e.g. 180 px at density 2.0, so the icon
            // takes the same physical width on every device.
            int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, this.context.getResources().getDisplayMetrics());
            paymentTypeImage.getLayoutParams().width = imageWidth;

            // Matching is exact and case-sensitive. Any other value clears the image, so a recycled
            // row does not keep the previous order's icon.
            if (data.OrderPaymentType.equals("prepaid"))
            {
                paymentTypeImage.setImageResource(R.drawable.prepaid);
            }
            else if (data.OrderPaymentType.equals("credit"))
            {
                paymentTypeImage.setImageResource(R.drawable.card_payment);
            }
            else if (data.OrderPaymentType.equals("cash"))
            {
                paymentTypeImage.setImageResource(R.drawable.cash_payment);
            }
            else
            {
                paymentTypeImage.setImageDrawable(null);
            }

            Button btnAccept = (Button) v.findViewById(R.id.ButtonAcceptDelivery);
            Button btnDecline = (Button) v.findViewById(R.id.ButtonDeclineDelivery);

            // Compared in lower case, so "Assigned Standby" and "assigned standby" both hide the
            // fee.
            if (data.Order_State.toLowerCase().equals("assigned standby"))
            {
                txtDeliveryCharge.setText("");
            }
            else
            {
                txtDeliveryCharge.setText("D/C: $" + data.DeliveryFee);

                // Pads a fee whose dot is second to last to two decimals: "4.5" has ".5" as its
                // last two characters and becomes "4.50", while "12.50" ends in "50" and is left
                // as is.
                if (data.DeliveryFee != null && data.DeliveryFee.length() >= 2)
                {
                    if (data.DeliveryFee.substring(data.DeliveryFee.length() - 2).contains("."))
                    {
                        txtDeliveryCharge.setText("D/C: $" + data.DeliveryFee + "0");
                    }
                }
            }

            if (txtPickup != null)
            {
                txtPickup.setText(data.PickUp);
            }

            if (txtDropOff != null)
            {
                if (data.Subtotal != null)
                {
                    // Same padding as the fee, but needs more than two characters, so "4.5"
                    // becomes "4.50" while ".5" is left alone. The padded value is written back
                    // into the item, and because "4.50" no longer has a dot in its last two
                    // characters, later getView calls do not pad it again.
                    if (data.Subtotal.length() > 2)
                    {
                        if (data.Subtotal.substring(data.Subtotal.length() - 2).contains("."))
                        {
                            data.Subtotal = data.Subtotal + "0";
                        }
                    }
                }

                if (data.Tip != null)
                {
                    if (data.Tip.length() > 2)
                    {
                        if (data.Tip.substring(data.Tip.length() - 2).contains("."))
                        {
                            data.Tip = data.Tip + "0";
                        }
                    }
                }

                txtDropOff.setText(data.DropOff + "\n\nSub: $" + data.Subtotal + " Tip: $" + data.Tip);
            }

            // Must run after the drop-off text is set, because it replaces that text for standby
            // orders.
            if (data.Order_State.toLowerCase().equals("assigned standby"))
            {
                txtDropOff.setText("Stand By at Restaurant.");
                paymentTypeImage.setVisibility(View.INVISIBLE);
            }
            else
            {
                paymentTypeImage.setVisibility(View.VISIBLE);
            }

            // A future-accepted order shows the pickup-time banner in place of the Accept and
            // Decline buttons; any other state shows the buttons and hides the banner.
            if (data.Order_State.toLowerCase().equals("future accepted"))
            {
                tableRow.setVisibility(View.GONE);
                futureRow.setVisibility(View.VISIBLE);
                txtFutureOrder.setText("Future Accepted:\nPickup At: " + data.Time);
            }
            else
            {
                tableRow.setVisibility(View.VISIBLE);
                futureRow.setVisibility(View.GONE);
            }

            btnAccept.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Accept carries the store instructions and retailer id so they reach
                    // refreshListAdapter after the server replies; Decline sends empty strings for
                    // both.
                    new AcceptDeclineServerCall(context, "Accepting..", data.id, Call.Accept, data.Order_State, data.StoreInstructions, data.RetailerID).execute();
                }
            });

            btnDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new AcceptDeclineServerCall(context, "Declining..", data.id, Call.Decline, data.Order_State, "", "").execute();
                }
            });
        }

        return v;
    }

    private enum Call {
        Accept, Decline;
    }

    /**
     * Shows the accept or decline title and message from string resources and appends detail after
     * a blank line when it is not empty. Yes closes the dialog first and then starts the matching
     * server call.
     */
    public void AskYesNo(final Call question, final int OrderID, String detail, String Order_State, String StoreInstructions, String RetailerID)
    {
        String message = "";
        String title = "";

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.yesnoprompt);

        Button btnNo = (Button) dialog.findViewById(R.id.NoButton);
        Button btnYes = (Button) dialog.findViewById(R.id.YesButton);

        final TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);

        if (question == Call.Accept)
        {
            title = context.getResources().getString(R.string.Prompt_Accept_Order_Title);
            message = context.getResources().getString(R.string.Prompt_Accept_Order_Message);
        }
        else if (question == Call.Decline)
        {
            title = context.getResources().getString(R.string.Prompt_Decline_Order_Title);
            message = context.getResources().getString(R.string.Prompt_Decline_Order_Message);
        }

        if (detail.length() > 0)
        {
            message = message + "\n\n" + detail + "\n";
        }

        dialog.setTitle(title);
        txtMessage.setText(message);

        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                }
                // Returns true for every key, so the dialog consumes all key events, not only
                // Back.
                return true;
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();

                if (question == Call.Accept)
                {
                    new AcceptDeclineServerCall(context, "Accepting..", OrderID, Call.Accept, Order_State, StoreInstructions, RetailerID).execute();
                }
                else if (question == Call.Decline)
                {
                    new AcceptDeclineServerCall(context, "Declining..", OrderID, Call.Decline, Order_State, "", "").execute();
                }
            }
        });

        dialog.show();
    }

    /**
     * An inner class, so it reaches the adapter's driver and callback and can refresh the adapter
     * through ListAdapter_Pending.this; its own context field hides the adapter's.
     */
    public class AcceptDeclineServerCall extends AsyncTask<String, String, String>
    {
        private Call call;
        private String DialogText;
        private Context context;
        private int OrderID;
        private ProgressDialog progressDialog;
        private String Order_State;
        private String StoreInstructions;
        private String RetailerID;

        public AcceptDeclineServerCall(Context context, String DialogText, int OrderID, Call call, String Order_State, String StoreInstructions, String RetailerID)
        {
            this.context = context;
            this.DialogText = DialogText;
            this.call = call;
            this.OrderID = OrderID;
            this.Order_State = Order_State;
            this.StoreInstructions = StoreInstructions;
            this.RetailerID = RetailerID;
        }

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute on the UI thread and closed only in the Retrofit callbacks,
            // not in onPostExecute.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(this.DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... aurl)
        {
            if (this.call == Call.Accept)
            {
                AcceptOrder();
            }
            else if (this.call == Call.Decline)
            {
                DeclineOrder();
            }

            // A Retrofit 1 method given a Callback runs asynchronously, so this returns before the
            // server answers and the result is handled in the callback.
            return "finish";
        }

        private void AcceptOrder()
        {
            //Parse the date.
            Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);

            webAPI.assignordertodriver_mobile(this.OrderID, driver.getDriverId(), new Callback<TheJson>()
            {
                public void success(TheJson jsonObject, Response response)
                {
                    // A refused accept, e.g. of an order another driver took first, is shown as
                    // the server error it is.
                    if ("FAILED".equals(jsonObject.getStatus()))
                    {
                        progressDialog.dismiss();
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + " " + jsonObject.getMessages(), true);
                        return;
                    }

                    // Case-sensitive, unlike the Order_State checks in getView, so only the exact
                    // value "Preparation" skips the accepted toast.
                    if (!Order_State.equals("Preparation"))
                    {
                        driver.ToastShowMessage(context.getResources().getString(R.string.Message_AcceptedOrder_Message));
                    }

                    progressDialog.dismiss();

                    ListAdapter_Pending.this.notifyDataSetChanged();

                    // The accepted order's state, store instructions and retailer id go to the
                    // caller, with 0 as the second argument.
                    callback.refreshListAdapter(Order_State, 0, StoreInstructions, RetailerID);
                }

                public void failure(RetrofitError error)
                {
                    progressDialog.dismiss();
                    // The title and the error text are joined here without a space, unlike the
                    // space used in the FAILED branch.
                    driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + error.getMessage(), true);
                }
            });
        }

        private void DeclineOrder()
        {
            Log.d("Pending Count", "" + Global.PendingOrders.getData().size());

            //Parse the date.
            Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);

            webAPI.unassignordertodriver_mobile(this.OrderID, driver.getDriverId(), new Callback<TheJson>() {
                public void success(TheJson jsonObject, Response response) {
                    driver.ToastShowMessage(context.getResources().getString(R.string.Message_DeclinedOrder_Message));
                    ListAdapter_Pending.this.notifyDataSetChanged();

                    // A decline passes empty strings and 0, so the caller gets no order state.
                    callback.refreshListAdapter("", 0, "", "");

                    progressDialog.dismiss();

                    Log.d("Pending Count", "" + Global.PendingOrders.getData().size());
                }

                public void failure(
                        RetrofitError error) {
                    progressDialog.dismiss();
                    driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title), context.getResources().getString(R.string.Message_Error_Server_Title) + error.getMessage(), true);
                }
            });
        }

        @Override
        protected void onPostExecute(String unused) {
        }
    }
}
