/*
 * Shows a help menu for an order that has been picked up. It offers a wrong-address form, a
 * missing-food notice, a phone call to dispatch, and links to the payment and totals correction
 * screens, which receive the same order taken from the "order" intent extra. The wrong-address
 * form copies the typed street, apartment and zip into activity fields and then starts
 * ServerOrHeavyCaller. That task sends those fields with the order id to the server. Its callback
 * works on the form held in addressPrompt, so the fields and addressPrompt must both be set before
 * the task runs.
 */
package com.driver.jolt.joltdriver.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class PickedUpHelpActivity extends Activity {
    /**
     * Read from the intent near the end of onCreate; the click handlers that use it only read it
     * when tapped, so it is already assigned by then.
     */
    DataActiveDelivery order;
    /**
     * These three fields are written by the dialog buttons just before the task starts, and
     * CALL_SERVER_WrongAddress reads them when it builds the request.
     */
    String streetAddressString;
    String apartmentString;
    String zipCodeString;
    /**
     * Holds the most recent wrong-address dialog; each tap on the incorrect-address button builds
     * a new dialog and overwrites this field.
     */
    Dialog addressPrompt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picked_up_help);
        Button BtnPaymentIncorrect = (Button) findViewById(R.id.BtnDiffPayment);
        Button BtnMissingFood = (Button) findViewById(R.id.ButtonMissingFood);
        Button BtnIncorrectAddress = (Button) findViewById(R.id.ButtonIncorrectAddress);
        Button IncorrectTotal = (Button) findViewById(R.id.BtnDiffTotal);
        Button postCorrectAddressBtn = (Button) findViewById(R.id.postCorrectAddressButton);
        Button callDispatch = (Button) findViewById(R.id.BtnCallDispatch);
        Button BtnFinishCancel = (Button) findViewById(R.id.BtnFinishCancel);
        BtnFinishCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        BtnIncorrectAddress.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base context is not an Activity, so the maps intent started from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                final Context passedContext = getBaseContext();
                final Dialog alertDialog = new Dialog(PickedUpHelpActivity.this);
                addressPrompt = alertDialog;
                alertDialog.setContentView(R.layout.incorrectaddressprompt);
                Button postCorrectAddressBtn = (Button) alertDialog.findViewById(R.id.postCorrectAddressButton);
                final TextView correctStreetAddressTxt = (TextView) alertDialog.findViewById(R.id.correctStreetAddressTxt);
                final TextView correctAptTxt = (TextView) alertDialog.findViewById(R.id.correctAptAddress);
                final TextView correctZipTxt = (TextView) alertDialog.findViewById(R.id.correctZipAddress);
                Button mapCorrectAddress = (Button) alertDialog.findViewById(R.id.mapCorrectAddressBtn);
                Button closeButton = (Button) alertDialog.findViewById(R.id.closeIncorrectAddressWindow);
                postCorrectAddressBtn.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        streetAddressString = correctStreetAddressTxt.getText().toString();
                        apartmentString = correctAptTxt.getText().toString();
                        zipCodeString = correctZipTxt.getText().toString();
                        // Silent is false, so a progress dialog is shown; the call type string
                        // makes doInBackground choose the wrong-address request.
                        ServerOrHeavyCaller incidentTask = new ServerOrHeavyCaller(PickedUpHelpActivity.this, "Submitting Incident...", true, false, "", "incorrectAddressIncident");
                        incidentTask.execute();
                        // The dialog is only hidden, not discarded: addressPrompt still refers to
                        // it, so a failed request can show it again with the typed text.
                        alertDialog.dismiss();
                    }
                });
                mapCorrectAddress.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        streetAddressString = correctStreetAddressTxt.getText().toString();
                        apartmentString = correctAptTxt.getText().toString();
                        zipCodeString = correctZipTxt.getText().toString();
                        // Unlike the post button, this one also sends the incident but leaves the
                        // form open while the maps app starts.
                        ServerOrHeavyCaller incidentTask = new ServerOrHeavyCaller(PickedUpHelpActivity.this, "Submitting Incident...", true, false, "", "incorrectAddressIncident");
                        incidentTask.execute();
                        // The query is street and zip joined by a space, without the apartment,
                        // e.g. "12 Main St 10001". The text goes into the URI encoded, spaces aside,
                        // so a "#" or "&" in it stays part of the address.
                        String address = "http://maps.google.com?q="+Uri.encode(correctStreetAddressTxt.getText().toString()+" "+correctZipTxt.getText().toString(), " ");
                        Intent passedIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(address));
                        passedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        passedContext.startActivity(passedIntent);
                    }
                });
                closeButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        callDispatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the CALL_PHONE permission the tap does nothing; no request or message
                // follows.
                if (getBaseContext().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                {
                    String phoneNumber = "5550100000";
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(callIntent);
                }
            }
        });
        BtnMissingFood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog alertDialog = new Dialog(PickedUpHelpActivity.this);
                alertDialog.setContentView(R.layout.missingfoodprompt);
                Button closeButton = (Button) alertDialog.findViewById(R.id.closeMissingFoodWindow);
                // The key listener returns true for every key, so the dialog consumes all key
                // events; Back must therefore dismiss it explicitly.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.dismiss();
                        }
                        return true;
                    }
                });
                closeButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        Intent startIntent = getIntent();
        // This is null when the starting intent has no "order" extra.
        order = (DataActiveDelivery) startIntent.getSerializableExtra("order");
        BtnPaymentIncorrect.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                segueToPaymentChange(order);
            }
        });
        IncorrectTotal.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                segueToIncorrectTotalsChange(order);
            }
        });
    }
    /**
     * Starts the payment correction screen from the base context, hence the new-task flag. The
     * same order is passed on, and this help screen stays open underneath.
     */
    public void segueToPaymentChange(DataActiveDelivery passedOrder){
        Context passedContext = getBaseContext();
        Intent intent = new Intent(passedContext, PaymentSourceIncorrectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("order", passedOrder);
        passedContext.startActivity(intent);
    }
    /**
     * Same pattern as segueToPaymentChange, but it opens the totals correction screen.
     */
    public void segueToIncorrectTotalsChange(DataActiveDelivery passedOrder){
        Context passedContext = getBaseContext();
        Intent intent = new Intent(passedContext, TotalsIncorrectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("order", passedOrder);
        passedContext.startActivity(intent);
    }
    /**
     * Shows a progress dialog unless Silent is set, then picks a server call by callType in
     * doInBackground. Each call is handed to Retrofit with a callback, so doInBackground returns
     * "finish" while the request may still be pending. The dialog is closed later from the
     * callback through closeDialog.
     */
    public class ServerOrHeavyCaller extends AsyncTask<String, String, String> {
        private Context context;
        private ProgressDialog progressDialog;
        private String DialogText;
        private boolean ShowNotificationBanner;
        /**
         * Silent controls both whether onPreExecute creates progressDialog and whether closeDialog
         * dismisses it, so the two checks must stay in step.
         */
        private boolean Silent;
        private boolean playSound;
        private String callType;
        public ServerOrHeavyCaller(Context pcontext, String pdialogText, boolean pshowNotificationBanner, boolean psilent, String ppathToSound, String pcallType){
            context = pcontext;
            DialogText = pdialogText;
            Silent = psilent;
            playSound = playSound;
            ShowNotificationBanner = pshowNotificationBanner;
            callType = pcallType;
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
            // before the request is queued.
            if (!Silent) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(DialogText);
                progressDialog.show();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            // Only the "incorrectAddressIncident" type triggers a request here; doInBackground
            // returns "finish" in every case.
            if (callType.equals("incorrectAddressIncident")){
                CALL_SERVER_WrongAddress();
            }
            return "finish";
        }
        /**
         * Builds a Gson with a millisecond UTC date pattern and a REST adapter for Constants.URL.
         * It then queues the wrong-address report. In Retrofit 1 the callback runs on the Android
         * main thread, so it may dismiss dialogs and finish the activity.
         */
        private void CALL_SERVER_WrongAddress() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();
            WebAPI joltAPI = restAdapter.create(WebAPI.class);
            // The address fields are read here, at call time, so they carry whatever the dialog
            // button copied last.
            joltAPI.wrong_address_mobile(order.id,streetAddressString,apartmentString,zipCodeString,new Callback<TheJson>() {
                @Override
                public void success(TheJson json, Response response) {
                    // On success the dialogs close and the help screen finishes. On failure the
                    // prompt shows again with the typed address, the error is shown and the
                    // screen stays open.
                    addressPrompt.dismiss();
                    closeDialog();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                    addressPrompt.show();
                    Toast.makeText(PickedUpHelpActivity.this, "Incident not sent: " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        /**
         * Reports that the food for this order is not ready. Success closes the progress dialog
         * and finishes the screen; failure only closes the dialog.
         */
        private void CALL_SERVER_SubmitFoodNotReady() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();
            WebAPI joltAPI = restAdapter.create(WebAPI.class);
            joltAPI.food_not_ready_mobile(order.id,new Callback<TheJson>() {
                @Override
                public void success(TheJson json, Response response) {
                    closeDialog();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                }
            });
        }
        /**
         * Sends passedSource as the new payment source for the order; on success it closes the
         * progress dialog and finishes the screen.
         */
        private void CALL_SERVER_ChangeSourceForOrder(String passedSource) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();
            WebAPI joltAPI = restAdapter.create(WebAPI.class);
            joltAPI.change_source_mobile(order.id, passedSource,new Callback<TheJson>() {
                @Override
                public void success(TheJson json, Response response) {
                    closeDialog();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
        /**
         * Guarded by Silent because progressDialog is only created when Silent is false.
         */
        private void closeDialog(){
            if (!Silent){
                progressDialog.dismiss();
            }
        }
    }
}
