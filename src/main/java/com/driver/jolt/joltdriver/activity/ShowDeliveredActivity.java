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

/**
 * Fragment listing the orders held in Global.DeliveredOrders. It implements HollaBack so it can
 * pass itself to ListAdapter_Delivered; its own HollaBack callbacks do nothing.
 */
public class ShowDeliveredActivity extends ListFragment implements HollaBack {

    private DriverUtil driver;
    private ListView ListActiveDeliveries;
    private ScrollView No_Records_ActiveDeliveries;
    private int top, position;
    public HollaBack holla;


    /**
     * A "delivered" command, in any letter case, records the top of the list as the scroll target.
     * Any other command records the first visible row and its pixel offset. After that, the host
     * is asked to refresh and the rows are rebuilt.
     */
    public void refreshListAdapter(String command, int ps, String id, String note) {

        position = ps; //temp default value
        if (command.toLowerCase().equals("delivered")) {//new one so scroll to up
            position = 0;
            top = 0;
        } else {
            position = ListActiveDeliveries.getFirstVisiblePosition();
            View ChildCurrent=ListActiveDeliveries.getChildAt(0);
            // getChildAt(0) is null when no row is laid out, so the offset falls back to 0.
            top=(ChildCurrent==null) ? 0 : ChildCurrent.getTop();
        }
        // holla is only set in onAttach, so this method must not run before the fragment is
        // attached.
        holla.Refresh();
        refreshList();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement HollaBack. Otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            holla = (HollaBack) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_completed_deliveries, container, false);
        No_Records_ActiveDeliveries = (ScrollView) rootView.findViewById(R.id.No_Records_CompletedDeliveries);
        ListActiveDeliveries = (ListView) rootView.findViewById(android.R.id.list);
        // refreshList reads driver and both views, so they must be assigned before it runs.
        driver = new DriverUtil(getActivity());
        refreshList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * Rebuilds every row from Global.DeliveredOrders on each call. Each order must carry a
     * retailer, customer address, customer, dispatcher, driver and order source, or a
     * NullPointerException is thrown.
     */
    public void refreshList() {

        List<DataActiveDelivery> mylist = new ArrayList<DataActiveDelivery>();
        for (Datum RetailerInfo : Global.DeliveredOrders.getData()) {
            DataActiveDelivery MyAdapter = new DataActiveDelivery();
            MyAdapter.id = RetailerInfo.getId();
            MyAdapter.Order_State = RetailerInfo.getOrder_State(); //"en route" = pickup
            MyAdapter.PromptText = RetailerInfo.getRetailer().getName() + " to " + RetailerInfo.getCustomerAddress().getName();
            MyAdapter.StoreInstructions = RetailerInfo.getRetailer().getStoreInstructions();
            MyAdapter.SpecialInstructions = RetailerInfo.getDeliverStatusNote();
            MyAdapter.isReceiptNeeded = RetailerInfo.getReceiptneeded();
            MyAdapter.DeliveryFee = FormatToCurrency(RetailerInfo.getDeliveryFee());
            MyAdapter.Subtotal = FormatToCurrency(RetailerInfo.getSubtotal());
            MyAdapter.Dispatcher = RetailerInfo.getDispatcher().getName();
            MyAdapter.Tip = FormatToCurrency(RetailerInfo.getGratuity());
            MyAdapter.Driver = RetailerInfo.getDriver().getName();
            MyAdapter.Preptime = RetailerInfo.getPreparationTime();
            MyAdapter.OrderSourceName = RetailerInfo.getOrderSource().getName();
            MyAdapter.OrderDetails = RetailerInfo.getOrderState();
            MyAdapter.CompanyNameFrom = RetailerInfo.getRetailer().getName().toString();
            MyAdapter.CompanyNameTo = RetailerInfo.getCustomerAddress().getName().toString();
            MyAdapter.AddressFrom = RetailerInfo.getRetailer().getAddress1() + " " + RetailerInfo.getRetailer().getCity() + " " + RetailerInfo.getRetailer().getZipCode();
            MyAdapter.AddressTo = RetailerInfo.getCustomerAddress().getAddress() + " " + RetailerInfo.getCustomerAddress().getAptNum() + "\n" + RetailerInfo.getCustomerAddress().getCity() + ", " + RetailerInfo.getCustomerAddress().getStateCode() + " " + RetailerInfo.getCustomerAddress().getZipCode();
            MyAdapter.OrderDetails = RetailerInfo.getOrderState();

            boolean isDropOff;
            // The state is compared case-insensitively. Only "en route" shows the pickup side with
            // the retailer's phone; every other state shows the drop-off side with the customer's
            // phone.
            if (RetailerInfo.getOrder_State().toLowerCase().equals("en route")) {
                MyAdapter.AddressTitle = "Pick Up Delivery";
                MyAdapter.CompanyName = MyAdapter.CompanyNameFrom;
                MyAdapter.Address = MyAdapter.AddressFrom;
                MyAdapter.Phone = PhoneNumberUtils.formatNumber(RetailerInfo.getRetailer().getPhoneNumber()); //Phone number to business
                isDropOff = false;
            } else {
                MyAdapter.AddressTitle = "Drop Off Delivery";
                MyAdapter.CompanyName = MyAdapter.CompanyNameTo;
                MyAdapter.Address = MyAdapter.AddressTo;
                MyAdapter.Phone = PhoneNumberUtils.formatNumber(RetailerInfo.getCustomer().getPhoneNumber()); //Phone number to customer
                isDropOff = true;
            }

            MyAdapter.Time = driver.DisplayDeliveryTime(RetailerInfo.getCreatedAt(), RetailerInfo.getPreparationTime(), RetailerInfo.getId(), isDropOff, true);
            mylist.add(MyAdapter);
        }

        // Prepare the list adapter
        final ListAdapter_Delivered adapter = new ListAdapter_Delivered(getActivity(), R.layout.completed_deliveries_layout, mylist,this);
        ListActiveDeliveries.setAdapter(adapter);
        // Runs after setAdapter, because installing a new adapter resets the scroll position.
        ListActiveDeliveries.setSelectionFromTop(position, top);

        position = 0; //reset position after refresh
        top = 0;
        RefreshUI();
    }

    /**
     * Shows either the empty-records view or the list, depending on the order count. When
     * DeliveredOrders is null, both views keep their current visibility.
     */
    public void RefreshUI(){
        if (Global.DeliveredOrders != null) {
            int count = Global.DeliveredOrders.getData().size();
            Log.d("LogDelivered", "Value: " + count);
            if (count > 0) {
                No_Records_ActiveDeliveries.setVisibility(View.GONE);
                ListActiveDeliveries.setVisibility(View.VISIBLE);
            } else {
                No_Records_ActiveDeliveries.setVisibility(View.VISIBLE);
                ListActiveDeliveries.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void Refresh() {

    }

    @Override
    public void Refresh(String name) {

    }

    @Override
    public void Refresh(String command, String messageFromAdapterToFragment) {
    }

    @Override
    public void sendPassword(boolean condition) {

    }

    @Override
    public void updateEmail(boolean condition, String value) {

    }

    @Override
    public void logOut(boolean condition) {

    }

    @Override
    public void highLightButton(Load Switch) {

    }
}
