/*
 * Lets the driver rate the retailer of an order. Each change of the rating bar starts an
 * UpdateOrderStatus task, which sends the rating to the server. The request carries the driver id
 * from DriverUtil and the retailer, order and customer ids of the order from the "order" intent
 * extra. The Done button just finishes the screen.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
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

public class RatingActivity extends Activity{
    DataActiveDelivery order;
    RatingBar ratingBar;
    /**
     * Supplies the driver id for the request and shows the failure toast.
     */
    private DriverUtil driver;
    private Context context;
    private boolean referredByCamera;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_layout);

        Button doneBtn = (Button) findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The listener is registered before order and driver are assigned below. No user change
        // can arrive until onCreate has returned, so both are set by the time the listener runs.
        addListenerOnRatingBar();
        Intent startIntent = getIntent();
        order = (DataActiveDelivery) startIntent.getSerializableExtra("order");
        driver = new DriverUtil(this);
    }
    public void addListenerOnRatingBar() {
        ratingBar = (RatingBar) findViewById(R.id.theRatingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                Log.d("Rated as "," "+String.valueOf(rating));
                    // fromUser is not checked, so every rating change posts a new rating, each in
                    // its own task; sliding from 2 to 4 stars can send several requests.
                    UpdateOrderStatus UpdateOrderStatus = new UpdateOrderStatus(getBaseContext(), "Setting Rating..", order, false, rating);
                    UpdateOrderStatus.execute();
            }
        });
    }
    public void addListenerOnDoneButton() {
    }
    /**
     * Sends the rating off the UI thread. It has no onPreExecute, so no progress dialog is shown
     * while the request runs.
     */
    public class UpdateOrderStatus extends AsyncTask<String, String, String> {
        private Context context;
        private ProgressDialog progressDialog;
        private String DialogText;
        private String Order_State;
        private DataActiveDelivery order;
        private boolean ShowToastInsteadOfDialog;
        private boolean isSet;
        private float rating;
        public UpdateOrderStatus(Context pcontext, String pdialogText, DataActiveDelivery pOrder, boolean pShowToastInsteadOfDialog, float prating){
            context = pcontext;
            DialogText = pdialogText;
            order = pOrder;
            ShowToastInsteadOfDialog = pShowToastInsteadOfDialog;
            rating = prating;
        }
        @Override
        protected String doInBackground(String... params) {
            HeavyProcess();
            return "finish";
        }
        private void HeavyProcess() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();
            WebAPI joltAPI = restAdapter.create(WebAPI.class);
            // Only a failure is reported, in a toast; the screen stays open until Done is tapped,
            // so the driver can set the rating again.
            joltAPI.set_retailer_rating_for_order(driver.getDriverId(), order.retailer_id, order.id, order.customer_id, rating, "driver", "retailer", new Callback<TheJson>() {
                @Override
                public void failure(RetrofitError error) {
                    driver.ToastShowMessage("Rating not saved: " + error.getMessage());
                }

                @Override
                public void success(TheJson json, Response response) {
                }
            });
        }
    }
}
