/*
 * Lists every order in Global.PendingOrders as a row through ListAdapter_Pending, which gets this
 * fragment as its callback. refreshListAdapter passes changes on to the host activity's HollaBack
 * and does not rebuild this list. refreshList ends in RefreshUI, which shows the list or the empty
 * view. When nothing is pending but an active order exists, RefreshUI hands over to the active
 * screen instead. The bottom-bar views are looked up in the host activity.
 */
package com.driver.jolt.joltdriver.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.adapter.ListAdapter_Pending;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.enums.Load;
import com.driver.jolt.joltdriver.model.DataPendingDelivery;
import com.driver.jolt.joltdriver.model.Datum;

import java.util.ArrayList;

public class PendingDeliveriesFragment extends Fragment implements HollaBack {

    private ImageView ButtonActiveDeliveries, ButtonPendingDeliveries;
    private TextView lblActive, lblPending;
    private ListView ListPendingDeliveries;
    public HollaBack holla;
    private ScrollView No_Records_PendingDeliveries;
    private DriverUtil driver;

    /**
     * "Preparation" (exact case) passes the store instructions and retailer id to the host's
     * two-argument Refresh. Every other state calls the plain Refresh. This list is not rebuilt here.
     */
    @Override
    public void refreshListAdapter(String state, int position, String storeInstructions, String retailerID)
    {
        if(state.equals("Preparation"))
        {
            holla.Refresh(storeInstructions, retailerID);
        }
        else
            holla.Refresh();
    }

    /**
     * These HollaBack methods do nothing here, because this fragment only sends calls through
     * holla.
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement HollaBack, and any other host fails with a ClassCastException
        // that names it.
        try {
            holla = (HollaBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCompleteListener");

        }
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pending_deliveries, container, false);

        ListPendingDeliveries = (ListView) v.findViewById(R.id.ListPendingDeliveries);
        No_Records_PendingDeliveries = (ScrollView) v.findViewById(R.id.No_Records_PendingDeliveries);
        // The bottom-bar icons and labels live in the host activity's layout, so they are found
        // through getActivity().
        ButtonPendingDeliveries = (ImageView) getActivity().findViewById(R.id.ButtonPendingDeliveries);
        ButtonActiveDeliveries = (ImageView) getActivity().findViewById(R.id.ButtonActiveDeliveries);
        lblPending = (TextView) getActivity().findViewById(R.id.lblPending);
        lblActive = (TextView) getActivity().findViewById(R.id.lblActive);

        driver = new DriverUtil(getActivity());

        refreshList();

        return v;
    }


    public void refreshList() {
        ArrayList<DataPendingDelivery> listPendingDelivery = new ArrayList<DataPendingDelivery>();
        // Global.PendingOrders must be non-null, since getData is read without a check. Each order
        // becomes one row, in the same order.
        for (Datum o: Global.PendingOrders.getData()) {
            DataPendingDelivery deliveryItem = new DataPendingDelivery();
            deliveryItem.id = o.getId();
            deliveryItem.PickUp = o.getRetailer().getName()+"\n"+o.getRetailer().getAddress1();
            deliveryItem.Order_State = o.getOrder_State();
            // An "Assigned Standby" state (exact case) reads no customer address and leaves the
            // drop-off and prompt empty. Every other state needs a customer address.
            if(deliveryItem.Order_State.equals("Assigned Standby"))
            {
                deliveryItem.DropOff = "";
                deliveryItem.PromptText = "";
            }
            else
            {
                deliveryItem.DropOff = o.getCustomerAddress().getName()+"\n"+o.getCustomerAddress().getAddress()+" "+o.getCustomerAddress().getAptNum();
                deliveryItem.PromptText = "From: "+ o.getRetailer().getName()+"\nTo: "+o.getCustomerAddress().getName();
            }

            // Both flags are false here, while the active screen passes its own droppedOff value
            // and true.
            deliveryItem.Time = driver.DisplayDeliveryTime(o.getCreatedAt(), o.getPreparationTime(), o.getId(), false, false);
            deliveryItem.StoreInstructions = o.getRetailer().getStoreInstructions();
            // The retailer id is kept as text in the row.
            deliveryItem.RetailerID = String.valueOf(o.getRetailerId());
            // Fee, tip and subtotal are kept as raw strings, without the currency formatting the
            // active screen applies.
            deliveryItem.DeliveryFee = o.getDeliveryFee();
            deliveryItem.Tip = o.getGratuity();
            deliveryItem.Subtotal = o.getSubtotal();
            deliveryItem.OrderPaymentType = o.getOrderPaymentType();
            listPendingDelivery.add(deliveryItem);
        }

        ListAdapter_Pending adapter = new ListAdapter_Pending(getActivity(), R.layout.pending_deliveries_layout, listPendingDelivery, this);
        adapter.notifyDataSetChanged();
        ListPendingDeliveries.setAdapter(adapter);
        RefreshUI();
    }

    public void RefreshUI()
    {
        // When the pending data is null, both views keep their current visibility.
        if(Global.PendingOrders != null) {
            if (Global.PendingOrders.getData().size() > 0)
            {
                No_Records_PendingDeliveries.setVisibility(View.GONE);
                ListPendingDeliveries.setVisibility(View.VISIBLE);
            }
            else
            {
                // With nothing pending, an existing active order switches to the active screen on
                // the back stack. The active screen hands back only when a pending order is
                // outside the two future states, which an empty list cannot have, so the two
                // screens don't bounce.
                if(Global.ActiveOrders != null) {
                    if (Global.ActiveOrders.getData() != null) {
                        Fragment fragment = new ActiveDeliveriesFragment();
                        FragmentTransaction fTransaction = getActivity().getFragmentManager().beginTransaction();
                        fTransaction.replace(R.id.main_container, fragment, fragment.getClass().getSimpleName());
                        fTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fTransaction.addToBackStack(null);
                        fTransaction.commit();

                        // The bottom bar is switched to show active as the selected tab.
                        ButtonPendingDeliveries.setImageResource(R.drawable.bottom_bar_pending);
                        lblPending.setTextColor(getResources().getColor(R.color.black));
                        ButtonActiveDeliveries.setImageResource(R.drawable.bottom_bar_delivery_focus);
                        lblActive.setTextColor(getResources().getColor(R.color.joltBlue));

                        return;
                    }
                }

                    // With nothing pending and no active order, the empty view is shown.
                    No_Records_PendingDeliveries.setVisibility(View.VISIBLE);
                    ListPendingDeliveries.setVisibility(View.GONE);
            }
        }
    }
}
