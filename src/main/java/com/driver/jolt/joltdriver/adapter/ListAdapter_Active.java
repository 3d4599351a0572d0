/*
 * Shows the current delivery as one list row and turns taps on that row into order state changes
 * sent to the server. getView reads the first list item, merges its next_order_metadata into a
 * shared map, picks a layout from Order_State and next_order_state, builds an order snapshot and
 * attaches click listeners. Those listeners call ChangePhase, RollBackPhase or one of the dialogs
 * below, which start AsyncTasks that post through WebAPI with Retrofit and, on success, call the
 * HollaBack refreshListAdapter and notifyDataSetChanged. The metadata map and the two state-button
 * fields are shared by every bind, and listeners read the map when tapped, not when bound.
 */
package com.driver.jolt.joltdriver.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.activity.AtCustomerHelpActivity;
import com.driver.jolt.joltdriver.activity.AtRestHelpActivity;
import com.driver.jolt.joltdriver.activity.CameraActivity;
import com.driver.jolt.joltdriver.activity.OrderHistoryActivity;
import com.driver.jolt.joltdriver.activity.PickedUpHelpActivity;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.Datum;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The resource id given to the constructor reaches only the ArrayAdapter superclass; getView
 * inflates active_deliveries_layout itself, so that layout must hold every view id looked up below
 * or the casts and calls on the results throw.
 */
public class ListAdapter_Active extends ArrayAdapter<DataActiveDelivery> {

    /**
     * Receives refreshListAdapter(state, position, "", "") after each successful status, roll-back
     * or no-receipt request. The state passed is the one the order had before the request, as
     * captured when the task was built, so the owner decides what to reload from that.
     */
    private HollaBack callback;
    /**
     * Used for resources, dialogs and startActivity. The map dialog and the address-type success
     * path cast it to Activity, so those two paths throw ClassCastException unless the adapter was
     * built with an Activity context.
     */
    private Context context;
    /**
     * Built from the same context and callback in the constructor; it supplies the driver id sent
     * with every state and rating request and shows the toasts and server-error messages raised by
     * the tasks below.
     */
    private DriverUtil driver;
    /**
     * Set to true by every branch that fills the row from next_order_metadata. It then decides how
     * the order snapshot for the help, camera and history screens is built. Each getView call
     * clears it first, so it holds only for the row being bound.
     */
    private boolean useNextOrderMetadata = false;

    /**
     * Both buttons are fields, not locals, and are reassigned on every getView call, so after a
     * bind they point at the buttons of the row just bound; the listeners for them are attached
     * later in the same call.
     */
    private ImageView next_state_button;
    private ImageView prev_state_button;
    /**
     * Each bind hides the bar first, and only the at-restaurant layouts show it again and give it
     * a rating listener.
     */
    RatingBar atRestRatingBar;

    /**
     * Flat string map describing the linked next order, filled from d.next_order_metadata. Keys
     * read in this class: retname, retstreetaddress, retcity, retphone, retid,
     * custname, custaddress, custcity, custphone, custid, custaddresstype, orderpaymenttype,
     * subtotal, tip, special_instructions and store_instructions. Entries are only added or
     * overwritten, never removed, so a key missing from the newest metadata keeps its older value.
     * A key never supplied gives null, and the equals and length calls made on it then throw.
     */
    private HashMap<String, String> next_order_metadata = new HashMap<String, String>();

    /**
     * Only stores its arguments and builds the DriverUtil; no views are touched until getView
     * runs.
     */
    public ListAdapter_Active(Context context, int resource, List<DataActiveDelivery> deliverys, HollaBack callback) {
        super(context, resource, deliverys);
        driver = new DriverUtil(context, callback);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup ViewGroupParent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflating with a null parent means the row root's own layout parameters are not
            // resolved against the list; the inflated view is then reused through convertView on
            // later calls.
            view = vi.inflate(R.layout.active_deliveries_layout, null);
        }

        // Every row is filled from the list's first item; position is only forwarded to the status
        // tasks, which hand it back through refreshListAdapter.
        final DataActiveDelivery d = getItem(0);


