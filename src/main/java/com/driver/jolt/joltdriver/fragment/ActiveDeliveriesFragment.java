/*
 * Builds one display row from the order in Global.ActiveOrders and shows it through
 * ListAdapter_ActiveTwo, which gets this fragment as its callback. When the adapter calls
 * refreshListAdapter, the fragment saves the scroll position, asks the host activity to refresh
 * through the HollaBack it caught in onAttach, then rebuilds the list. Each rebuild ends in
 * RefreshUI, which either swaps in the pending screen or switches between the list and the empty
 * view. The bottom-bar icons and labels come from the host activity's layout, so that layout must
 * contain them.
 */
package com.driver.jolt.joltdriver.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.activity.AtRestHelpActivity;
import com.driver.jolt.joltdriver.activity.RouteOverviewActivity;
import com.driver.jolt.joltdriver.adapter.ListAdapter_ActiveTwo;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.enums.Load;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.Datum;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the single current order from Global.ActiveOrders as a one-row list. It hands over to
 * PendingDeliveriesFragment when a pending order is in a state other than "Future" or "Future
 * Accepted", once per instance, so Back from the pending screen returns to this list.
 */
public class ActiveDeliveriesFragment extends ListFragment implements HollaBack {

    private ImageView ButtonActiveDeliveries, ButtonPendingDeliveries;
    private TextView lblActive, lblPending;
    private ListView ListActiveDeliveries;
    public HollaBack holla;
    private Button view_route_button;
    private ScrollView No_Records_ActiveDeliveries;
    private DriverUtil driver;
    /**
     * This is the saved scroll state: the index of the first visible row and that row's pixel
     * offset from the top of the list. It is restored after each rebuild, and both values start at
     * 0.
     */
    private int position, top;
    /**
     * Set once the pending screen has been pushed, so later refreshes on this instance don't push
     * it again.
     */
    private boolean handedOverToPending = false;
    LinearLayout linlay_parent_activedelivery;
    /**
     * Shared by all instances. refreshList sets it true on entry and false when it finds no active
     * order.
     */
    public static boolean isViewActive = false;
    /**
     * Shared by all instances and starts at 1. changeViewColor reads whether it is odd to pick the
     * background.
     */
    public static int counter = 1;

    /**
     * The adapter calls this. It recolours the background, records where to scroll, asks the host
     * to refresh and rebuilds the list, in that order.
     */
    @Override
    public void refreshListAdapter(String state, int position, String storeInstructions, String retailerID) {

        this.position = position;
        changeViewColor();

        // A delivered or standby state, in any letter case, scrolls back to the first row, and any
        // other state keeps the current place. state must not be null.
        if ((state.toLowerCase().equals("delivered") || state.toLowerCase().equals("at standby"))) {
            this.position = 0;
            this.top = 0;
        } else {
            View v;
            this.position = ListActiveDeliveries.getFirstVisiblePosition();
            // getChildAt(0) is the first visible row. A row scrolled 30 px above the top gives
            // -30, which setSelectionFromTop later restores, and an empty list gives null, which
            // counts as 0.
            v = ListActiveDeliveries.getChildAt(0);
            this.top = (v == null) ? 0 : v.getTop();
        }

        // The host refreshes first, and only then is the list rebuilt from Global.ActiveOrders.
        holla.Refresh();
        refreshList();
    }

    /**
     * These HollaBack methods do nothing here, because this fragment only acts on
     * refreshListAdapter.
     */
    @Override
    public void Refresh() {

    }

    @Override
    public void Refresh(String target) {

    }

    @Override
    public void Refresh(String instructions, String retailerID) {

    }

    @Override
    public void logOut(boolean confirmed) {

    }

    @Override
    public void updateEmail(boolean b, String s) {

    }

    @Override
    public void sendPassword(boolean b) {

    }

