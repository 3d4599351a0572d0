/*
 * Shows the details and state history of one delivery, passed in the launching intent under the
 * key "order". onCreate fills the address, instruction and amount labels from that
 * DataActiveDelivery and keeps the driver, dispatcher, retailer and prep time values. It then
 * calls refreshList, which turns the order's OrderDetails into OrderState rows. Those rows and the
 * kept values go to ListAdapter_OrderHistory.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.adapter.ListAdapter_OrderHistory;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.OrderState;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryActivity extends Activity {

    private DriverUtil driver;
    private ListView ListOrderHistory;
    private DataActiveDelivery order;

    private String DriverName;
    private String DispatchName;
    private String RetailerName;
    private String Preptime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        // Every label below and refreshList read their values from this extra.
        order = (DataActiveDelivery) getIntent().getSerializableExtra("order");

        // Instance the util method
        driver = new DriverUtil(OrderHistoryActivity.this);

        ListOrderHistory = (ListView) findViewById(R.id.ListOrderHistory);

        // set address titles
        TextView textView = (TextView)findViewById(R.id.AddressTitle);
        textView.setText(order.CompanyNameFrom);

        textView = (TextView)findViewById(R.id.Address);
        textView.setText(order.AddressFrom);

        textView = (TextView)findViewById(R.id.AddressTitleTo);
        textView.setText(order.CompanyNameTo);

        textView = (TextView)findViewById(R.id.AddressTo);
        textView.setText(order.AddressTo);

        textView = (TextView)findViewById(R.id.InstructionsTitle);
        textView.setText(order.InstructionsTitle);

        textView = (TextView)findViewById(R.id.lblSubtotal);
        textView.setText(order.Subtotal);

        textView = (TextView)findViewById(R.id.lblDeliveryFee);
        textView.setText(order.DeliveryFee);

        textView = (TextView)findViewById(R.id.lblTip);
        textView.setText(order.Tip);

        textView = (TextView)findViewById(R.id.SpecialInstructions);
        textView.setText(order.SpecialInstructions);

        // Kept in fields because refreshList passes them to the adapter; the retailer name is the
        // order's source company name.
        DriverName = order.Driver;
        DispatchName = order.Dispatcher;
        RetailerName = order.CompanyNameFrom;
        Preptime = order.Preptime;
        // populate the order history list
        refreshList();
    }

    public void refreshList() {

        OrderState orderState;
        List<OrderState> TempData = new ArrayList<OrderState>();

        // set previous date to empty string to begin
        String dateString = "";
        String previousDatetring = "";

        // Without OrderDetails, a toast is shown and no adapter is set, so the list shows nothing.
        if (order.OrderDetails == null) {
            driver.ToastShowMessage("OrderDetails is null");
            return;
        }
        for (OrderState entry : order.OrderDetails) {
            orderState = new OrderState();

            // change the created_at date to a readable format
            dateString = driver.DisplayLongDate(entry.getCreatedAt());

            // A date label appears only on the first entry of a run with the same formatted date,
            // and later entries get an empty label. Example: three entries whose formatted dates
            // match, then one that differs, give the date, blank, blank, then the new date.
            if (dateString.equals(previousDatetring)) {
                orderState.setUpdatedAt("");
            } else {
                orderState.setUpdatedAt(dateString);
            }

            // Holds this entry's formatted date so the next entry can be compared with it.
            previousDatetring = driver.DisplayLongDate(entry.getCreatedAt());

            orderState.setState(entry.getState());
            orderState.setCreatedAt(entry.getCreatedAt());

            TempData.add(orderState);
        }

        // Any exception from building or attaching the adapter is shown as a toast with its
        // message, and the activity stays open.
        try {
            ListAdapter_OrderHistory customListAdapter = new ListAdapter_OrderHistory(getApplicationContext(), R.layout.active_deliveries_order_history, DispatchName, DriverName, RetailerName, Preptime, TempData);

            customListAdapter.notifyDataSetChanged();

            ListOrderHistory.setAdapter(customListAdapter);
        } catch (Exception ex) {
            driver.ToastShowMessage(ex.getMessage());
        }
    }
}
