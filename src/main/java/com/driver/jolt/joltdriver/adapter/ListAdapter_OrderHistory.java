/*
 * Renders an order's timeline, one row per OrderState event, each with a formatted time, an icon
 * and a sentence naming who acted. The constructor stores the dispatcher, driver and retailer
 * names and a preparation time. getView picks the sentence and icon by the event's lowercased
 * state name and fills in those stored values.
 */
package com.driver.jolt.joltdriver.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.model.OrderState;

import java.util.List;

public class ListAdapter_OrderHistory extends ArrayAdapter<OrderState> {
 //region Properties
 private DriverUtil driver;

 //endregion

 //region Properties

 private String DriverName;
 private String DispatchName;
 private String RetailerName;
 private String Preptime;

 //endregion

 //region Constructor
 public ListAdapter_OrderHistory(Context context, int textViewResourceId, String dispatchName, String DriverName,String RetailerName,String Preptime, List<OrderState> objects) {
  super(context, textViewResourceId, objects);
  driver = new DriverUtil(context);
  this.DispatchName = dispatchName;
  this.DriverName = DriverName;
  this.RetailerName= RetailerName;

  // A non-empty prep time is parsed as a float and truncated toward zero, so "12.7" becomes "12".
  // A null or empty value is kept as is, and text that is not a number throws
  // NumberFormatException.
  if (Preptime != null && !Preptime.equals("")) {
   this.Preptime = String.valueOf((int) Float.parseFloat(Preptime));
  } else {
   this.Preptime = Preptime;
  }
 }
 //endregion

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
  View v = convertView;
  if (v == null) {
   LayoutInflater vi;
   vi = LayoutInflater.from(getContext());
   v = vi.inflate(R.layout.active_deliveries_order_history, null);

  }
  final OrderState p = getItem(position);
  if (p != null) {
   TextView lblDateHeader = (TextView) v.findViewById(R.id.lblDateHeader);
   TextView lblLineItem = (TextView) v.findViewById(R.id.lblLineItem);
   ImageView IconOfEvent = (ImageView) v.findViewById(R.id.IconOfEvent);
   IconOfEvent.setImageResource(R.drawable.left_with_delivery);

   // Lowercasing makes the matching below ignore case, so "Picked Up" and "PICKED UP" pick the
   // same branch.
   String eventType = p.getState().toLowerCase();
   String eventTime = driver.DisplayTime(p.getCreatedAt());
   // An empty updatedAt hides the header row, and any other value is shown verbatim as the header
   // text.
   if (p.getUpdatedAt().equals("")) {
    lblDateHeader.setVisibility(View.GONE);
    lblDateHeader.setText("");

   } else {
    lblDateHeader.setVisibility(View.VISIBLE);
    lblDateHeader.setText(p.getUpdatedAt());
   }


   // Html.fromHtml renders the <b> tags, so the stored name appears in bold inside the sentence.
   if (eventType.equals("entered")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Order entered by Retailer (<b>" + RetailerName + "</b>)"));
    IconOfEvent.setImageResource(R.drawable.small_cart);
   } else if (eventType.equals("preparation")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Preparation time: " + Preptime+" minutes" + ""));
    IconOfEvent.setImageResource(R.drawable.small_hourglass);
   } else if (eventType.equals("en route")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Driver assigned by Dispatch (<b>" + DispatchName + "</b>)"));
    IconOfEvent.setImageResource(R.drawable.small_person);
   } else if (eventType.equals("at restuarant")|| eventType.equals("at restaurant")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Driver (<b>" + DriverName + "</b>) arrived at retailer." + ""));
    IconOfEvent.setImageResource(R.drawable.small_preparing);
   } else if (eventType.equals("picked up")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Driver (<b>" + DriverName + "</b>) left with Delivery"));
    IconOfEvent.setImageResource(R.drawable.small_pickup);
   }
    else if (eventType.equals("delivered")) {
    lblLineItem.setText(eventTime + " - " + "Delivery Completed");
    IconOfEvent.setImageResource(R.drawable.small_complete);
   }
   else if (eventType.equals("voided")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Order voided by Dispatch (<b>" + DispatchName + "</b>)"));
    IconOfEvent.setImageResource(R.drawable.ic_app_icon);
   } else if (eventType.equals("future")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Future Order entered by Retailer (<b>" + RetailerName + "</b>)"));
    IconOfEvent.setImageResource(R.drawable.ic_app_icon);
   } else if (eventType.equals("future accepted")) {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Future Order accepted by Driver (<b>" + DriverName + "</b>)"));
    IconOfEvent.setImageResource(R.drawable.ic_app_icon);
   } else {
    lblLineItem.setText(Html.fromHtml(eventTime + " - Other data found. - <b>" + eventType + "</b>"));
    IconOfEvent.setImageResource(R.drawable.ic_app_icon);
   }
  }
  return v;
 }
}
