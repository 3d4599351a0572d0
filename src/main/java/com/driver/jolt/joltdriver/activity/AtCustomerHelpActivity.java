/*
 * Presents a menu of problems a driver can report at the customer's door for one delivery order,
 * which arrives as a serialized "order" extra. Each button either opens another screen with the
 * same order, or shows a prompt dialog and starts a ServerOrHeavyCaller task that posts an
 * incident for order.id. The task shows a progress dialog and picks one Retrofit request by a
 * call-type string. That request's callback closes the progress dialog. For a wrong address, it
 * also either finishes this screen or shows the address prompt again. The address fields and the
 * prompt dialog are kept in activity fields so the task can read them.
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
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.HollaBack;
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

/**
 * Every handler and the inner task read the order field, which onCreate sets before any button can
 * be tapped.
 */
public class AtCustomerHelpActivity extends Activity {


    /**
     * Passed as it stands to each DriverUtil built by the customer-not-answering and
     * customer-not-home buttons; nothing in this class assigns it.
     */
    public HollaBack holla;
    /**
     * Replaced with a new instance on each tap of the not-answering or not-home button.
     */
    private DriverUtil driver;
    /**
     * The three address strings are copied from the address prompt on a submit or map tap, just
     * before the wrong-address task starts, and that task's request sends them; every such tap
     * overwrites them.
     */
    String streetAddressString;
    String apartmentString;
    String zipCodeString;
    /**
     * The latest address prompt, kept so the wrong-address request's callbacks can dismiss it on
     * success or show it again on failure; each tap on the incorrect-address button replaces it.
     */
    Dialog addressPrompt;

