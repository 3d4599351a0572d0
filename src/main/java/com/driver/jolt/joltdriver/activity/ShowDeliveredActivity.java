/*
 * Shows the driver's delivered orders as a list fragment. Rows are rebuilt from the shared
 * Global.DeliveredOrders data by refreshList, which runs when the view is created, on every resume
 * and after refreshListAdapter. refreshListAdapter stores a scroll target in the position and top
 * fields, asks the host activity (cast to HollaBack in onAttach) to refresh, and then rebuilds.
 * refreshList applies that target once and then resets it to the top of the list. RefreshUI swaps
 * between the list and an empty-state scroll view, depending on how many orders there are.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.adapter.ListAdapter_Delivered;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.enums.Load;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.Datum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowDeliveredActivity extends ListFragment implements HollaBack {

    /**
     * Formats the delivery time shown on each row. It is created in onCreateView, so refreshList
     * cannot run before that method.
     */
    private DriverUtil driver;
    private ListView ListActiveDeliveries;
    private ScrollView No_Records_ActiveDeliveries;
    /**
     * Pending scroll target: the list index of the first visible row and that row's pixel offset
     * from the top of the list. refreshList applies both values and then sets them back to zero.
     */
    private int top, position;
    /**
     * The host activity, set in onAttach. refreshListAdapter calls it before the rows are rebuilt.
     */
    public HollaBack holla;


    /**
     * A "delivered" state, in any letter case, records the top of the list as the scroll target.
     * Any other state records the first visible row and its pixel offset. After that, the host
     * is asked to refresh and the rows are rebuilt.
     */
    public void refreshListAdapter(String state, int ps, String storeInstructions, String retailerID) {

        position = ps; //temp default value
        if (state.toLowerCase().equals("delivered")) {//new one so scroll to up
            position = 0;
            top = 0;
        } else {
            // Keeps the reader where they were by saving the index of the first row currently on
            // screen.
            position = ListActiveDeliveries.getFirstVisiblePosition();
            View ChildCurrent=ListActiveDeliveries.getChildAt(0);
            // The first child's top is zero, or negative when that row is partly scrolled off. An
            // empty list has no child, so the offset becomes 0.
            top=(ChildCurrent==null) ? 0 : ChildCurrent.getTop();
        }
        // The host is asked to refresh first; the local rebuild and the scroll restore follow
        // right after.
        holla.Refresh();
        refreshList();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host must implement HollaBack. If it does not, the cast fails and attaching the
            // fragment throws, with a message that names the host.
            holla = (HollaBack) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_completed_deliveries, container, false);
        No_Records_ActiveDeliveries = (ScrollView) rootView.findViewById(R.id.No_Records_CompletedDeliveries);
        ListActiveDeliveries = (ListView) rootView.findViewById(android.R.id.list);
        // Both the views and the driver helper have to exist before the first refreshList call,
        // because that method uses them.
        driver = new DriverUtil(getActivity());
        refreshList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because position and top were reset by the last rebuild, a resume rebuilds the rows and
        // returns to the top of the list.
        refreshList();
    }

    /**
     * Null or empty input gives "$0.00". Numeric text is rounded to two decimals, so "3.456"
     * becomes "$3.46", with a decimal point in any locale. Other text is only prefixed, so "n/a"
     * becomes "$n/a".
     */
    private String FormatToCurrency(String theValue) {
        String stringValue = "$0.00";
        if (theValue != null) {
            if (DriverUtil.isNumeric(theValue)) {
                stringValue = "$" + String.format(Locale.US, "%.2f", Double.parseDouble(theValue));
            } else {
                if (!theValue.equals("")) {
                    stringValue = "$" + theValue;
                }
            }
        }
        return stringValue;
    }

    public void refreshList() {

        // Builds one display item per delivered order, in the order the shared data holds them.
        // Fee, subtotal and tip go through FormatToCurrency.
        List<DataActiveDelivery> mylist = new ArrayList<DataActiveDelivery>();
        for (Datum deliveredOrder : Global.DeliveredOrders.getData()) {
            DataActiveDelivery deliveryItem = new DataActiveDelivery();
            deliveryItem.id = deliveredOrder.getId();
            deliveryItem.Order_State = deliveredOrder.getOrder_State(); //"en route" = pickup
            deliveryItem.PromptText = deliveredOrder.getRetailer().getName() + " to " + deliveredOrder.getCustomerAddress().getName();
            deliveryItem.StoreInstructions = deliveredOrder.getRetailer().getStoreInstructions();
            deliveryItem.SpecialInstructions = deliveredOrder.getDeliverStatusNote();
            deliveryItem.isReceiptNeeded = deliveredOrder.getReceiptneeded();
            deliveryItem.DeliveryFee = FormatToCurrency(deliveredOrder.getDeliveryFee());
            deliveryItem.Subtotal = FormatToCurrency(deliveredOrder.getSubtotal());
            deliveryItem.Dispatcher = deliveredOrder.getDispatcher().getName();
            deliveryItem.Tip = FormatToCurrency(deliveredOrder.getGratuity());
            deliveryItem.Driver = deliveredOrder.getDriver().getName();
            deliveryItem.Preptime = deliveredOrder.getPreparationTime();
            deliveryItem.OrderSourceName = deliveredOrder.getOrderSource().getName();
            deliveryItem.OrderDetails = deliveredOrder.getOrderState();
            deliveryItem.CompanyNameFrom = deliveredOrder.getRetailer().getName().toString();
            deliveryItem.CompanyNameTo = deliveredOrder.getCustomerAddress().getName().toString();
            deliveryItem.AddressFrom = deliveredOrder.getRetailer().getAddress1() + " " + deliveredOrder.getRetailer().getCity() + " " + deliveredOrder.getRetailer().getZipCode();
            // The customer address puts the street and apartment number on one line, then the
            // city, state code and zip code on a second line.
            deliveryItem.AddressTo = deliveredOrder.getCustomerAddress().getAddress() + " " + deliveredOrder.getCustomerAddress().getAptNum() + "\n" + deliveredOrder.getCustomerAddress().getCity() + ", " + deliveredOrder.getCustomerAddress().getStateCode() + " " + deliveredOrder.getCustomerAddress().getZipCode();
            deliveryItem.OrderDetails = deliveredOrder.getOrderState();

            boolean isDropOff;
            // A state of en route, compared without regard to case, makes the row a pickup that
            // shows the retailer's name, address and formatted phone. Every other state makes it a
            // drop-off that shows the customer side.
            if (deliveredOrder.getOrder_State().toLowerCase().equals("en route")) {
                deliveryItem.AddressTitle = "Pick Up Delivery";
                deliveryItem.CompanyName = deliveryItem.CompanyNameFrom;
                deliveryItem.Address = deliveryItem.AddressFrom;
                deliveryItem.Phone = PhoneNumberUtils.formatNumber(deliveredOrder.getRetailer().getPhoneNumber()); //Phone number to business
                isDropOff = false;
            } else {
                deliveryItem.AddressTitle = "Drop Off Delivery";
                deliveryItem.CompanyName = deliveryItem.CompanyNameTo;
                deliveryItem.Address = deliveryItem.AddressTo;
                deliveryItem.Phone = PhoneNumberUtils.formatNumber(deliveredOrder.getCustomer().getPhoneNumber()); //Phone number to customer
                isDropOff = true;
            }

            // The drop-off flag chosen above is passed to DisplayDeliveryTime, together with the
            // order's creation time, preparation time and id.
            deliveryItem.Time = driver.DisplayDeliveryTime(deliveredOrder.getCreatedAt(), deliveredOrder.getPreparationTime(), deliveredOrder.getId(), isDropOff, true);
            mylist.add(deliveryItem);
        }

        // Prepare the list adapter
        final ListAdapter_Delivered adapter = new ListAdapter_Delivered(getActivity(), R.layout.completed_deliveries_layout, mylist,this);
        // Each refresh installs a new adapter, which replaces the rows entirely. The fragment
        // itself is passed to the adapter as its callback.
        ListActiveDeliveries.setAdapter(adapter);
        // Restores the saved target. For example, position 5 with top -20 puts row 5 twenty pixels
        // above the list's top edge.
        ListActiveDeliveries.setSelectionFromTop(position, top);

        // Zeroing the target here makes it apply only once, so later rebuilds such as the one in
        // onResume start at the top.
        position = 0; //reset position after refresh
        top = 0;
        RefreshUI();
    }

    public void RefreshUI(){
        // When the shared orders are null, neither view changes and both keep their current
        // visibility.
        if (Global.DeliveredOrders != null) {
            int count = Global.DeliveredOrders.getData().size();
            Log.d("LogDelivered", "Value: " + count);
            // One or more orders shows the list and hides the empty-state view. Zero orders does
            // the reverse.
            if (count > 0) {
                No_Records_ActiveDeliveries.setVisibility(View.GONE);
                ListActiveDeliveries.setVisibility(View.VISIBLE);
            } else {
                No_Records_ActiveDeliveries.setVisibility(View.VISIBLE);
                ListActiveDeliveries.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This and the callback methods below have empty bodies, so invoking them on this fragment
     * does nothing.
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
    public void sendPassword(boolean condition) {

    }

    @Override
    public void updateEmail(boolean condition, String value) {

    }

    @Override
    public void logOut(boolean confirmed) {

    }

    @Override
    public void highLightButton(Load Switch) {

    }
}