        // A null first item returns the view as inflated or recycled, with no text, images or
        // listeners changed.
        if (d != null) {

            // Converts density-independent sizes to pixels for the current screen. On a density of
            // 2.0, 120 dp gives 240 px and 60 dp gives 120 px; the int cast drops any fraction.
            int widthNextButton = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());
            int buttonSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
            int nextButtonSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());


            TextView lblAddress = ((TextView) view.findViewById(R.id.lblAddress));
            Button ButtonNotes = (Button) view.findViewById(R.id.ButtonNotes);
             TextView orderState = (TextView)  view.findViewById(R.id.orderStateText);
             TextView specialInstructionsText = (TextView) view.findViewById(R.id.specialInstructionsText);
            ImageView atRestImage = (ImageView) view.findViewById(R.id.at_restaurant);
            ImageView leftWithDeliveryImage = (ImageView) view.findViewById(R.id.left_with_delivery);
            ImageView completedImage = (ImageView) view.findViewById(R.id.completed_delivery);
            ImageView doneImage = (ImageView) view.findViewById(R.id.ImgDONE);
            ImageView addressTypeIcon = (ImageView) view.findViewById(R.id.addressType);
            addressTypeIcon.setVisibility(View.GONE);

            TextView addressTypeLabel = (TextView) view.findViewById(R.id.addressTypeLabel);
            atRestRatingBar = (RatingBar) view.findViewById(R.id.atRestRatingBar);
            atRestRatingBar.setVisibility(View.GONE);
            TextView rateRestaurantText = (TextView) view.findViewById(R.id.rateRestText);
            TextView subtotalAndTipText = (TextView) view.findViewById(R.id.subtotalTipText);
            ImageView paymentTypeImage = (ImageView) view.findViewById(R.id.paymentTypeImage);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.orderProgress);

            // Triples the bar's drawn height; each state branch sets the progress itself, from 20
            // for en route up to 100 for delivered or standby.
            progressBar.setScaleY(3.0f);
            next_state_button = (ImageView) view.findViewById(R.id.next_state_button);
            prev_state_button = (ImageView) view.findViewById(R.id.prev_state_button);

            // The delivered image is chosen before the state branches so that receipt-needed
            // orders show the alternate drawable whatever state the row ends up in.
            completedImage.setImageResource(R.drawable.completed_delivery);
            if(d.isReceiptNeeded) {
                completedImage.setImageResource(R.drawable.delivered);
            }

            // Alpha 125 out of 255 dims the three step images to about half; the branches that
            // mark a step done raise the matching image back to 255.
            atRestImage.setAlpha(125);
            leftWithDeliveryImage.setAlpha(125);
            completedImage.setAlpha(125);

            doneImage.setVisibility(View.GONE);

            ImageView callImageButton = (ImageView) view.findViewById(R.id.call);
            ImageView mapImageButton = (ImageView) view.findViewById(R.id.map);
            Button helpButton = (Button) view.findViewById(R.id.ButtonHelp);

            // Order_State is lower-cased before each exact comparison, so "En Route" and "EN
            // ROUTE" both match, while "en route to standby" matches only the standby flag. A null
            // Order_State throws here.
            final boolean isEnRoute = d.Order_State.toLowerCase().equals("en route");
            final boolean isAtRestaurant = d.Order_State.toLowerCase().equals("at restaurant");
            final boolean isPickedUp = d.Order_State.toLowerCase().equals("picked up");
            final boolean isAtCustomer = d.Order_State.toLowerCase().equals("at customer");
            final boolean isDelivered = d.Order_State.toLowerCase().equals("delivered");
            final boolean isStandbyState = d.Order_State.toLowerCase().equals("en route to standby");
            final boolean isReceiptNeeded = d.isReceiptNeeded;

            // These combined flags are passed to ChangePhase as its isSet argument. For the calls
            // the listeners below make, UpdateOrderStatus always sends Rating "YES", so they
            // change no request made from this screen.
            final boolean isAtRestaurantOrLaterState = isAtRestaurant || isPickedUp || isAtCustomer || isDelivered;
            final boolean isPickedUpOrLater = isPickedUp || isAtCustomer || isDelivered;
            final boolean isAtCustomerOrDelivered = isAtCustomer || isDelivered;

            // Default address text: a picked-up order shows its street without the apartment,
            // every other state the company name over the address. Most state branches below
            // overwrite it.
            if (lblAddress != null) {
                if(isPickedUp) {
                    lblAddress.setText(d.AddressToNoApt);
                }
                else {
                    lblAddress.setText(d.CompanyName + "\n" + d.Address);
                }
            }

            // The notes button is reset to its default title and colour on every bind; the en
            // route style branches switch the title to "Store Instructions", which also becomes
            // the dialog title when tapped.
            ButtonNotes.setText("Special Instructions");
            ButtonNotes.setBackgroundColor(context.getResources().getColor(R.color.joltBlue));
            // Instructions stay hidden when empty, "N/A", or at the restaurant; en route shows
            // them only if real text exists. The remaining states show them, and later branches
            // may still override both text and visibility. A null SpecialInstructions throws on
            // the length call.
            if (d.SpecialInstructions.length() <= 0 || d.SpecialInstructions.equals("N/A") || isEnRoute || isAtRestaurant) {
                if (isEnRoute && d.SpecialInstructions.length() > 0 && !d.SpecialInstructions.equals("N/A") ) {
                    specialInstructionsText.setText(d.SpecialInstructions);
                }
                else {
                    specialInstructionsText.setVisibility(View.INVISIBLE);

                }
            } else {
                if(!d.SpecialInstructions.equals("N/A")) {
                    specialInstructionsText.setText(d.SpecialInstructions);
                }
                else {
                    specialInstructionsText.setVisibility(View.INVISIBLE);
                }
            }

            // Cleared before the branches run so that a snapshot decision from an earlier bind
            // never leaks into this one.
            useNextOrderMetadata = false;

            // The metadata must be a Gson LinkedTreeMap at runtime, which is what Gson builds for
            // a JSON object held in an untyped field; anything else throws ClassCastException
            // here. Every key and value is cast to String. A number, boolean or nested object in
            // the metadata therefore throws here as well. A JSON null passes as null and makes
            // later equals or length calls throw, except for the two types below.
            if (d.next_order_metadata != null) {
                for (Map.Entry pair : (Set<Map.Entry>) ((LinkedTreeMap) d.next_order_metadata).entrySet()) {
                    next_order_metadata.put((String)pair.getKey(), (String)pair.getValue());
                    Log.d("logging map entry:", (String)pair.getKey() + " => " + (String)pair.getValue());
                }
            }
            // A missing or null address or payment type reads as "", which shows none.
            next_order_metadata.putIfAbsent("custaddresstype", "");
            next_order_metadata.putIfAbsent("orderpaymenttype", "");

            // En route to the restaurant of the current order: the call and map buttons point at
            // the restaurant, the back button is hidden since there is no earlier step, and
            // progress sits at 20.
            if (isEnRoute) {

                if (lblAddress != null) {
                    lblAddress.setText(d.CompanyName + "\n" + d.Address);
                }

                orderState.setText("En Route");
                subtotalAndTipText.setVisibility(View.INVISIBLE);
                Resources res = context.getResources();
                callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_rest));
                mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_rest_map));
                // The next button becomes a 120 dp square here, while later states narrow it to a
                // 120 dp width only, so a recycled view can keep this height.
                next_state_button.getLayoutParams().height = nextButtonSize;
                next_state_button.getLayoutParams().width = nextButtonSize;


                callImageButton.setVisibility(View.VISIBLE);
                mapImageButton.setVisibility(View.VISIBLE);
                paymentTypeImage.setVisibility(View.INVISIBLE);

                // 100 dp for both the call and the map button, about 200 px on a density of 2.0.
                int mapSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                callImageButton.getLayoutParams().height = mapSize;
                callImageButton.getLayoutParams().width = mapSize;
                mapImageButton.getLayoutParams().height = mapSize;
                mapImageButton.getLayoutParams().width = mapSize;


                next_state_button.setImageResource(R.drawable.at_rest_next);
                helpButton.setVisibility(View.GONE);



                prev_state_button.setVisibility(View.INVISIBLE);
                progressBar.setProgress(20);


                // Store instructions replace the special instructions in this state; a null or
                // empty value hides the text instead of showing a stale one from a recycled row.
                if (d.StoreInstructions != null && !d.StoreInstructions.equals("")) {
                    specialInstructionsText.setVisibility(View.VISIBLE);
                    specialInstructionsText.setText(d.StoreInstructions);
                } else {
                    specialInstructionsText.setVisibility(View.INVISIBLE);
                }

                // The step images are removed from the layout in the en route state, not just
                // dimmed, so they take no space.
                atRestImage.setVisibility(View.GONE);
                leftWithDeliveryImage.setVisibility(View.GONE);
                completedImage.setVisibility(View.GONE);
                doneImage.setVisibility(View.GONE);
                rateRestaurantText.setVisibility(View.GONE);
                addressTypeIcon.setVisibility(View.GONE);
                addressTypeLabel.setVisibility(View.GONE);
                ButtonNotes.setText("Store Instructions");
                atRestImage.setAlpha(255);
            }
            else {
                // Everything below handles states other than en route and at restaurant; at
                // restaurant is the final else of this block.
                if (!isAtRestaurant) {
                    // A picked-up order may be linked to a next order, and next_order_state then
                    // decides which of four layouts shows. A null next_order_state throws on the
                    // first equals call here, unlike the delivered branch, which checks for null
                    // first.
                    if (isPickedUp) {
                        paymentTypeImage.setVisibility(View.INVISIBLE);
                        // next_order_state names the step the next button will post, and the label
                        // shows the step before it. Here the next order is awaiting pickup, so the
                        // row reads "At Restaurant" with the next order's customer and totals, and
                        // the next button posts Picked_Up for next_order_id.
                        if(d.next_order_state.equals("Picked Up")) {
                            // Subtotal and tip come straight from the metadata strings with a "$"
                            // prefixed; a missing key prints as "null", for example "Subtotal:
                            // $null Tip: $3".
                            subtotalAndTipText.setText("Subtotal: $" + next_order_metadata.get("subtotal") + " Tip: $" + next_order_metadata.get("tip"));



                            if (lblAddress != null) {
                                lblAddress.setText(next_order_metadata.get("custname") + "\n" + next_order_metadata.get("custaddress"));
                            }
                            useNextOrderMetadata = true;

                            orderState.setText("At Restaurant");
                            // The payment type defaults to "" when absent, so no image is chosen;
                            // a value other than prepaid, credit or cash also leaves whatever
                            // image the recycled view held.
                            if(!next_order_metadata.get("orderpaymenttype").equals("")) {
                                if(next_order_metadata.get("orderpaymenttype").equals("prepaid")) {
                                    paymentTypeImage.setImageResource(R.drawable.prepaid_icon);
                                }
                                else if(next_order_metadata.get("orderpaymenttype").equals("credit")) {
                                    paymentTypeImage.setImageResource(R.drawable.credit_card_icon);
                                }
                                else if(next_order_metadata.get("orderpaymenttype").equals("cash")) {
                                    paymentTypeImage.setImageResource(R.drawable.cash_icon);
                                }
                            }

                            next_state_button.setImageResource(R.drawable.picked_up_next);
                            prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                            prev_state_button.getLayoutParams().width = widthNextButton;
                            next_state_button.getLayoutParams().width = widthNextButton;
                            prev_state_button.setVisibility(View.VISIBLE);

                            atRestRatingBar.setVisibility(View.VISIBLE);
                            // The listener passes isNext true, so UpdateOrderRating rates the next
                            // order using the retid and custid metadata. It fires on every rating
                            // change without checking fromUser.
                            atRestRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener () {
                                @Override
                                public void onRatingChanged(RatingBar ratingBar, float rating,
                                                            boolean fromUser) {
                                    // GUID UPDATE TO DB POST RATING
                                    new UpdateOrderRating(getContext(), "Setting Rating..", d, false, rating, true).execute();
                                }
                            });


                            subtotalAndTipText.setVisibility(View.VISIBLE);
                            paymentTypeImage.setVisibility(View.VISIBLE);
                            paymentTypeImage.getLayoutParams().width = buttonSize;
                            paymentTypeImage.getLayoutParams().height = buttonSize;
                            rateRestaurantText.setVisibility(View.VISIBLE);
                            helpButton.setVisibility(View.VISIBLE);
                            callImageButton.setVisibility(View.INVISIBLE);
                            mapImageButton.setVisibility(View.INVISIBLE);
                            specialInstructionsText.setVisibility(View.INVISIBLE);

                            addressTypeIcon.setVisibility(View.GONE);
                            addressTypeLabel.setVisibility(View.GONE);

                            // 40 marks the at-restaurant step; the left-with-delivery image is
                            // made opaque and the restaurant image swapped for its completed
                            // drawable.
                            progressBar.setProgress(40);
                            leftWithDeliveryImage.setAlpha(255);
                            atRestImage.setImageResource(R.drawable.at_restaurant_complete);
                            atRestImage.setAlpha(255);
                        }
                        else if(d.next_order_state.equals("At Restaurant")) {

                            if (lblAddress != null) {
                                lblAddress.setText(next_order_metadata.get("retname") + "\n" + next_order_metadata.get("retstreetaddress"));
                            }
                            useNextOrderMetadata = true;

                            orderState.setText("En Route");
                            subtotalAndTipText.setVisibility(View.INVISIBLE);
                            Resources res = context.getResources();
                            callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_rest));
                            mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_rest_map));
                            next_state_button.getLayoutParams().height = nextButtonSize;
                            next_state_button.getLayoutParams().width = nextButtonSize;

                            callImageButton.setVisibility(View.VISIBLE);
                            mapImageButton.setVisibility(View.VISIBLE);
                            paymentTypeImage.setVisibility(View.INVISIBLE);

                            int mapSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                            // The call button is 90 dp here against 100 dp for the map button,
                            // about 180 px and 200 px on a density of 2.0.
                            int callSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());

                            callImageButton.getLayoutParams().height = callSize;
                            callImageButton.getLayoutParams().width = callSize;
                            mapImageButton.getLayoutParams().height = mapSize;
                            mapImageButton.getLayoutParams().width = mapSize;

                            next_state_button.setImageResource(R.drawable.at_rest_next);
                            prev_state_button.setImageResource(R.drawable.back_to_picked_up);

                            helpButton.setVisibility(View.GONE);

                            prev_state_button.setVisibility(View.VISIBLE);
                            next_state_button.setVisibility(View.VISIBLE);

                            prev_state_button.getLayoutParams().height = nextButtonSize;
                            prev_state_button.getLayoutParams().width = nextButtonSize;

                            progressBar.setProgress(20);


                            // Store instructions here come from the current order's
                            // StoreInstructions, not from the metadata store_instructions that the
                            // delivered branch reads.
                            if (d.StoreInstructions != null && !d.StoreInstructions.equals("")) {
                                specialInstructionsText.setVisibility(View.VISIBLE);
                                specialInstructionsText.setText(d.StoreInstructions);
                            } else {
                                specialInstructionsText.setVisibility(View.INVISIBLE);
                            }

                            atRestImage.setVisibility(View.GONE);
                            leftWithDeliveryImage.setVisibility(View.GONE);
                            completedImage.setVisibility(View.GONE);
                            doneImage.setVisibility(View.GONE);
                            rateRestaurantText.setVisibility(View.GONE);
                            addressTypeIcon.setVisibility(View.GONE);
                            addressTypeLabel.setVisibility(View.GONE);
                            ButtonNotes.setText("Store Instructions");

                        }
                        else if(d.next_order_state.equals("At Customer") && d.id == d.next_order_id) {

                            if (lblAddress != null) {
                                lblAddress.setText(next_order_metadata.get("custname") + "\n" + next_order_metadata.get("custaddress"));
                            }
                            useNextOrderMetadata = true;

                            orderState.setText("Left With Delivery");
                            Resources res = context.getResources();
                            callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_cust));
                            mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_cust_map));

                            int mapSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                            callImageButton.getLayoutParams().height = mapSize;
                            callImageButton.getLayoutParams().width = mapSize;
                            mapImageButton.getLayoutParams().height = mapSize;
                            mapImageButton.getLayoutParams().width = mapSize;

                            next_state_button.setImageResource(R.drawable.at_cust_next);
                            prev_state_button.setImageResource(R.drawable.back_to_at_rest);

                            prev_state_button.getLayoutParams().width = widthNextButton;
                            next_state_button.getLayoutParams().width = widthNextButton;

                            prev_state_button.setVisibility(View.VISIBLE);
                            helpButton.setVisibility(View.VISIBLE);

                            callImageButton.setVisibility(View.VISIBLE);
                            mapImageButton.setVisibility(View.VISIBLE);
                            // Only visibility changes here; the text is whatever the instructions
                            // block above set, or whatever the recycled view held if that block
                            // hid it.
                            if (d.SpecialInstructions.length() > 0 && !d.SpecialInstructions.equals("N/A")) {
                                specialInstructionsText.setVisibility(View.VISIBLE);
                            } else {
                                specialInstructionsText.setVisibility(View.INVISIBLE);
                            }
                            subtotalAndTipText.setVisibility(View.GONE);
                            rateRestaurantText.setVisibility(View.GONE);
                            atRestRatingBar.setVisibility(View.GONE);

                            rateRestaurantText.setVisibility(View.GONE);
                            addressTypeLabel.setVisibility(View.INVISIBLE);
                            // An address type other than house, apartment or business still makes
                            // the icon and label visible, but keeps the image and text from the
                            // previous bind.
                            if(d.addressType != null) {
                                addressTypeIcon.setVisibility(View.VISIBLE);
                                addressTypeLabel.setVisibility(View.VISIBLE);
                                if(d.addressType.equals("house"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.house_icon);
                                    addressTypeLabel.setText("House");
                                }
                                if(d.addressType.equals("apartment"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.apt_icon);
                                    addressTypeLabel.setText("Apartment");
                                }
                                if(d.addressType.equals("business"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.business_icon);
                                    addressTypeLabel.setText("Business");
                                }
                            }
                            progressBar.setProgress(60);

                        }
                        else if(d.next_order_state.equals("At Customer") && d.id != d.next_order_id) {

                            if(lblAddress != null) {
                                lblAddress.setText(next_order_metadata.get("custname") + "\n" + next_order_metadata.get("custaddress"));
                            }
                            useNextOrderMetadata = true;

                            orderState.setText("Left With Delivery");
                            Resources res = context.getResources();
                            callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_cust));
                            mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_cust_map));

                            int mapSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                            callImageButton.getLayoutParams().height = mapSize;
                            callImageButton.getLayoutParams().width = mapSize;
                            mapImageButton.getLayoutParams().height = mapSize;
                            mapImageButton.getLayoutParams().width = mapSize;

                            next_state_button.setImageResource(R.drawable.at_cust_next);
                            prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                            prev_state_button.getLayoutParams().width = widthNextButton;
                            next_state_button.getLayoutParams().width = widthNextButton;
                            prev_state_button.setVisibility(View.VISIBLE);
                            helpButton.setVisibility(View.VISIBLE);
                            callImageButton.setVisibility(View.VISIBLE);
                            mapImageButton.setVisibility(View.VISIBLE);

                            String specIns = next_order_metadata.get("special_instructions");

                            if (specIns.length() > 0 && !specIns.equals("N/A")) {
                                specialInstructionsText.setVisibility(View.VISIBLE);
                                specialInstructionsText.setText(specIns);
                            }
                            else {
                                specialInstructionsText.setVisibility(View.INVISIBLE);
                            }

                            subtotalAndTipText.setVisibility(View.GONE);
                            rateRestaurantText.setVisibility(View.GONE);
                            atRestRatingBar.setVisibility(View.GONE);
                            rateRestaurantText.setVisibility(View.GONE);
                            addressTypeLabel.setVisibility(View.INVISIBLE);

                            // custaddresstype was set to "" earlier when missing, so this test is
                            // how the row tells "no address type" from a known one.
                            if(!next_order_metadata.get("custaddresstype").equals("")) {
                                addressTypeIcon.setVisibility(View.VISIBLE);
                                addressTypeLabel.setVisibility(View.VISIBLE);
                                if(next_order_metadata.get("custaddresstype").equals("house"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.house_icon);
                                    addressTypeLabel.setText("House");
                                }
                                if(next_order_metadata.get("custaddresstype").equals("apartment"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.apt_icon);
                                    addressTypeLabel.setText("Apartment");
                                }
                                if(next_order_metadata.get("custaddresstype").equals("business"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.business_icon);
                                    addressTypeLabel.setText("Business");
                                }
                            }

                            progressBar.setProgress(60);
                        }
                        else {
                            if (lblAddress != null) {
                                lblAddress.setText(d.AddressToNoApt);
                            }

                            orderState.setText("Left With Delivery");
                            Resources res = context.getResources();
                            callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_cust));
                            mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_cust_map));

                            int mapSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                            callImageButton.getLayoutParams().height = mapSize;
                            callImageButton.getLayoutParams().width = mapSize;
                            mapImageButton.getLayoutParams().height = mapSize;
                            mapImageButton.getLayoutParams().width = mapSize;

                            next_state_button.setImageResource(R.drawable.at_cust_next);
                            prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                            prev_state_button.getLayoutParams().width = widthNextButton;
                            next_state_button.getLayoutParams().width = widthNextButton;
                            prev_state_button.setVisibility(View.VISIBLE);
                            helpButton.setVisibility(View.VISIBLE);
                            callImageButton.setVisibility(View.VISIBLE);
                            mapImageButton.setVisibility(View.VISIBLE);

                            if (d.SpecialInstructions.length() > 0 && !d.SpecialInstructions.equals("N/A")) {
                                specialInstructionsText.setVisibility(View.VISIBLE);
                            } else {
                                specialInstructionsText.setVisibility(View.INVISIBLE);
                            }
                            subtotalAndTipText.setVisibility(View.GONE);
                            rateRestaurantText.setVisibility(View.GONE);
                            atRestRatingBar.setVisibility(View.GONE);

                            rateRestaurantText.setVisibility(View.GONE);
                            addressTypeLabel.setVisibility(View.INVISIBLE);
                            if(d.addressType != null) {
                                addressTypeIcon.setVisibility(View.VISIBLE);
                                addressTypeLabel.setVisibility(View.VISIBLE);
                                if(d.addressType.equals("house"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.house_icon);
                                    addressTypeLabel.setText("House");
                                }
                                if(d.addressType.equals("apartment"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.apt_icon);
                                    addressTypeLabel.setText("Apartment");
                                }
                                if(d.addressType.equals("business"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.business_icon);
                                    addressTypeLabel.setText("Business");
                                }
                            }
                            progressBar.setProgress(60);
                        }
                    }
                    else {


                        // Order states that match none of the flags fall through every branch
                        // here, leaving only the defaults set before the branches.
                        if (!isAtCustomer) {
                            if (isDelivered) {

                                // Without a next order state the row shows the final delivered
                                // layout; each known next state instead shows the next order at
                                // its own step.
                                if (d.next_order_state != null) {
                                    if (d.next_order_state.equals("At Restaurant")) {

                                        if (lblAddress != null) {
                                            lblAddress.setText(next_order_metadata.get("retname") + "\n" + next_order_metadata.get("retstreetaddress"));
                                        }
                                        useNextOrderMetadata = true;


                                        orderState.setText("En Route");
                                        subtotalAndTipText.setVisibility(View.INVISIBLE);
                                        Resources res = context.getResources();
                                        callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_rest));
                                        mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_rest_map));
                                        next_state_button.getLayoutParams().height = nextButtonSize;
                                        next_state_button.getLayoutParams().width = nextButtonSize;

                                        prev_state_button.getLayoutParams().height = nextButtonSize;
                                        prev_state_button.getLayoutParams().width = nextButtonSize;

                                        callImageButton.setVisibility(View.VISIBLE);
                                        mapImageButton.setVisibility(View.VISIBLE);
                                        paymentTypeImage.setVisibility(View.INVISIBLE);

                                        int mapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                                        callImageButton.getLayoutParams().height = mapSize;
                                        callImageButton.getLayoutParams().width = mapSize;
                                        mapImageButton.getLayoutParams().height = mapSize;
                                        mapImageButton.getLayoutParams().width = mapSize;

                                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                                        prev_state_button.setVisibility(View.VISIBLE);

                                        next_state_button.setImageResource(R.drawable.at_rest_next);
                                        helpButton.setVisibility(View.GONE);


                                        progressBar.setProgress(20);


                                        // store_instructions is read from the metadata; if absent
                                        // it is null and the length call throws.
                                        String storeIns = next_order_metadata.get("store_instructions");

                                        if (storeIns.length() > 0 && !storeIns.equals("N/A")) {
                                            specialInstructionsText.setVisibility(View.VISIBLE);
                                            specialInstructionsText.setText(storeIns);
                                        }
                                        else {
                                            specialInstructionsText.setVisibility(View.INVISIBLE);
                                        }

                                        atRestImage.setVisibility(View.GONE);
                                        leftWithDeliveryImage.setVisibility(View.GONE);
                                        completedImage.setVisibility(View.GONE);
                                        doneImage.setVisibility(View.GONE);
                                        rateRestaurantText.setVisibility(View.GONE);
                                        addressTypeIcon.setVisibility(View.GONE);
                                        addressTypeLabel.setVisibility(View.GONE);
                                        ButtonNotes.setText("Store Instructions");


                                    }
                                    else if (d.next_order_state.equals("Picked Up")) {

                                        // Same layout as the picked-up case whose next state is
                                        // "Picked Up": the next order is at its restaurant, its
                                        // totals and payment type show, and the rating bar rates
                                        // it.
                                        subtotalAndTipText.setText("Subtotal: $"+next_order_metadata.get("subtotal")+ " Tip: $"+next_order_metadata.get("tip"));
                                        if (lblAddress != null) {
                                            lblAddress.setText(next_order_metadata.get("custname") + "\n" + next_order_metadata.get("custaddress"));
                                        }
                                        useNextOrderMetadata = true;

                                        orderState.setText("At Restaurant");
                                        if(!next_order_metadata.get("orderpaymenttype").equals("")) {
                                            if(next_order_metadata.get("orderpaymenttype").equals("prepaid")) {
                                                paymentTypeImage.setImageResource(R.drawable.prepaid_icon);
                                            }
                                            else if(next_order_metadata.get("orderpaymenttype").equals("credit")) {
                                                paymentTypeImage.setImageResource(R.drawable.credit_card_icon);
                                            }
                                            else if(next_order_metadata.get("orderpaymenttype").equals("cash")) {
                                                paymentTypeImage.setImageResource(R.drawable.cash_icon);
                                            }
                                        }

                                        next_state_button.setImageResource(R.drawable.picked_up_next);
                                        prev_state_button.setImageResource(R.drawable.back_to_at_rest);
                                        prev_state_button.getLayoutParams().width = widthNextButton;
                                        next_state_button.getLayoutParams().width = widthNextButton;
                                        prev_state_button.setVisibility(View.VISIBLE);

                                        atRestRatingBar.setVisibility(View.VISIBLE);
                                        atRestRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener () {
                                            @Override
                                            public void onRatingChanged(RatingBar ratingBar, float rating,
                                                                        boolean fromUser) {
                                                // GUID UPDATE TO DB POST RATING
                                                new UpdateOrderRating(getContext(), "Setting Rating..", d, false, rating, true).execute();
                                            }
                                        });

                                        subtotalAndTipText.setVisibility(View.VISIBLE);
                                        paymentTypeImage.setVisibility(View.VISIBLE);
                                        paymentTypeImage.getLayoutParams().width = buttonSize;
                                        paymentTypeImage.getLayoutParams().height = buttonSize;
                                        rateRestaurantText.setVisibility(View.VISIBLE);
                                        helpButton.setVisibility(View.VISIBLE);
                                        callImageButton.setVisibility(View.INVISIBLE);
                                        mapImageButton.setVisibility(View.INVISIBLE);
                                        specialInstructionsText.setVisibility(View.INVISIBLE);

                                        addressTypeIcon.setVisibility(View.GONE);
                                        addressTypeLabel.setVisibility(View.GONE);

                                        progressBar.setProgress(40);

                                    }
                                    else if (d.next_order_state.equals("At Customer")) {
                                        if (lblAddress != null) {
                                            lblAddress.setText(next_order_metadata.get("custname") + "\n" + next_order_metadata.get("custaddress"));
                                        }
                                        useNextOrderMetadata = true;

                                        orderState.setText("Left With Delivery");


                                        Resources res = context.getResources();
                                        callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_cust));
                                        mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_cust_map));

                                        int mapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                                        callImageButton.getLayoutParams().height = mapSize;
                                        callImageButton.getLayoutParams().width = mapSize;
                                        mapImageButton.getLayoutParams().height = mapSize;
                                        mapImageButton.getLayoutParams().width = mapSize;

                                        next_state_button.setImageResource(R.drawable.at_cust_next);
                                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                                        prev_state_button.getLayoutParams().width = widthNextButton;
                                        next_state_button.getLayoutParams().width = widthNextButton;
                                        prev_state_button.setVisibility(View.VISIBLE);
                                        helpButton.setVisibility(View.VISIBLE);
                                        callImageButton.setVisibility(View.VISIBLE);
                                        mapImageButton.setVisibility(View.VISIBLE);

                                        String specIns = next_order_metadata.get("special_instructions");

                                        if (specIns.length() > 0 && !specIns.equals("N/A")) {
                                            specialInstructionsText.setVisibility(View.VISIBLE);
                                            specialInstructionsText.setText(specIns);
                                        }
                                        else {
                                            specialInstructionsText.setVisibility(View.INVISIBLE);
                                        }

                                        subtotalAndTipText.setVisibility(View.GONE);
                                        rateRestaurantText.setVisibility(View.GONE);
                                        atRestRatingBar.setVisibility(View.GONE);

                                        rateRestaurantText.setVisibility(View.GONE);
                                        addressTypeLabel.setVisibility(View.INVISIBLE);

                                        if(!next_order_metadata.get("custaddresstype").equals("")) {
                                            addressTypeIcon.setVisibility(View.VISIBLE);
                                            addressTypeLabel.setVisibility(View.VISIBLE);
                                            if(next_order_metadata.get("custaddresstype").equals("house"))
                                            {
                                                addressTypeIcon.setImageResource(R.drawable.house_icon);
                                                addressTypeLabel.setText("House");
                                            }
                                            if(next_order_metadata.get("custaddresstype").equals("apartment"))
                                            {
                                                addressTypeIcon.setImageResource(R.drawable.apt_icon);
                                                addressTypeLabel.setText("Apartment");
                                            }
                                            if(next_order_metadata.get("custaddresstype").equals("business"))
                                            {
                                                addressTypeIcon.setImageResource(R.drawable.business_icon);
                                                addressTypeLabel.setText("Business");
                                            }
                                        }
                                        progressBar.setProgress(60);
                                    }
                                    else if (d.next_order_state.equals("At Standby")) {
                                        if (lblAddress != null) {
                                            lblAddress.setText(next_order_metadata.get("retname") + "\n" + next_order_metadata.get("retstreetaddress"));
                                        }
                                        specialInstructionsText.setVisibility(View.INVISIBLE);
                                        orderState.setText("En Route to Standby");
                                        subtotalAndTipText.setVisibility(View.INVISIBLE);
                                        Resources res = context.getResources();
                                        prev_state_button.getLayoutParams().height = nextButtonSize;
                                        prev_state_button.getLayoutParams().width = nextButtonSize;
                                        next_state_button.getLayoutParams().height = nextButtonSize;
                                        next_state_button.getLayoutParams().width = nextButtonSize;

                                        int mapSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                                        int callSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());

                                        callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_rest));
                                        mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_rest_map));

                                        callImageButton.getLayoutParams().height = callSize;
                                        callImageButton.getLayoutParams().width = callSize;
                                        mapImageButton.getLayoutParams().height = mapSize;
                                        mapImageButton.getLayoutParams().width = mapSize;

                                        // Only the map button is shown for standby; the call
                                        // button is sized and given an image but stays invisible.
                                        callImageButton.setVisibility(View.INVISIBLE);
                                        mapImageButton.setVisibility(View.VISIBLE);
                                        paymentTypeImage.setVisibility(View.INVISIBLE);

                                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                                        next_state_button.setImageResource(R.drawable.at_standby_next);
                                        helpButton.setVisibility(View.GONE);
                                        // Standby counts as the end of the progress bar, the same
                                        // 100 as delivered.
                                        progressBar.setProgress(100);

                                        atRestImage.setVisibility(View.GONE);
                                        leftWithDeliveryImage.setVisibility(View.GONE);
                                        completedImage.setVisibility(View.GONE);
                                        doneImage.setVisibility(View.GONE);
                                        rateRestaurantText.setVisibility(View.GONE);
                                        addressTypeIcon.setVisibility(View.GONE);
                                        addressTypeLabel.setVisibility(View.GONE);
                                    }
                                    else {
                                        orderState.setText("Delivered");
                                        next_state_button.setImageResource(R.drawable.delivered_next);
                                        prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                                        prev_state_button.getLayoutParams().width = widthNextButton;
                                        next_state_button.getLayoutParams().width = widthNextButton;

                                        int mapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                                        callImageButton.getLayoutParams().height = mapSize;
                                        callImageButton.getLayoutParams().width = mapSize;
                                        mapImageButton.getLayoutParams().height = mapSize;
                                        mapImageButton.getLayoutParams().width = mapSize;

                                        Resources res = context.getResources();
                                        callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_cust));
                                        // The call button targets the customer image while the map
                                        // button keeps the restaurant-route image in this layout.
                                        mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_rest_map));

                                        next_state_button.getLayoutParams().width = widthNextButton;
                                        prev_state_button.setVisibility(View.VISIBLE);
                                        helpButton.setVisibility(View.INVISIBLE);
                                        callImageButton.setVisibility(View.VISIBLE);
                                        mapImageButton.setVisibility(View.VISIBLE);
                                        specialInstructionsText.setVisibility(View.VISIBLE);
                                        subtotalAndTipText.setVisibility(View.GONE);
                                        atRestRatingBar.setVisibility(View.GONE);
                                        rateRestaurantText.setVisibility(View.GONE);
                                        paymentTypeImage.setVisibility(View.GONE);
                                        addressTypeIcon.setVisibility(View.GONE);
                                        addressTypeLabel.setVisibility(View.GONE);
                                        progressBar.setProgress(100);
                                        completedImage.setAlpha(255);
                                    }
                                }
                                else {
                                    // JUST DELIVERED NO MORE ORDERS
                                    orderState.setText("Delivered");
                                    next_state_button.setImageResource(R.drawable.delivered_next);
                                    prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                                    prev_state_button.getLayoutParams().width = widthNextButton;
                                    next_state_button.getLayoutParams().width = widthNextButton;

                                    int mapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                                    callImageButton.getLayoutParams().height = mapSize;
                                    callImageButton.getLayoutParams().width = mapSize;
                                    mapImageButton.getLayoutParams().height = mapSize;
                                    mapImageButton.getLayoutParams().width = mapSize;

                                    Resources res = context.getResources();
                                    callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_cust));
                                    mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_rest_map));

                                    next_state_button.getLayoutParams().width = widthNextButton;
                                    prev_state_button.setVisibility(View.VISIBLE);
                                    helpButton.setVisibility(View.INVISIBLE);
                                    callImageButton.setVisibility(View.VISIBLE);
                                    mapImageButton.setVisibility(View.VISIBLE);
                                    specialInstructionsText.setVisibility(View.VISIBLE);
                                    subtotalAndTipText.setVisibility(View.GONE);
                                    atRestRatingBar.setVisibility(View.GONE);
                                    rateRestaurantText.setVisibility(View.GONE);
                                    paymentTypeImage.setVisibility(View.GONE);
                                    addressTypeIcon.setVisibility(View.GONE);
                                    addressTypeLabel.setVisibility(View.GONE);
                                    progressBar.setProgress(100);
                                    completedImage.setAlpha(255);

                                }
                            }else if (isStandbyState) {
                                /* in standby state includes only current order data, not combined */
                                if (lblAddress != null) {
                                    // Standby uses only the current order's company and address,
                                    // and the back button is hidden, so no step can be undone from
                                    // here.
                                    lblAddress.setText(d.CompanyName + "\n" + d.Address);
                                }
                                specialInstructionsText.setVisibility(View.INVISIBLE);
                                orderState.setText("En Route to Standby");
                                subtotalAndTipText.setVisibility(View.INVISIBLE);
                                Resources res = context.getResources();
                                prev_state_button.getLayoutParams().height = nextButtonSize;
                                prev_state_button.getLayoutParams().width = nextButtonSize;
                                next_state_button.getLayoutParams().height = nextButtonSize;
                                next_state_button.getLayoutParams().width = nextButtonSize;

                                int mapSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                                int callSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());

                                callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_rest));
                                mapImageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.to_rest_map));

                                callImageButton.getLayoutParams().height = callSize;
                                callImageButton.getLayoutParams().width = callSize;
                                mapImageButton.getLayoutParams().height = mapSize;
                                mapImageButton.getLayoutParams().width = mapSize;

                                callImageButton.setVisibility(View.INVISIBLE);
                                mapImageButton.setVisibility(View.VISIBLE);
                                paymentTypeImage.setVisibility(View.INVISIBLE);

                                prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                                prev_state_button.setVisibility(View.INVISIBLE);

                                next_state_button.setImageResource(R.drawable.at_standby_next);
                                helpButton.setVisibility(View.GONE);
                                progressBar.setProgress(100);

                                atRestImage.setVisibility(View.GONE);
                                leftWithDeliveryImage.setVisibility(View.GONE);
                                completedImage.setVisibility(View.GONE);
                                doneImage.setVisibility(View.GONE);
                                rateRestaurantText.setVisibility(View.GONE);
                                addressTypeIcon.setVisibility(View.GONE);
                                addressTypeLabel.setVisibility(View.GONE);
                            }
                        }
                        else {
                            // At the customer of the current order: the next button shows the
                            // delivered image, only the call button stays, and payment type and
                            // address type from d are shown.
                            orderState.setText("At Customer");
                            next_state_button.setImageResource(R.drawable.delivered_next);
                            prev_state_button.setImageResource(R.drawable.back_to_picked_up);
                            prev_state_button.setVisibility(View.VISIBLE);
                            prev_state_button.getLayoutParams().width = widthNextButton;
                            next_state_button.getLayoutParams().width = widthNextButton;


                            helpButton.setVisibility(View.VISIBLE);
                            callImageButton.setVisibility(View.VISIBLE);
                            Resources res = context.getResources();
                            callImageButton.setImageDrawable(res.getDrawable(R.drawable.call_cust));
                            int buttonWIdth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                            callImageButton.getLayoutParams().height = buttonWIdth;
                            callImageButton.getLayoutParams().width = buttonWIdth;
                            mapImageButton.setVisibility(View.INVISIBLE);
                            if (d.SpecialInstructions.length() > 0 && !d.SpecialInstructions.equals("N/A")) {
                                specialInstructionsText.setVisibility(View.VISIBLE);
                            }
                            else {
                                specialInstructionsText.setVisibility(View.INVISIBLE);
                            }
                            // A null OrderPaymentType leaves the payment image unchanged from the
                            // previous bind while still making it visible below.
                            if(d.OrderPaymentType != null) {
                                if (d.OrderPaymentType.equals("prepaid")) {
                                    paymentTypeImage.setImageResource(R.drawable.prepaid_icon);
                                }
                                else if(d.OrderPaymentType.equals("credit")) {
                                    paymentTypeImage.setImageResource(R.drawable.credit_card_icon);
                                }
                                else if(d.OrderPaymentType.equals("cash")) {
                                    paymentTypeImage.setImageResource(R.drawable.cash_icon);
                                }
                            }

                            addressTypeIcon.setVisibility(View.GONE);
                            addressTypeLabel.setVisibility(View.GONE);
                            if(d.addressType != null) {
                                addressTypeIcon.setVisibility(View.VISIBLE);
                                addressTypeLabel.setVisibility(View.VISIBLE);
                                if(d.addressType.equals("house"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.house_icon);
                                    addressTypeLabel.setText("House");
                                }
                                if(d.addressType.equals("apartment"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.apt_icon);
                                    addressTypeLabel.setText("Apartment");
                                }
                                if(d.addressType.equals("business"))
                                {
                                    addressTypeIcon.setImageResource(R.drawable.business_icon);
                                    addressTypeLabel.setText("Business");
                                }
                            }

                            paymentTypeImage.getLayoutParams().width = buttonSize;
                            paymentTypeImage.getLayoutParams().height = buttonSize;

                            subtotalAndTipText.setVisibility(View.GONE);

                            atRestRatingBar.setVisibility(View.GONE);
                            rateRestaurantText.setVisibility(View.GONE);

                            paymentTypeImage.setVisibility(View.VISIBLE);



                            // 80 marks arrival at the customer, between left-with-delivery at 60
                            // and delivered at 100.
                            progressBar.setProgress(80);
                        }
                    }
                }
                else {
                    // At the restaurant of the current order: all fields come from d, the back
                    // button returns to en route, and the rating bar rates this order itself.
                    if (lblAddress != null) {
                        lblAddress.setText(d.CompanyName + "\n" + d.Address);
                        lblAddress.setText(d.CompanyName + "\n" + d.Address);
                    }

                    if(d.OrderPaymentType != null) {
                        if (d.OrderPaymentType.equals("prepaid")) {
                            paymentTypeImage.setImageResource(R.drawable.prepaid_icon);
                        }
                        else if(d.OrderPaymentType.equals("credit")) {
                            paymentTypeImage.setImageResource(R.drawable.credit_card_icon);
                        }
                        else if(d.OrderPaymentType.equals("cash")) {
                            paymentTypeImage.setImageResource(R.drawable.cash_icon);
                        }
                    }

                    orderState.setText("At Restaurant");
                    next_state_button.setImageResource(R.drawable.picked_up_next);
                    prev_state_button.setImageResource(R.drawable.back_to_en_route);
                    prev_state_button.getLayoutParams().width = widthNextButton;
                    next_state_button.getLayoutParams().width = widthNextButton;
                    prev_state_button.setVisibility(View.VISIBLE);

                    atRestRatingBar.setVisibility(View.VISIBLE);
                    // Logs the rating and posts it with isNext false, so the task uses this
                    // order's own retailer_id, id and customer_id.
                    atRestRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener () {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating,
                                                    boolean fromUser) {
                            Log.d("Rated as ", " "+String.valueOf(rating));
                            new UpdateOrderRating(getContext(), "Setting Rating..", d, false, rating, false).execute();
                        }
                    });


                    subtotalAndTipText.setVisibility(View.VISIBLE);
                    paymentTypeImage.setVisibility(View.VISIBLE);
                    paymentTypeImage.getLayoutParams().width = buttonSize;
                    paymentTypeImage.getLayoutParams().height = buttonSize;
                    // Unlike the metadata branches, no "$" is added here; Subtotal and Tip are
                    // shown as stored on d.
                    subtotalAndTipText.setText("Subtotal: " + d.Subtotal + " Tip:" + d.Tip);
                    rateRestaurantText.setVisibility(View.VISIBLE);
                    helpButton.setVisibility(View.VISIBLE);

                    int buttonWIdth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                    callImageButton.getLayoutParams().height = buttonWIdth;
                    callImageButton.getLayoutParams().width = buttonWIdth;
                    mapImageButton.getLayoutParams().height = buttonWIdth;
                    mapImageButton.getLayoutParams().width = buttonWIdth;
                    callImageButton.setVisibility(View.INVISIBLE);
                    mapImageButton.setVisibility(View.INVISIBLE);
                    specialInstructionsText.setVisibility(View.INVISIBLE);

                    addressTypeIcon.setVisibility(View.GONE);
                    addressTypeLabel.setVisibility(View.GONE);
                    progressBar.setProgress(40);
                    leftWithDeliveryImage.setAlpha(255);
                    atRestImage.setImageResource(R.drawable.at_restaurant_complete);
                    atRestImage.setAlpha(255);
                }
            }




            // A recycled row keeps the listeners of its previous bind, so these are cleared before
            // the snapshot and the new listeners are built; the state buttons are instead
            // reassigned by the state checks below.
            atRestImage.setOnClickListener(null);
            leftWithDeliveryImage.setOnClickListener(null);
            completedImage.setOnClickListener(null);
            doneImage.setOnClickListener(null);
            mapImageButton.setOnClickListener(null);
            callImageButton.setOnClickListener(null);
            helpButton.setOnClickListener(null);
            ButtonNotes.setOnClickListener(null);

            // Snapshot handed to the status tasks and through them to the camera, history and
            // address-type calls. Listeners capture it now, so it reflects the metadata as of this
            // bind.
            final DataActiveDelivery order = new DataActiveDelivery();

            // Without linked-order display, the snapshot copies d field by field; only these
            // fields are copied, so fields such as Order_State or Phone stay unset on it.
            if(!useNextOrderMetadata) {
                order.id = d.id;
                order.CompanyName = d.CompanyName;
                order.Address = d.Address;
                order.AddressTo = d.Address;
                order.OrderDetails = d.OrderDetails;
                order.AddressTo = d.AddressTo;
                order.AddressToNoApt = d.AddressToNoApt;
                order.AddressFrom = d.AddressFrom;
                order.CompanyNameFrom = d.CompanyNameFrom;
                order.CompanyNameTo = d.CompanyNameTo;
                order.Driver = d.Driver;
                order.OrderSourceName = d.OrderSourceName;
                order.Dispatcher = d.Dispatcher;
                order.DeliveryFee = d.DeliveryFee;
                order.Subtotal = d.Subtotal;
                order.Preptime = d.Preptime;
                order.Tip = d.Tip;
                order.retailer_id = d.retailer_id;
                order.customer_id = d.customer_id;
                order.retailerPhone = d.retailerPhone;
            }
            else {
                // For a linked order, identity and addresses come from the metadata while money,
                // driver, dispatcher and the retailer and customer ids still come from d. The id
                // is next_order_id, so address-type updates go to the next order.
                order.id = d.next_order_id;
                order.CompanyName = next_order_metadata.get("retname");
                order.Address = next_order_metadata.get("retstreetaddress");

                order.OrderDetails = d.OrderDetails;
                order.AddressTo = next_order_metadata.get("custaddress");
                order.AddressToNoApt = next_order_metadata.get("custaddress");
                order.AddressFrom = d.AddressFrom;
                order.CompanyNameFrom = next_order_metadata.get("retname");
                order.CompanyNameTo = next_order_metadata.get("custname");
                order.Driver = d.Driver;
                order.OrderSourceName = d.OrderSourceName;
                order.Dispatcher = d.Dispatcher;
                order.DeliveryFee = d.DeliveryFee;
                order.Subtotal = d.Subtotal;
                order.Preptime = d.Preptime;
                order.Tip = d.Tip;
                order.retailer_id = d.retailer_id;
                order.customer_id = d.customer_id;
                order.retailerPhone = next_order_metadata.get("retphone");
            }

            // The popup opens only when text is truncated. Layout is null before the first layout
            // pass, and then a tap does nothing. Truncation is read from the ellipsis count of the
            // last line of each view.
            lblAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Layout lay = lblAddress.getLayout();
                    Layout lay2 = specialInstructionsText.getLayout();
                    if (lay != null && lay2 != null) {
                        int lines = lay.getLineCount();
                        int linesInstruction = lay2.getLineCount();
                        if(lines > 0) {
                            // Both truncated shows address and instructions; only the address
                            // truncated shows the address with an empty description; only the
                            // instructions truncated shows both.
                            if (lay.getEllipsisCount(lines - 1) > 0 && lay2.getEllipsisCount(linesInstruction - 1) > 0) {


                                showAddressinpopupwindows(lblAddress.getText().toString(), specialInstructionsText.getText().toString());

                            } else if (lay.getEllipsisCount(lines - 1) > 0) {
                                showAddressinpopupwindows(lblAddress.getText().toString(), "");
                            } else if (lay2.getEllipsisCount(linesInstruction - 1) > 0) {
                                showAddressinpopupwindows(lblAddress.getText().toString(), specialInstructionsText.getText().toString());
                            }
                        }
                    }


                }
            });


            // Tapping the instructions opens the popup only when the instructions are truncated; a
            // truncated address alone does nothing from this view.
            specialInstructionsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Layout lay = lblAddress.getLayout();
                    Layout lay2 = specialInstructionsText.getLayout();
                    if (lay != null && lay2 != null) {
                        int lines = lay.getLineCount();
                        int linesInstruction = lay2.getLineCount();

                        if (lines > 0) {
                            if (lay.getEllipsisCount(lines - 1) > 0 && lay2.getEllipsisCount(linesInstruction - 1) > 0) {

                                showAddressinpopupwindows(lblAddress.getText().toString(), specialInstructionsText.getText().toString());
                            } else if (lay2.getEllipsisCount(linesInstruction - 1) > 0) {
                                showAddressinpopupwindows(lblAddress.getText().toString(), specialInstructionsText.getText().toString());
                            }
                        }



                    }
                }


            });


            // When isEnRoute holds the other flags are false, so the bracketed test is true and
            // every en route order gets a next button that posts At_Restaurant for d.id.
            if (isEnRoute && (!isAtRestaurant || !isPickedUp || !isDelivered)) {
                next_state_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ChangePhase(d.id, d.Order_State, Call.At_Restaurant, position, isAtRestaurantOrLaterState, order);
                    }
                });
            }

            // At the restaurant, back rolls the current order back from its state and next posts
            // Picked_Up for d.id.
            if(isAtRestaurant) {
                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RollBackPhase(d.id, d.Order_State, position, order);
                    }
                });

                next_state_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ChangePhase(d.id, d.Order_State, Call.Picked_Up, position, isPickedUpOrLater, order);
                    }
                });
            }


            // For a picked-up order, back always rolls back the current order, while next follows
            // the same next_order_state cases as the layout, posting for next_order_id when a
            // different order is linked.
            if ((isPickedUp)) {
                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RollBackPhase(d.id, d.Order_State, position, order);
                    }
                });
                // For example, Order_State "Picked Up" with next_order_state "Picked Up" shows the
                // next order at its restaurant, and a tap posts Picked_Up with next_order_id and
                // that state.
                if(d.next_order_state.equals("Picked Up")) {

                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.next_order_id, d.next_order_state, Call.Picked_Up, position, false, order);
                        }
                    });

                }
                else if(d.next_order_state.equals("At Restaurant") && d.id != d.next_order_id ) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.next_order_id, d.next_order_state, Call.At_Restaurant, position, isAtCustomerOrDelivered, order);
                        }
                    });

                }
                else if(d.next_order_state.equals("At Customer")  && d.id != d.next_order_id ) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.next_order_id, d.next_order_state, Call.At_Customer, position, isAtCustomerOrDelivered, order);
                        }
                    });
                }
                else {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.id, d.Order_State, Call.At_Customer, position, isAtCustomerOrDelivered, order);
                        }
                    });
                }
            }

            // At the customer, a receipt-needed order asks about the receipt first; any other
            // order shows the address-type prompt, whose submit button posts Delivered.
            if (isAtCustomer && !isDelivered) {
                if(isReceiptNeeded) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AskAboutReceipt(d.id, d.Order_State, isDelivered, order);
                        }
                    });
                }
                else {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Built fresh on every tap, so each tap shows a new dialog holding the
                            // row's d and order as captured at bind time.
                            final Dialog alertDialog = new Dialog(getContext());

                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            alertDialog.setContentView(R.layout.addresstypeprompt);
                            Button cancelBtn =(Button) alertDialog.findViewById(R.id.closeaddressTypeWindow);
                            Button submitBtn =(Button) alertDialog.findViewById(R.id.submitOrderButton);
                            final ImageView receiptHouseIcon = (ImageView) alertDialog.findViewById(R.id.addressHouseIcon);
                            final ImageView receiptAptIcon = (ImageView) alertDialog.findViewById(R.id.receiptAptIcon);
                            final ImageView receiptBusinessIcon = (ImageView) alertDialog.findViewById(R.id.receiptBusinessIcon);

                            // Preselects the icon matching the stored address type; any other
                            // value leaves all three icons in their default images.
                            if(d.addressType != null) {
                                    if(d.addressType.equals("house"))
                                    {
                                        receiptHouseIcon.setImageResource(R.drawable.home_select);
                                    }
                                    if(d.addressType.equals("apartment"))
                                    {
                                        receiptAptIcon.setImageResource(R.drawable.apartment_select);
                                    }
                                    if(d.addressType.equals("business"))
                                    {
                                        receiptBusinessIcon.setImageResource(R.drawable.business_select);
                                    }
                                }

                            int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, context.getResources().getDisplayMetrics());


                            // Each icon highlights itself, resets the other two and posts its type
                            // for order.id at once, before submit; tapping several icons posts
                            // several updates, each showing its own progress dialog.
                            receiptHouseIcon.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                receiptHouseIcon.setImageResource(R.drawable.home_select);
                                                AddCustomerAddressType updateData = new AddCustomerAddressType(getContext(), order.id, "house", "Updating Address Type...");
                                                updateData.execute();
                                                    receiptAptIcon.setImageResource(R.drawable.apartment);
                                                    receiptBusinessIcon.setImageResource(R.drawable.business);
                                                }

                                            });
                                        receiptAptIcon.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                receiptAptIcon.setImageResource(R.drawable.apartment_select);
                                                AddCustomerAddressType updateData = new AddCustomerAddressType(getContext(), order.id, "apartment", "Updating Address Type...");
                                                updateData.execute();
                                        receiptHouseIcon.setImageResource(R.drawable.home);
                                        receiptBusinessIcon.setImageResource(R.drawable.business);
                                                }

                                            });
                                        receiptBusinessIcon.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {


                                            receiptBusinessIcon.setImageResource(R.drawable.business_select);
                                        AddCustomerAddressType updateData = new AddCustomerAddressType(getContext(), order.id, "business", "Updating Address Type...");
                                        updateData.execute();
                                    receiptAptIcon.setImageResource(R.drawable.apartment);
                                    receiptHouseIcon.setImageResource(R.drawable.home);
                                        }
                                            });

                                        // Returns true for every key, so the dialog consumes all
                                        // key events; only the back key closes it.
                                        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                    @Override
                                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                                        switch (keyCode) {
                                                            case KeyEvent.KEYCODE_BACK:
                                                                alertDialog.dismiss();
                                                                break;
                                                        }
                                                        return true;
                                                    }
                                                }
                                        );

                                        cancelBtn.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                            }

                                        });
                                // Submit posts Delivered for the current order, then closes the
                                // prompt; the address type is not sent here, only by the icon
                                // taps.
                                submitBtn.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                ChangePhase(d.id, d.Order_State, Call.Delivered, position, isDelivered, order);
                                                alertDialog.cancel();
                                            }

                                        });

                                alertDialog.show();
                        }
                        });
                }

                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RollBackPhase(d.id, d.Order_State, position, order);
                    }
                });
            }

            // For a delivered order, the next button starts the next linked order at its step when
            // its id differs; otherwise it finishes the current order, through the receipt
            // question if a receipt is needed.
            if(isDelivered) {

                if("At Restaurant".equals(d.next_order_state) && d.id != d.next_order_id) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.next_order_id, d.next_order_state, Call.At_Restaurant, position, isAtCustomerOrDelivered, order);
                        }
                    });

                }
                else if("At Customer".equals(d.next_order_state)  && d.id != d.next_order_id) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.next_order_id, d.next_order_state, Call.At_Customer, position, isAtCustomerOrDelivered, order);
                        }
                    });
                }
                else if("Picked Up".equals(d.next_order_state) && d.id != d.next_order_id) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.next_order_id, d.next_order_state, Call.Picked_Up, position, isAtCustomerOrDelivered, order);
                        }
                    });
                }
                else if("At Standby".equals(d.next_order_state) && d.id != d.next_order_id ) {
                    next_state_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChangePhase(d.next_order_id, d.next_order_state, Call.At_Standby, position, isAtCustomerOrDelivered, order);
                        }
                    });
                }
                else {
                    // A receipt-needed order goes through AskAboutReceipt, which asks about the
                    // receipt before anything is posted.
                    if(isReceiptNeeded) {
                        next_state_button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AskAboutReceipt(d.id, d.Order_State, isDelivered, order);
                            }
                        });
                    }
                    else {
                        next_state_button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ChangePhase(d.id, d.Order_State, Call.Delivered, position, isDelivered, order);
                            }
                        });
                    }
                }

                // Logs the state and rolls the current delivered order back.
                prev_state_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {Log.d("Prev State", "Assigned " + d.Order_State);
                        RollBackPhase(d.id, d.Order_State, position, order);
                    }
                });
            }

            // Standby posts At_Standby using next_order_id and next_order_state, even though the
            // row shows the current order's own address.
            if(isStandbyState) {
                next_state_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ChangePhase(d.next_order_id, d.next_order_state, Call.At_Standby, position, isAtCustomerOrDelivered, order);
                    }
                });
            }

            // The done image, hidden by the layouts above, opens the camera for the snapshot
            // through the Done call, which sends no request.
            if(isDelivered) {
                doneImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // PROMPT USER TO TAKE PHOTO OF ORDER IN AUTOMATICAL PROMPT
                        UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Receipt...", d.id, Call.Done, d.Order_State, position, true, order, true);
                        updateData.execute();
                    }
                });
            }

            // isEnRoute is passed so the dialog can send en route orders to the retailer's full
            // address.
            mapImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showChooseMapDialog(d, isEnRoute);
                }
            });

            // ACTION_CALL dials at once rather than opening the dialer. The default number is
            // d.Phone, replaced by a metadata number when another order is linked.
            callImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String toCall = "tel:" + d.Phone;
                    Intent intent = new Intent(android.content.Intent.ACTION_CALL);
                    intent.setData(Uri.parse(toCall));

                    // When a different order is linked: en route and standby call the next order's
                    // restaurant, any other state its customer. The metadata is read at tap time,
                    // and a null next_order_state throws in the non-en route case.
                    if(d.id != d.next_order_id) {
                        if(isEnRoute) { // means going to retailer
                            intent.setData(Uri.parse("tel:" + PhoneNumberUtils.formatNumber(next_order_metadata.get("retphone"))));
                        }
                        else {
                            if(d.next_order_state.equals("At Standby")) {
                                intent.setData(Uri.parse("tel:" + PhoneNumberUtils.formatNumber(next_order_metadata.get("retphone"))));
                            }
                            else {
                                 // means going to customer
                                intent.setData(Uri.parse("tel:"+PhoneNumberUtils.formatNumber(next_order_metadata.get("custphone"))));
                            }
                        }

                    }

                    context.startActivity(intent);

                }
            });

            // For a linked order the help screen needs the full next order, so it is fetched
            // first; for the current order d is enough.
            helpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(d.next_order_id != d.id) {
                        // Dates are parsed in the form 2020-01-31T12:00:00.000Z, with T and Z as
                        // literal characters.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
                        RestAdapter restAdapterActive = new RestAdapter.Builder()
                                .setEndpoint(Constants.URL)//Server Name
                                .setConverter(new GsonConverter(gson))
                                .build();
                        WebAPI apiActive = restAdapterActive.create(WebAPI.class);

                        // Retrofit runs this asynchronously; a failure leaves the screen as it is
                        // and shows nothing.
                        apiActive.get_next_order(d.next_order_id, new Callback<ActiveOrders>() {

                            @Override
                            public void success(ActiveOrders activeOrders, Response response) {

                                Datum data = activeOrders.getData();

                                DataActiveDelivery order = new DataActiveDelivery();
                                order.OrderPaymentType = data.getOrderPaymentType();
                                order.addressType = data.getCustomerAddress().getAddressType();
                                order.id = data.getId();
                                order.Order_State = data.getOrder_State();
                                order.PromptText = data.getRetailer().getName() + " to " + data.getCustomerAddress().getName();
                                order.StoreInstructions = data.getRetailer().getStoreInstructions();
                                order.SpecialInstructions = data.getDeliverStatusNote();
                                order.isReceiptNeeded = data.getReceiptneeded();
                                // Money fields are formatted to "$" plus two decimals where
                                // numeric, for example "7.5" becomes "$7.50".
                                order.DeliveryFee = FormatToCurrency(data.getDeliveryFee());
                                order.Subtotal = FormatToCurrency(data.getSubtotal());
                                order.Dispatcher = data.getDispatcher().getName();
                                order.Tip = FormatToCurrency(data.getGratuity());
                                order.Driver = data.getDriver().getName();
                                order.Preptime = data.getPreparationTime();
                                order.OrderSourceName = data.getOrderSource().getName();
                                order.OrderDetails = data.getOrderState();
                                order.CompanyNameFrom = data.getRetailer().getName().toString();
                                order.CompanyNameTo = data.getCustomerAddress().getName().toString();
                                order.AddressFrom = data.getRetailer().getAddress1();
                                // The full address joins street and apartment with a space, for
                                // example "12 Main St" and "4B" give "12 Main St 4B"; a null
                                // apartment appends "null".
                                order.AddressTo = data.getCustomerAddress().getAddress() + " " + data.getCustomerAddress().getAptNum();
                                order.AddressToNoApt = data.getCustomerAddress().getAddress();
                                order.OrderDetails = data.getOrderState();
                                order.retailer_id = data.getRetailerId();
                                order.customer_id = data.getCustomerId();


                                // Only two next states open a help screen: awaiting pickup opens
                                // the at-restaurant help, heading to the customer opens the
                                // picked-up help; any other state does nothing after the fetch.
                                if(d.next_order_state.equals("Picked Up")) {
                                    segueToAtRestaurant(order);
                                }
                                else if(d.next_order_state.equals("At Customer")) {
                                    segueToPickedUp(order);
                                }

                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }

                        });

                    }
                    else {
                        // For the current order the help screen follows its own state; en route,
                        // delivered and standby open nothing.
                        if (isAtRestaurant) {
                            segueToAtRestaurant(d);
                        } else if (isPickedUp) {
                            segueToPickedUp(d);
                        } else if (isAtCustomer) {
                            segueToAtCustomerHelp(d);
                        }
                    }
                }
            });

            // The dialog title is the button's current text, so en route shows "Store
            // Instructions" with StoreInstructions and every other state "Special Instructions"
            // with SpecialInstructions.
            ButtonNotes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isEnRoute) {
                        ShowNotes(ButtonNotes.getText().toString(), d.StoreInstructions);
                    } else {
                        ShowNotes(ButtonNotes.getText().toString(), d.SpecialInstructions);
                    }
                }
            });
        }

        return view;
    }

    /**
     * null or "" gives "$0.00"; numeric text is rounded to two decimals in US format, so "12.345"
     * gives "$12.35" under half-up rounding of the double; other text gets a "$" prefix, so "n/a"
     * gives "$n/a".
     */
    private String FormatToCurrency(String theAmount) {
        String amountToReturn = "$0.00";
        if(theAmount != null) {
            if(DriverUtil.isNumeric(theAmount)) {
                return "$" + String.format(Locale.US, "%.2f", Double.parseDouble(theAmount));
            }
            else {
                amountToReturn = theAmount.equals("") ? amountToReturn : "$" + theAmount;
            }
        }
        return amountToReturn;
    }

    private enum ButtonState {Checked, UnChecked}

    /**
     * Selects both the progress message and which server request UpdateOrderStatus makes, or which
     * screen it opens instead.
     */
    private enum Call {
        Roll_Back, At_Restaurant, Picked_Up, At_Customer, Delivered, Completed, NoReceipt, Reset, Done, ReceiptDialog, At_Standby, OrderHistory
    }

    /**
     * Maps each supported call to its progress text and starts an UpdateOrderStatus that shows a
     * toast rather than a dialog. Calls not listed here, such as Roll_Back or NoReceipt, start
     * nothing.
     */
    public void ChangePhase(int OrderID, String Order_State, Call call, int position,boolean isSet, DataActiveDelivery order) {
        if(call ==  Call.At_Restaurant) {
            UpdateOrderStatus updateData = new UpdateOrderStatus(context, "At Restaurant..", OrderID, Call.At_Restaurant, Order_State, position, isSet, order, true);
            updateData.execute();
        }
        else if(call ==  Call.Picked_Up) {
            UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Left with delivery..", OrderID, Call.Picked_Up, Order_State, position, isSet, order, true);
            updateData.execute();
        }
        else if(call ==  Call.At_Customer) {
            UpdateOrderStatus updateData = new UpdateOrderStatus(context, "At Customer..", OrderID, Call.At_Customer, Order_State, position, isSet, order, true);
            updateData.execute();
        }
        else if(call ==  Call.Delivered) {
            UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Delivered..", OrderID, Call.Delivered, Order_State, position, isSet, order, true);
            updateData.execute();
        }
        else if(call ==  Call.At_Standby) {
            UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Completing..", OrderID, Call.At_Standby, Order_State, position, isSet, order, true);
            updateData.execute();
        }
        else if(call ==  Call.Done) {
            UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Completing..", OrderID, Call.Done, Order_State, position, isSet, order, true);
            updateData.execute();
        }
    }

    /**
     * Rollback always shows a toast and passes isSet false; the server decides the earlier state
     * from the order's current Order_State.
     */
    public void RollBackPhase(int OrderID, String Order_State, int position, DataActiveDelivery order) {

        UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Rolling back..", OrderID, Call.Roll_Back,Order_State, position, false, order, true);
        updateData.execute();

    }

    /**
     * Runs one status change off the UI thread: onPreExecute shows feedback, doInBackground queues
     * the Retrofit request or opens a screen, and the Retrofit callbacks refresh the list or show
     * an error.
     */
    public class UpdateOrderStatus extends AsyncTask<String, String, String>
    {
        private ProgressDialog progressDialog;
        private String DialogText;
        private Context context;
        private int OrderID;
        private Call call;
        private String Order_State;
        private int position;
        private boolean isSet;
        private DataActiveDelivery order;
        private boolean ShowToastInsteadOfDialog;


        /**
         * The position is not used to find an item here; it is only handed back to the callback
         * after a successful request.
         */
        public UpdateOrderStatus(Context con, String txt, int orderID, Call theCall, String order_State, int thePosition, boolean isRatingSet, DataActiveDelivery theOrder, boolean showToast) {
            context = con;
            DialogText = txt;
            call = theCall;
            OrderID = orderID;
            Order_State = order_State;
            position = thePosition;
            isSet = isRatingSet;
            order = theOrder;
            ShowToastInsteadOfDialog = showToast;

        }

        @Override
        protected void onPreExecute()
        {
            // A toast for most calls; only the receipt path passes false and gets a
            // ProgressDialog, which onPostExecute dismisses.
            if(ShowToastInsteadOfDialog) {
                driver.ToastShowMessage(DialogText, true);
            }
            else {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(DialogText);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HeavyProcess();
            return "finish";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Retrofit's callback form returns at once, so this dismissal runs as soon as the
            // request is queued, before any reply. The zero-delay post still defers it to the next
            // turn of the main looper.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(!ShowToastInsteadOfDialog) {
                        progressDialog.dismiss();
                    }
                }
            }, 0);
        }

        private void HeavyProcess() {

            // Each task builds its own Gson and RestAdapter against Constants.URL, so nothing is
            // shared between requests.
            Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)//Server Name
                    .setConverter(new GsonConverter(gson))
                    .build();

            // The history and Done calls only open a screen with the order snapshot and send
            // nothing.
            if(call == Call.OrderHistory) {
                Intent orderPage = new Intent(getContext(), OrderHistoryActivity.class);
                orderPage.putExtra("order", order);
                context.startActivity(orderPage);
                return;
            }

            // Defaults, replaced per call: each forward step sends its own state name with Rating
            // "YES"; ReceiptDialog sends "Delivered", "YES". For example, Call.Picked_Up sends
            // DriverState "Picked Up" and Rating "YES".
            String Rating = "NO";
            String DriverState = "Delivered";
            if(call ==  Call.At_Restaurant) {
                DriverState = "At Restaurant";
                Rating = "YES";
            } else if(call ==  Call.Picked_Up) {
                DriverState = "Picked Up";
                Rating = "YES";
            } else if(call ==  Call.At_Customer) {
                DriverState = "At Customer";
                Rating = "YES";
            } else if(call ==  Call.Delivered) {
                DriverState = "Delivered";
                Rating = "YES";
            } else if(call == Call.At_Standby) {
                DriverState = "At Standby";
                Rating = "YES";
            }
            else if (call == Call.ReceiptDialog) {
                DriverState = "Delivered";
                Rating = "YES";
            }
            else if(call == Call.Completed) {
                // Completed sends "Delivered" and sends Rating "YES" only when isSet is false;
                // otherwise it stays "NO".
                DriverState = "Delivered";
                if(!isSet)
                {
                    Rating = "YES";
                }
            }
            else if(call == Call.Done) {
                Intent cameraPage = new Intent(getContext(), CameraActivity.class);
                cameraPage.putExtra("order", order);
                context.startActivity(cameraPage);
                return;
            }
            else {
                // Roll_Back, NoReceipt and Reset land here, but Roll_Back and NoReceipt use their
                // own requests below, which send neither DriverState nor Rating.
                DriverState = "En Route";
                if(isSet)
                {
                    Rating = "YES";
                }
            }

            WebAPI Api = restAdapter.create(WebAPI.class);

            // Marks the order as having no receipt, then refreshes the list with the order's
            // previous state.
            if(call == Call.NoReceipt) {
                Api.mark_no_receipt_for_order(OrderID, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson responce, Response response) {
                        callback.refreshListAdapter(Order_State, position, "", "");

                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title),
                                context.getResources().getString(R.string.Message_Error_Server_Title) +
                                        " " + error.getMessage(), true);
                    }
                });
            }
            else if(call == Call.Roll_Back) {
                // Sends the current state, so the server rolls back from that state; success
                // refreshes the list.
                Api.roll_back_route_by_state_mobile(OrderID, Order_State, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson responce, Response response) {
                        callback.refreshListAdapter(Order_State, position, "", "");

                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title),
                                context.getResources().getString(R.string.Message_Error_Server_Title) +
                                        " " + error.getMessage(), true);
                    }
                });
            } else {
                // Every forward step uses this request with the order id, the driver id, the
                // target state and the rating flag.
                Api.update_state_mobile(OrderID, driver.getDriverId(), DriverState, Rating,  new Callback<TheJson>() {
                    @Override
                    public void success(TheJson responce, Response response) {
                        // The receipt path refreshes the list and then opens the camera with the
                        // snapshot, only after the server accepts Delivered.
                        if(call == Call.ReceiptDialog) {
                            callback.refreshListAdapter(Order_State, position, "", "");
                            notifyDataSetChanged();
                            Intent cameraPage = new Intent(getContext(), CameraActivity.class);
                            cameraPage.putExtra("order", order);
                            context.startActivity(cameraPage);
                        }

                        if (call == Call.Delivered) {

                            callback.refreshListAdapter(Order_State, position, "", "");
                            notifyDataSetChanged();

                            // For Delivered through a progress dialog this dismisses it again;
                            // every Delivered path shown here passes true, so none reaches it.
                            if(!ShowToastInsteadOfDialog) {
                                progressDialog.dismiss();
                            }

                        } else if (call == Call.At_Standby) {
                            // Standby clears the global ActiveOrders before the refresh, so the
                            // owner reloads from nothing.
                            Global.ActiveOrders = null;
                            callback.refreshListAdapter(Order_State, position, "", "");
                            notifyDataSetChanged();
                        } else {
                            callback.refreshListAdapter(Order_State, position, "", "");
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // The server-error title string is used as both the title and the start of
                        // the message, followed by the Retrofit error text.
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title),
                                context.getResources().getString(R.string.Message_Error_Server_Title) +
                                        " " + error.getMessage(), true);


                    }

                });
            }

        }
    }


    /**
     * Posts a restaurant rating off the UI thread; it has no onPreExecute or onPostExecute, so no
     * toast or dialog is shown, and the result of the request is not used.
     */
    public class UpdateOrderRating extends AsyncTask<String, String, String>
    {
        private ProgressDialog progressDialog;
        private String DialogText;
        private Context context;
        private DataActiveDelivery order;
        private boolean ShowToastInsteadOfDialog;
        private float rating;
        private boolean isNext;

        public UpdateOrderRating(Context con, String txt, DataActiveDelivery theOrder, boolean showToast, float trating, boolean tisNext) {
            context = con;
            DialogText = txt;
            order = theOrder;
            ShowToastInsteadOfDialog = showToast;
            rating = trating;
            isNext = tisNext;

        }
        @Override
        protected String doInBackground(String... params)
        {
            HeavyProcess();
            return "finish";
        }

        private void HeavyProcess() {

            Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)//Server Name
                    .setConverter(new GsonConverter(gson))
                    .build();


            WebAPI Api = restAdapter.create(WebAPI.class);

            // By default the rating targets the given order's own retailer, id and customer.
            int retailerID = order.retailer_id;
            int orderID = order.id;
            int customerID = order.customer_id;

            // For the next order, the ids come from next_order_id and the metadata at task time. A
            // missing retid or custid gives null, which Integer.parseInt rejects with
            // NumberFormatException.
            if(isNext) {
                orderID = order.next_order_id;
                retailerID = Integer.parseInt(next_order_metadata.get("retid"));
                customerID = Integer.parseInt(next_order_metadata.get("custid"));
            }

            // The last two arguments are sent as fixed role strings, "driver" and "retailer".
            Api.set_retailer_rating_for_order(driver.getDriverId(), retailerID, orderID, customerID, rating, "driver", "retailer", new Callback<TheJson>() {
                @Override
                public void success(TheJson responce, Response response) {

                }
                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }


    /**
     * Sends one address type for one order, showing a ProgressDialog while the request is queued
     * and a toast when the server accepts it.
     */
    public class AddCustomerAddressType extends AsyncTask<String, String, String>
    {
        private ProgressDialog progressDialog;
        private String DialogText;
        private Context context;
        private int OrderID;
        private String addressType;


        public AddCustomerAddressType(Context con, int orderID, String type,
                                      String txt)
        {


            context = con;
            OrderID = orderID;

            DialogText = txt;
            addressType = type;

        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage(DialogText);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params)
        {
            HeavyProcessAddressType();

            return "finish";
        }

        @Override
        protected void onPostExecute(String result)
        {

            // Like the status task, this dismisses once the asynchronous request is queued, not
            // when it completes.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            }, 0);
        }

        private void HeavyProcessAddressType() {
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create(); //Adding Gson

                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(Constants.URL)//Server Name
                        .setConverter(new GsonConverter(gson))
                        .build();


                WebAPI Api = restAdapter.create(WebAPI.class);

                // Success is moved to the UI thread through the Activity context before the toast;
                // failure shows the server-error message.
                Api.set_address_type(OrderID, addressType, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson responce, Response response) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                driver.ToastShowMessage("Address Type Updated!");
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        driver.ShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title),
                                context.getResources().getString(R.string.Message_Error_Server_Title) +
                                        " " + error.getMessage(), true);
                    }
                });
            } catch (Exception e) {
                // An exception while building or queueing the request is reported by posting
                // toasts on the main looper, since this runs on a background thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post( new Runnable() {
                    public void run() {
                        for(int i=0;i<2;i++) {
                            driver.ToastShowMessage(e.getMessage());
                        }
                    }
                });
            }

        }
    }

    /**
     * The dialog keeps its title bar here, unlike the other dialogs, because the title carries the
     * button's text.
     */
    public void ShowNotes(String Title, String Text) {
        final Dialog alertDialog = new Dialog(context);

        alertDialog.setContentView(R.layout.notes);

        Button stayButton = (Button) alertDialog.findViewById(R.id.OKButton);
        TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);

        alertDialog.setTitle(Title);
        txtMessage.setText(Text);


        stayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }

        });

        alertDialog.show();
    }

    /**
     * Offers finishing with or without a receipt. The receipt button posts Delivered and opens the
     * camera; the all-done button marks no receipt; the third closes the dialog.
     */
    public void AskAboutReceipt(final int OrderID, final String Order_State, final boolean isSet, final DataActiveDelivery d) {
        final Dialog alertDialog = new Dialog(context);

        alertDialog.setContentView(R.layout.active_deliveries_completed_final_question);

        TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);
        Button okButton = (Button) alertDialog.findViewById(R.id.AllDone);
        Button stayButton = (Button) alertDialog.findViewById(R.id.HaveReceipt);
        Button cancelButton = (Button) alertDialog.findViewById(R.id.NoCancel);

        // The title ends with the order id, for example "Almost done... (#123)".
        String s = "Almost done...";
        String orderIdSuffix = " (#" + String.valueOf(OrderID) + ")";
        s = s + orderIdSuffix;
        alertDialog.setTitle(s);

        // Consumes every key; only back closes the dialog.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                         @Override
                                         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                             switch (keyCode) {
                                                 case KeyEvent.KEYCODE_BACK:
                                                     alertDialog.dismiss();
                                                     break;
                                             }
                                             return true;
                                         }
                                     }
        );



        // Sources whose lower-cased name contains "credit" hide the no-receipt button, leaving the
        // receipt and cancel choices. A null OrderSourceName throws here.
        if (d.OrderSourceName.toLowerCase().contains("credit")) {
            okButton.setVisibility(View.GONE);
            txtMessage.setText("This delivery requires a receipt.");
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // This button closes the dialog and posts a Delivered update only for an order
                // already delivered, not while it is "Picked Up" or "At Customer". It passes a
                // null order and position 0; the Delivered branch of UpdateOrderStatus never
                // reads the order.
                if(!Order_State.equals("Picked Up") && !Order_State.equals("At Customer")) {
                    UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Not delivered..", OrderID, Call.Delivered, Order_State, 0, isSet, null, true);
                    updateData.execute();
                }
            }

        });

        // Uses the progress dialog path and the snapshot d, which the task later hands to the
        // camera.
        stayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
                UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Receipt..", OrderID, Call.ReceiptDialog, Order_State, 0, isSet, d, false);
                updateData.execute();
            }

        });

        // Shows a toast while the no-receipt request runs; position 0 is sent back to the callback
        // on success.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
                UpdateOrderStatus updateData = new UpdateOrderStatus(context, "Completing..", OrderID, Call.NoReceipt, Order_State, 0, isSet, d, true);
                updateData.execute();
            }

        });

        alertDialog.show();
    }

    /**
     * Each segue puts the order under the "order" extra; this compiles only because
     * DataActiveDelivery is Serializable or Parcelable.
     */
    public void segueToAtRestaurant(DataActiveDelivery order) {
        Intent atRestPage = new Intent(getContext(), AtRestHelpActivity.class);
        atRestPage.putExtra("order", order);
        context.startActivity(atRestPage);
    }

    /**
     * Opens the picked-up help screen with the given order under the "order" extra.
     */
    public void segueToPickedUp(DataActiveDelivery order) {
        Intent pickedupPage = new Intent(getContext(), PickedUpHelpActivity.class);
        pickedupPage.putExtra("order", order);
        context.startActivity(pickedupPage);
    }

    /**
     * Opens the at-customer help screen with the given order under the "order" extra.
     */
    public void segueToAtCustomerHelp(DataActiveDelivery order) {
        Intent customerPage = new Intent(getContext(), AtCustomerHelpActivity.class);
        customerPage.putExtra("order", order);
        context.startActivity(customerPage);
    }


    /**
     * The popup can only be closed with its cross icon: it is not cancelable, so neither back nor
     * an outside touch dismisses it.
     */
    private void showAddressinpopupwindows(String Address, String AddressDesc) {
        final Dialog AddressDetails = new Dialog(context);
        AddressDetails.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AddressDetails.setContentView(R.layout.pop_up_addressinfo);
        AddressDetails.setCancelable(false);
        AddressDetails.setCanceledOnTouchOutside(false);

        TextView ShowAddress = (TextView) AddressDetails.findViewById(R.id.txt_textaddress_popup);
        TextView ShowAddressDesc = (TextView) AddressDetails.findViewById(R.id.txt_textdesc_popup);
        ImageView Cancel = (ImageView) AddressDetails.findViewById(R.id.icon_cross);

        ShowAddress.setText(Address);
        ShowAddressDesc.setText(AddressDesc);

        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressDetails.dismiss();
            }
        });


        AddressDetails.show();

    }

    /**
     * Lets the driver pick a map app; both buttons build the same destination from the same rules,
     * one as a Google Maps link and one as a Waze link.
     */
    private void showChooseMapDialog(final DataActiveDelivery data, final boolean isEnRoute) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        int width = metrics.widthPixels;
        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.choose_map_dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // The dialog takes five sixths of the screen width, for example 900 px on a 1080 px
            // wide screen.
            int x = (int) (width / 1.2);
            window.setLayout(x, ViewGroup.LayoutParams.WRAP_CONTENT);

        }


        Button google_map_btn = (Button) (dialog.findViewById(R.id.google_map_btn));
        Button waze_map_btn = (Button) (dialog.findViewById(R.id.waze_map_btn));
        Button cancel_btn = (Button) (dialog.findViewById(R.id.cancel_btn));


        google_map_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default query from the row address with newlines and spaces turned into "+"; it
                // is kept only when none of the cases below applies.
                String query = "http://maps.google.com?q=" + data.Address.replace("\n", " ");
                query = query.replace(" ", "+");

                // En route goes to the current order's retailer using street, city, state code and
                // zip; the spaces are left in the query.
                if (isEnRoute) {
                    query = "http://maps.google.com?q=" + data.Retailer.getAddress1() + " " + data.Retailer.getCity() + " " + data.Retailer.getStateCode() + " " + data.Retailer.getZipCode();
                    query = query.replace("\n", " ");


                } else

                if(data.id == data.next_order_id) {
                    // For the order itself, the destination is its customer's full address.
                    query = "http://maps.google.com?q=" + data.CustomerAddress.getAddress() + " " + data.CustomerAddress.getCity() + " " + data.CustomerAddress.getStateCode() + " " + data.CustomerAddress.getZipCode();
                    query = query.replace("\n", " ");
                }
                else {
                    // For a different linked order: heading to the customer uses the metadata
                    // customer street and city; at restaurant or standby uses the metadata
                    // restaurant street and city. A null next_order_state throws.
                    if (data.next_order_state.equalsIgnoreCase("At Customer")) {
                        query = "http://maps.google.com?q=" + next_order_metadata.get("custaddress") + " " + next_order_metadata.get("custcity");
                        query = query.replace("\n", " ");
                    } else if (data.next_order_state.equalsIgnoreCase("At Restaurant") || data.next_order_state.equalsIgnoreCase("At Standby")) {
                        query = "http://maps.google.com?q=" + next_order_metadata.get("retstreetaddress") + " " + next_order_metadata.get("retcity");
                        query = query.replace("\n", " ");
                    }
                }

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(query));
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        waze_map_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Same destination rules as the map button above, built on the Waze link.
                    String query = "https://waze.com/ul?q=" + data.Address.replace("\n", " ");
                    query = query.replace(" ", "+");

                    if (isEnRoute) {
                        query = "https://waze.com/ul?q=" + data.Retailer.getAddress1() + " " + data.Retailer.getCity() + " " + data.Retailer.getStateCode() + " " + data.Retailer.getZipCode();
                        query = query.replace("\n", " ");

                    } else {
                        if(data.id == data.next_order_id) {
                            query = "https://waze.com/ul?q=" + data.CustomerAddress.getAddress() + " " + data.CustomerAddress.getCity() + " " + data.CustomerAddress.getStateCode() + " " + data.CustomerAddress.getZipCode();
                            query = query.replace("\n", " ");
                        }
                        else {
                            if (data.next_order_state.equalsIgnoreCase("At Customer")) {
                                query = "https://waze.com/ul?q=" + next_order_metadata.get("custaddress") + " " + next_order_metadata.get("custcity");
                                query = query.replace("\n", " ");
                            } else if (data.next_order_state.equalsIgnoreCase("At Restaurant") || data.next_order_state.equalsIgnoreCase("At Standby")) {
                                query = "https://waze.com/ul?q=" + next_order_metadata.get("retstreetaddress") + " " + next_order_metadata.get("retcity");
                                query = query.replace("\n", " ");
                            }
                        }
                    }


                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(query));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // If no app can open the Waze link, the store page for the Waze app is opened
                    // instead; the dialog closes either way.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    context.startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        // Closes the map dialog without opening anything.
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

}