    /**
     * Null if the starting intent carries no "order" extra, so callers must pass one; the handlers
     * read order.id, the customer fields and retailerPhone from it.
     */
    DataActiveDelivery order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_at_cust_help);

        Intent myIntent = getIntent();
        // The key "order" matches what segueToPaymentChange and segueToIncorrectTotalsChange put,
        // so the same order travels on to those screens.
        order = (DataActiveDelivery) myIntent.getSerializableExtra("order");

        Button diffPaymentButton = (Button) findViewById(R.id.AtCustButtonDiffPayment);
        Button missingFoodButton = (Button) findViewById(R.id.AtCustButtonMissingFood);
        Button incorrectAddressButton = (Button) findViewById(R.id.AtCustButtonIncorrectAddress);
        Button diffTotalButton = (Button) findViewById(R.id.AtCustButtonDiffTotal);
        Button customerNotAnsweringButton = (Button) findViewById(R.id.AtCustButtonCustomerNotAnswering);
        Button customerNotHomeButton = (Button) findViewById(R.id.AtCustButtonCustomerNotHome);
        Button customerCancelledButton = (Button) findViewById(R.id.AtCustButtonCustomerCancelledOrder);
        Button finishCancelButton = (Button) findViewById(R.id.AtCustButtonFinishCancel);

        diffPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the payment-source screen with this order; this screen stays open
                // underneath it.
                segueToPaymentChange(order);
            }
        });

        missingFoodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog alertDialog = new Dialog(AtCustomerHelpActivity.this);
                alertDialog.setContentView(R.layout.missingfoodprompt);

                Button closeButton = (Button) alertDialog.findViewById(R.id.closeMissingFoodWindow);
                // The incident is posted as soon as the button is tapped, before the dialog shows;
                // the dialog only informs, and closing it does not stop the request.
                new AtCustomerHelpActivity.ServerOrHeavyCaller(AtCustomerHelpActivity.this, "Submitting Incident...", true, false, "", "missingFoodIncident").execute();
                // Returning true consumes every key event sent to the dialog, and only the back
                // key then dismisses it.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.dismiss();
                        }
                        return true;
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        incorrectAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base context rather than the activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK further down.
                final Context mapContext = getBaseContext();

                final Dialog alertDialog = new Dialog(AtCustomerHelpActivity.this);
                // Stored before the dialog shows so the request callbacks, which run later, can
                // reach this same dialog.
                addressPrompt = alertDialog;
                alertDialog.setContentView(R.layout.incorrectaddressprompt);

                Button submitButton = (Button) alertDialog.findViewById(R.id.postCorrectAddressButton);
                final TextView correctAddressTxt = (TextView) alertDialog.findViewById(R.id.correctStreetAddressTxt);
                final TextView correctAptTxt = (TextView) alertDialog.findViewById(R.id.correctAptAddress);
                final TextView correctZipTxt = (TextView) alertDialog.findViewById(R.id.correctZipAddress);
                Button mapButton = (Button) alertDialog.findViewById(R.id.mapCorrectAddressBtn);
                Button closeButton = (Button) alertDialog.findViewById(R.id.closeIncorrectAddressWindow);

                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fields are copied before execute so the task sends fixed values. The
                        // prompt is dismissed at once and appears again only through the failure
                        // callback.
                        streetAddressString = correctAddressTxt.getText().toString();
                        apartmentString =  correctAptTxt.getText().toString();
                        zipCodeString =  correctZipTxt.getText().toString();
                        new AtCustomerHelpActivity.ServerOrHeavyCaller(AtCustomerHelpActivity.this, "Submitting Incident...", true, false, "", "incorrectAddressIncident").execute();
                        alertDialog.dismiss();
                    }
                });

                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping map also posts the incident, so each tap sends the typed address
                        // again while the prompt stays open.
                        streetAddressString = correctAddressTxt.getText().toString();
                        apartmentString =  correctAptTxt.getText().toString();
                        zipCodeString =  correctZipTxt.getText().toString();
                        new AtCustomerHelpActivity.ServerOrHeavyCaller(AtCustomerHelpActivity.this, "Submitting Incident...", true, false, "", "incorrectAddressIncident").execute();

                        // The map query uses only the street and zip; the apartment is left out.
                        // Both are encoded, spaces aside, so a "#" or "&" stays in the query.
                        String mapAddress = "http://maps.google.com?q=" + Uri.encode(correctAddressTxt.getText().toString() + " " + correctZipTxt.getText().toString(), " ");

                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapAddress));
                        // The platform requires this flag when an activity is started from a
                        // context that is not an activity, as mapContext is here.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mapContext.startActivity(myIntent);
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        diffTotalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the totals screen with this order; this screen stays open underneath it.
                segueToIncorrectTotalsChange(order);
            }
        });

        customerNotAnsweringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built with this activity and holla on each tap.
                driver = new DriverUtil(AtCustomerHelpActivity.this, holla);

                final Dialog alertDialog = new Dialog(AtCustomerHelpActivity.this);
                alertDialog.setContentView(R.layout.custnothomeprompt);
                // As with missing food, the incident is posted on tap, and the dialog then shows
                // the customer's name and address from the order.
                new AtCustomerHelpActivity.ServerOrHeavyCaller(AtCustomerHelpActivity.this, "Submitting Incident...", true, false, "", "custNotAnsweringIncident").execute();
                TextView customerNameText = (TextView) alertDialog.findViewById(R.id.custNotHomeCustName);
                TextView customerAddressText = (TextView) alertDialog.findViewById(R.id.custNotHomeCustAddress);
                Button callRestaurantButton = (Button) alertDialog.findViewById(R.id.AtCustCallRestaurant);

                int latestFetchedOrder = order.id;
                int customer_id = order.customer_id;


                String customerName = "" + order.CompanyNameTo;
                // The text is built by string concatenation, so a null CompanyNameTo or AddressTo
                // shows as "null".
                customerNameText.setText("Customer: " + order.CompanyNameTo);
                customerAddressText.setText("Address: " + order.AddressTo);

                callRestaurantButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Context context = getBaseContext();

                        // CALL_PHONE here is the platform permission from android.Manifest, not
                        // the app's own Manifest class. If it is not granted, the tap does
                        // nothing: no call, no request to the user and no message.
                        int permissionCheckCall = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
                        if (permissionCheckCall == PackageManager.PERMISSION_GRANTED) {
                            // ACTION_CALL places the call directly, without the dialer's
                            // confirmation; the number goes into the "tel:" URI as the order holds
                            // it, without encoding.
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + order.retailerPhone));
                            startActivity(callIntent);
                        }
                    }
                });
                Button closeButton = (Button) alertDialog.findViewById(R.id.closeCustNotHomeWindow);
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.dismiss();
                        }
                        return true;
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        customerNotHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog layout and restaurant-call button as the not-answering case; only
                // the incident type sent differs.
                driver = new DriverUtil(AtCustomerHelpActivity.this, holla);

                final Dialog alertDialog = new Dialog(AtCustomerHelpActivity.this);
                alertDialog.setContentView(R.layout.custnothomeprompt);
                new AtCustomerHelpActivity.ServerOrHeavyCaller(AtCustomerHelpActivity.this, "Submitting Incident...", true, false, "", "custNotHomeIncident").execute();
                TextView customerNameText = (TextView) alertDialog.findViewById(R.id.custNotHomeCustName);
                TextView customerAddressText = (TextView) alertDialog.findViewById(R.id.custNotHomeCustAddress);
                Button callRestaurantButton = (Button) alertDialog.findViewById(R.id.AtCustCallRestaurant);

                // Filled from the order each time the button is tapped, so the dialog always shows
                // this screen's order.
                customerNameText.setText("Customer: " + order.CompanyNameTo);
                customerAddressText.setText("Address: " + order.AddressTo);

                callRestaurantButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Context context = getBaseContext();

                        int permissionCheckCall = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
                        if (permissionCheckCall == PackageManager.PERMISSION_GRANTED) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + order.retailerPhone));
                            startActivity(callIntent);
                        }
                    }
                });
                Button closeButton = (Button) alertDialog.findViewById(R.id.closeCustNotHomeWindow);
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.dismiss();
                        }
                        return true;
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        customerCancelledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog alertDialog = new Dialog(AtCustomerHelpActivity.this);
                alertDialog.setContentView(R.layout.custcancelledfoodprompt);
                TextView cancelledFoodText = (TextView) alertDialog.findViewById(R.id.cancelledFoodText);
                Button callRestaurantButton = (Button) alertDialog.findViewById(R.id.cancelledFoodCallRestaurant);
                // Posted on tap like the other incidents; this dialog sets no key listener, so the
                // back key dismisses it in the platform's default way.
                new AtCustomerHelpActivity.ServerOrHeavyCaller(AtCustomerHelpActivity.this, "Submitting Incident...", true, false, "", "custCancelledOrderIncident").execute();
                Button closeButton = (Button) alertDialog.findViewById(R.id.cancelledFoodCloseWindow);

                callRestaurantButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = getBaseContext();

                        int permissionCheckCall = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
                        if (permissionCheckCall == PackageManager.PERMISSION_GRANTED) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + order.retailerPhone));
                            startActivity(callIntent);
                        }
                    }
                });
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        finishCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen, and no incident is sent.
                finish();
            }
        });
    }

    /**
     * Started from the base context, hence the NEW_TASK flag; the order goes under the same
     * "order" key this screen reads.
     */
    public void segueToIncorrectTotalsChange(DataActiveDelivery order) {
        final Context context = getBaseContext();
        final Intent i = new Intent(context, TotalsIncorrectActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("order", order);
        context.startActivity(i);
    }

    /**
     * Works the same as segueToIncorrectTotalsChange, but targets the payment-source screen.
     */
    public void segueToPaymentChange(DataActiveDelivery order) {
        final Context context = getBaseContext();
        final Intent i = new Intent(context, PaymentSourceIncorrectActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("order", order);
        context.startActivity(i);
    }

    /**
     * An inner (non-static) class, so it can read order, the address fields and addressPrompt, and
     * call finish() on the activity. An AsyncTask runs once, so each button creates a new instance
     * for every submission.
     */
    public class ServerOrHeavyCaller extends AsyncTask<String, String, String> {
        /**
         * Stays null when Silent is true, because onPreExecute then never creates it.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private String DialogText;
        private boolean playSound;
        private boolean ShowNotificationBanner;
        private boolean Silent;

        private String callType;

        /**
         * message is the progress text, silent skips the progress dialog, and call picks the
         * request in doInBackground. Every caller here passes silent as false, so a progress
         * dialog is always shown; toaster is stored in ShowNotificationBanner.
         */
        public ServerOrHeavyCaller(Context mContext, String message, boolean toaster, boolean silent, String title, String call) {
            context             = mContext;
            DialogText          = message;
            playSound           = playSound;
            ShowNotificationBanner  = toaster;
            callType = call;


            Silent = silent;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is created only when not silent, and closeDialog checks the same
            // flag before touching it.
            if (!Silent) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(DialogText);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            // Each branch starts an asynchronous Retrofit request and returns at once, so the task
            // ends before the server answers. The request's callback closes the progress dialog
            // through closeDialog. A callType that matches none of the five names sends nothing,
            // and the progress dialog stays up.
            if (callType.equals("incorrectAddressIncident")) {
                CALL_SERVER_WrongAddress();
            } else if (callType.equals("custNotHomeIncident")){
                CALL_SERVER_CustNotHome();
            } else if (callType.equals("custNotAnsweringIncident")){
                CALL_SERVER_CustNotAnswering();
            } else if (callType.equals("custCancelledOrderIncident")){
                CALL_SERVER_CustCancelledOrder();
            } else if (callType.equals("missingFoodIncident")){
                CALL_SERVER_MissingFoodIncident();
            }
            // The result goes to onPostExecute, which this class does not override, so nothing
            // reacts to it.
            return "finish";
        }


        private void CALL_SERVER_WrongAddress() {
            // The pattern reads timestamps with milliseconds and a trailing Z, which it matches as
            // literal text rather than as a time zone. A new Gson and RestAdapter are built for
            // every request.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);
            // order.id names the delivery, and the three strings are the values copied from the
            // prompt on the UI thread before execute.
            webAPI.wrong_address_mobile(order.id, streetAddressString, apartmentString, zipCodeString, new Callback<TheJson>() {
                @Override
                public void success(TheJson xx, Response response) {
                    addressPrompt.dismiss();
                    closeDialog();
                    // On success, finish() closes the help screen with its prompt. On failure, the
                    // progress dialog closes and the prompt shows again with the typed address and
                    // the error, so the driver can try again from the prompt.
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                    addressPrompt.show();
                    // Retrofit's error message is added to the text, so the driver sees why the
                    // incident was not sent.
                    Toast.makeText(AtCustomerHelpActivity.this, "Incident not sent: " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        private void CALL_SERVER_CustNotHome() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);
            // Success and failure both only close the progress dialog, so the driver stays on the
            // help screen with no message either way.
            webAPI.cust_not_home_mobile(order.id, new Callback<TheJson>() {
                @Override
                public void success(TheJson xx, Response response) {
                    closeDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                }
            });
        }

        private void CALL_SERVER_CustNotAnswering() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);
            // Like the not-home request, both callbacks only close the progress dialog.
            webAPI.cust_not_answering_mobile(order.id, new Callback<TheJson>() {
                @Override
                public void success(TheJson xx, Response response) {
                    closeDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                }
            });
        }

        private void CALL_SERVER_CustCancelledOrder() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);
            // Both callbacks only close the progress dialog; the cancel-info dialog underneath
            // stays until the driver closes it.
            webAPI.cust_cancelled_order_mobile(order.id, new Callback<TheJson>() {
                @Override
                public void success(TheJson xx, Response response) {
                    closeDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                }
            });
        }

        private void CALL_SERVER_MissingFoodIncident() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);
            // Both callbacks only close the progress dialog, leaving the missing-food dialog
            // showing.
            webAPI.missing_food_incident_mobile(order.id, new Callback<TheJson>() {
                @Override
                public void success(TheJson xx, Response response) {
                    closeDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                }
            });
        }

        private void CALL_SERVER_SubmitFoodNotReady() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);
            // On success it closes both the progress dialog and this screen; on failure it closes
            // only the progress dialog.
            webAPI.food_not_ready_mobile(order.id, new Callback<TheJson>() {
                @Override
                public void success(TheJson xx, Response response) {
                    closeDialog();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                }
            });
        }

        private void CALL_SERVER_ChangeSourceForOrder(String changedSource) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI webAPI = restAdapter.create(WebAPI.class);
            // Sends changedSource with order.id; on success it closes the progress dialog and this
            // screen.
            webAPI.change_source_mobile(order.id, changedSource, new Callback<TheJson>() {
                @Override
                public void success(TheJson xx, Response response) {
                    closeDialog();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) { }
            });
        }

        /**
         * Because progressDialog is null when Silent is true, this guard keeps dismiss from being
         * called on a null field.
         */
        private void closeDialog() {
            // We were not silent, turn the progressbar off now
            if (!Silent) {
                progressDialog.dismiss();
            }
        }
    }
}