    @Override
    public void highLightButton(Load state) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement HollaBack. Any other host fails here with a
        // ClassCastException that names the activity.
        try {
            holla = (HollaBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCompleteListener");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_active_deliveries, container, false);
        view_route_button = (Button) v.findViewById(R.id.viewRouteButton);
        No_Records_ActiveDeliveries = (ScrollView) v.findViewById(R.id.No_Records_ActiveDeliveries);
        ListActiveDeliveries = (ListView) v.findViewById(android.R.id.list);
        // These views are looked up through getActivity() because they live in the host's layout
        // rather than this fragment's.
        ButtonPendingDeliveries = (ImageView) getActivity().findViewById(R.id.ButtonPendingDeliveries);
        ButtonActiveDeliveries = (ImageView) getActivity().findViewById(R.id.ButtonActiveDeliveries);
        lblPending = (TextView) getActivity().findViewById(R.id.lblPending);
        lblActive = (TextView) getActivity().findViewById(R.id.lblActive);
        linlay_parent_activedelivery =(LinearLayout)v.findViewById(R.id.linlay_parent_activedelivery);

        driver = new DriverUtil(getActivity());

        // The list is built before the view is returned, so every view field above must already be
        // set.
        refreshList();

        return v;
    }


    /**
     * Opens AtRestHelpActivity with the delivery under the "order" extra. For putExtra to accept
     * it, DataActiveDelivery must be Serializable or Parcelable.
     */
    public void segueToViewRoute(DataActiveDelivery deliveryItem) {


        Intent i = new Intent(getActivity(), AtRestHelpActivity.class);
        i.putExtra("order", deliveryItem);
        startActivity(i);

    }


    public void refreshList() {
        // Leaves early with the empty view when the active order container or its order is null.
        // Otherwise it builds exactly one row.
        isViewActive = true;
        ArrayList<DataActiveDelivery> listActiveDelivery = new ArrayList<DataActiveDelivery>();
        if (Global.ActiveOrders == null) {
            view_route_button.setVisibility(View.GONE);
            isViewActive = false;
            RefreshUI();
            return;
        }
        if (Global.ActiveOrders.getData() != null) {
            view_route_button.setVisibility(View.GONE);
            // The listener is attached again on every rebuild and opens RouteOverviewActivity.
            view_route_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), RouteOverviewActivity.class);
                    startActivity(i);
                }
            });
            Datum o = Global.ActiveOrders.getData();

            DataActiveDelivery deliveryItem = new DataActiveDelivery();

            deliveryItem.OrderPaymentType = o.getOrderPaymentType();


            // A customer id of 0 takes the destination name and address from the retailer and
            // leaves the address type empty. Otherwise AddressTo is the customer address plus a
            // space and the apartment number, and AddressToNoApt leaves the number off.
            if (o.getCustomerId() == 0)
            {
                deliveryItem.addressType = "";
                deliveryItem.PromptText = o.getRetailer().getName();
                deliveryItem.CompanyNameTo = o.getRetailer().getName().toString();
                deliveryItem.AddressTo = o.getRetailer().getAddress1();
                deliveryItem.AddressToNoApt = o.getRetailer().getAddress1();
            }
            else
            {
                deliveryItem.CompanyNameTo = o.getCustomerAddress().getName().toString();
                deliveryItem.addressType = o.getCustomerAddress().getAddressType();
                deliveryItem.PromptText = o.getRetailer().getName() + " to " + o.getCustomerAddress().getName();
                deliveryItem.AddressTo = o.getCustomerAddress().getAddress() + " " + o.getCustomerAddress().getAptNum();
                deliveryItem.AddressToNoApt = o.getCustomerAddress().getAddress();
            }
            deliveryItem.id = o.getId();
            deliveryItem.Order_State = o.getOrder_State();
            deliveryItem.StoreInstructions = o.getRetailer().getStoreInstructions();
            deliveryItem.SpecialInstructions = o.getDeliverStatusNote();
            deliveryItem.isReceiptNeeded = o.getReceiptneeded();
            // Money fields go through FormatToCurrency, so a null fee shows as $0.00.
            deliveryItem.DeliveryFee = FormatToCurrency(o.getDeliveryFee());
            deliveryItem.Subtotal = FormatToCurrency(o.getSubtotal());
            deliveryItem.Dispatcher = o.getDispatcher().getName();
            deliveryItem.Tip = FormatToCurrency(o.getGratuity());
            deliveryItem.Driver = o.getDriver().getName();
            deliveryItem.Preptime = o.getPreparationTime();
            deliveryItem.OrderSourceName = o.getOrderSource().getName();
            deliveryItem.OrderDetails = o.getOrderState();
            deliveryItem.CompanyNameFrom = o.getRetailer().getName().toString();
            deliveryItem.AddressFrom = o.getRetailer().getAddress1();
            deliveryItem.next_order_id = o.getNextOrderIdInRoute();
            deliveryItem.next_order_state = o.getNextOrderStateInRoute();
            deliveryItem.next_order_metadata = o.getNextOrderMetadata();
            deliveryItem.Retailer = o.getRetailer();
            deliveryItem.CustomerAddress = o.getCustomerAddress();
            deliveryItem.OrderDetails = o.getOrderState();
            deliveryItem.retailer_id = o.getRetailerId();
            deliveryItem.customer_id = o.getCustomerId();
            deliveryItem.estimated_pickup = o.getEstimated_pickup();
            deliveryItem.requested_dropoff = o.getRequested_dropoff();

            boolean droppedOff;
            // An "en route" state, in any case, shows the pickup side with the retailer's phone.
            // Every other state shows the drop-off side, and the droppedOff flag is passed on to
            // DisplayDeliveryTime.
            if (o.getOrder_State().toLowerCase().equals("en route")) {
                droppedOff = false;
                deliveryItem.AddressTitle = "Pick Up Delivery";
                deliveryItem.CompanyName = deliveryItem.CompanyNameFrom;
                deliveryItem.Address = deliveryItem.AddressFrom;
                deliveryItem.Phone = PhoneNumberUtils.formatNumber(o.getRetailer().getPhoneNumber());
            } else {
                droppedOff = true;
                deliveryItem.AddressTitle = "Drop Off Delivery";
                deliveryItem.CompanyName = deliveryItem.CompanyNameTo;
                deliveryItem.Address = deliveryItem.AddressTo;
                // A customer id of 0 has no customer phone to read, so the phone stays empty.
                if (o.getCustomerId() == 0)
                    deliveryItem.Phone = "";
                else
                    deliveryItem.Phone = PhoneNumberUtils.formatNumber(o.getCustomer().getPhoneNumber());
            }

            deliveryItem.retailerPhone = PhoneNumberUtils.formatNumber(o.getRetailer().getPhoneNumber());

            deliveryItem.Time = driver.DisplayDeliveryTime(o.getCreatedAt(), o.getPreparationTime(), o.getId(), droppedOff, true);
            deliveryItem.createdAtString = o.getCreatedAt();

            listActiveDelivery.add(deliveryItem);
        } else {
            view_route_button.setVisibility(View.GONE);
            isViewActive = false;
            RefreshUI();
            return;
        }

        // A new adapter is made on each rebuild before the saved position is applied. On the first
        // build both values are 0, which shows the top of the list.
        ListAdapter_ActiveTwo adapter = new ListAdapter_ActiveTwo(getActivity(), R.layout.active_deliveries_layout, listActiveDelivery, this);
        ListActiveDeliveries.setAdapter(adapter);
        ListActiveDeliveries.setSelectionFromTop(position, top);
        RefreshUI();
    }

    /**
     * A null or empty value gives $0.00. A numeric value is rounded to two decimals, so "3.5"
     * gives $3.50, and any other text is prefixed as it stands, so "n/a" gives $n/a. Locale.US
     * keeps the decimal point whatever the device locale is.
     */
    private String FormatToCurrency(String num) {
        String result = "$0.00";
        if (num != null) {
            if (DriverUtil.isNumeric(num)) {
                result = "$" + String.format(Locale.US, "%.2f", Double.parseDouble(num));
            } else if (!num.equals("")) {
                result = "$" + num;
            }
        }
        return result;
    }

    /**
     * When any pending order is not in "Future" or "Future Accepted" (exact case), this fragment
     * is replaced by the pending screen with the pending tab highlighted, unless it already was.
     * Otherwise it toggles the list against the no-records view. Pending data that is null throws
     * here.
     */
    public void RefreshUI() {
        if (Global.PendingOrders != null) {
            if (Global.PendingOrders.getData().size() > 0) {
                boolean active = false;

                // The loop stops at the first pending order whose state is neither of the two
                // future states.
                for (Datum d : Global.PendingOrders.getData()) {
                    String state = d.getOrder_State();


                    if (state.equals("Future") || state.equals("Future Accepted")) {
                    } else {
                        active = true;
                        break;
                    }
                }

                // The return skips the visibility switch below, because this fragment is being
                // replaced.
                if (active && !handedOverToPending) {
                    handedOverToPending = true;
                    Fragment fragment = new PendingDeliveriesFragment();
                    FragmentTransaction fTransaction = getActivity().getFragmentManager().beginTransaction();
                    fTransaction.replace(R.id.main_container, fragment, fragment.getClass().getSimpleName());
                    fTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    fTransaction.addToBackStack(null);
                    fTransaction.commit();

                    // The bottom bar is switched to show pending as the selected tab.
                    ButtonPendingDeliveries.setImageResource(R.drawable.bottom_bar_pending_focus);
                    lblPending.setTextColor(getResources().getColor(R.color.joltBlue));
                    ButtonActiveDeliveries.setImageResource(R.drawable.bottom_bar_delivery);
                    lblActive.setTextColor(getResources().getColor(R.color.black));
                    return;
                }
            }
        }


        // The list shows only when an active order exists, and otherwise the no-records view takes
        // its place.
        if (Global.ActiveOrders != null && Global.ActiveOrders.getData() != null) {
            No_Records_ActiveDeliveries.setVisibility(View.GONE);
            ListActiveDeliveries.setVisibility(View.VISIBLE);
        } else {
            No_Records_ActiveDeliveries.setVisibility(View.VISIBLE);
            ListActiveDeliveries.setVisibility(View.GONE);
        }
    }
    /**
     * An odd counter gives a white background and an even one light grey, so 1 gives white and 2
     * gives grey.
     */
    public void changeViewColor() {
        if (isOdd(counter)) {
            linlay_parent_activedelivery.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        } else {
            linlay_parent_activedelivery.setBackgroundColor(getActivity().getResources().getColor(R.color.ligh_grey_bg_list));
        }
    }
    /**
     * Tests the lowest bit, which also works for negative values: -3 & 1 is 1, so -3 counts as
     * odd.
     */
    boolean isOdd(int val) {
        return (val & 0x01) != 0;
    }
}
