/*
 * Robolectric tests of the Active tab's card against the server replacement. Each test prepares
 * the route through serverPost, then opens MainAppContainer as driver 1 or another driver and
 * waits for the card with waitUntil. It then taps the card's buttons or dialogs and checks both
 * the card's text and the server's order record. assertServerState checks the history length, so
 * each test also proves how many state entries a step added.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.CameraActivity;
import com.driver.jolt.joltdriver.activity.RouteOverviewActivity;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.fragment.ActiveDeliveriesFragment;
import com.driver.jolt.joltdriver.fragment.PendingDeliveriesFragment;
import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.TimeZone;

/**
 * The Active tab's card (fragment/ActiveDeliveriesFragment with adapter/ListAdapter_ActiveTwo) for a
 * route the server replacement holds: driver 1 picks up 101 and 102, drops both off, then stands by
 * for 106; driver 5 is at the customer of order 150.
 */
public class ActiveDeliveryTest extends AppTestCase {

    /**
     * Set by openActiveTab, openActiveTabAs or the hand-over test; every card helper reads it, so
     * one of these must run first.
     */
    private MainAppContainer main;

    /**
     * Driver 1 answers its open offers (else the Active tab hands over to the pending list), has
     * done the given order and state steps of the route, and opens the Active tab.
     */
    private void openActiveTab(String... stepsDone) throws IOException {
        // Declining 103 and 104 and accepting 106 leaves driver 1 no open offer, which would
        // otherwise hand the Active tab over to the pending list.
        serverPost("order_details/unassignordertodriver_mobile", "orderid=103&driverid=1");
        serverPost("order_details/unassignordertodriver_mobile", "orderid=104&driverid=1");
        serverPost("order_details/assignordertodriver_mobile", "orderid=106&driverid=1");
        // stepsDone holds flat pairs of order id and state. For example, ("102", "At Restaurant")
        // posts orderid=102&statename=At+Restaurant. An odd count throws at stepsDone[i + 1].
        for (int i = 0; i < stepsDone.length; i += 2) {
            serverPost("order_details/update_state_mobile", "driverid=1&isnew=YES&orderid=" + stepsDone[i]
                    + "&statename=" + stepsDone[i + 1].replace(" ", "+"));
        }
        // GPS must be on before the tab opens, because the next button refuses to send a state
        // while GPS is off.
        setGps(true);
        main = openMainScreen();
        main.findViewById(R.id.ButtonActiveDeliveries).performClick();
    }

    private void openActiveTabAs(int driverId) {
        // Logs in as the given driver with key strings built from its id, so each driver gets its
        // own session.
        logIn(driverId, "AKIASTUBDRIVER" + driverId, "stub-secret-driver-" + driverId);
        setGps(true);
        // The reference is kept so that the wait ends only when a fresh fetch replaces
        // Global.ActiveOrders, not on orders left from an earlier screen.
        ActiveOrders before = Global.ActiveOrders;
        main = Robolectric.buildActivity(MainAppContainer.class).setup().get();
        waitUntil("the driver's orders", () -> Global.ActiveOrders != before);
        main.findViewById(R.id.ButtonActiveDeliveries).performClick();
    }

    private void setGps(boolean enabled) {
        // Robolectric's shadow LocationManager toggles the provider state that the app reads when
        // it checks GPS.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    private View card() {
        ListView list = main.findViewById(android.R.id.list);
        // Returns null while the list is missing or empty, so wait conditions can poll without
        // throwing.
        return list == null || list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    private void tap(int id) {
        // Throws if no card is shown yet; callers await a card first.
        card().findViewById(id).performClick();
    }

    private String cardText(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    /** Waits until the card shows the state, running the app's delayed refreshes. */
    private void awaitCard(String state) {
        waitUntil("the card " + state, () -> card() != null && state.equals(cardText(R.id.orderStateText)));
    }

    private void awaitNoRecords() {
        waitUntil("the no-records view",
                () -> main.findViewById(R.id.No_Records_ActiveDeliveries).getVisibility() == View.VISIBLE);
    }

    private void awaitServerState(int orderId, String state) {
        // The server state is polled because the app sends states asynchronously; a plain
        // assertion could run before the post arrives.
        waitUntil("order " + orderId + " " + state, () -> state.equals(server.order(orderId).get("order_state").getAsString()));
    }

    /** The order's state, and the same state as the last of its history entries, which number historySize. */
    private void assertServerState(int orderId, String state, int historySize) {
        JsonObject order = server.order(orderId);
        assertEquals(state, order.get("order_state").getAsString());
        JsonArray history = order.getAsJsonArray("OrderState");
        assertEquals(historySize, history.size());
        // The last history entry must match the current state. For example, 102 at "At Restaurant"
        // has 3 entries, and entry 2 is that state.
        assertEquals(state, history.get(historySize - 1).getAsJsonObject().get("state").getAsString());
    }

    /**
     * Drains the shadow's queue of started intents, skipping implicit ones without a component and
     * ones for other screens; returns null once the queue is empty.
     */
    private Intent startedActivity(Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(activity.getName())));
        return intent;
    }

    @Test
    public void cardShowsTheNextStepOfTheRoute() throws IOException {
        // The card formats times in the default zone, so UTC keeps "05:55 PM" fixed; the finally
        // block restores the zone for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            openActiveTab();
            awaitCard("En Route");
            assertEquals("Bella Pizza", cardText(R.id.lblAddress));
            assertEquals("455 Valencia St", cardText(R.id.txt_address));
            assertEquals("Special Instructions: Pick up at the side window.", cardText(R.id.specialInstructionsText));
            assertEquals("Subtotal: 31.75", cardText(R.id.txt_subtotalamount));
            assertEquals("Tip: 5.00", cardText(R.id.txt_tipamount));
            assertEquals("Delivery Charge: 6.50", cardText(R.id.txt_deliverycharge));
            assertEquals("Pick up: 05:55 PM", cardText(R.id.txt_placedtime));
            assertEquals("Deliver by: 06:30 PM", cardText(R.id.txt_pickup));
            assertEquals("cash", cardText(R.id.txt_payment_type));
            assertEquals("House", cardText(R.id.txt_address_type));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withoutARouteTheNoRecordsViewShows() throws IOException {
        // Driver 2 declines its only offer, 103, so it has no route to show.
        serverPost("order_details/unassignordertodriver_mobile", "orderid=103&driverid=2");
        openActiveTabAs(2);
        awaitNoRecords();
        assertEquals(View.GONE, main.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void openOffersHandTheCardOverToThePendingListOnceAndBackReturnsToIt() {
        setGps(true);
        main = openMainScreen();
        main.findViewById(R.id.ButtonActiveDeliveries).performClick();
        waitUntil("the pending list", () -> main.getFragmentManager().findFragmentById(R.id.main_container)
                instanceof PendingDeliveriesFragment);
        // Back from the pending list returns to the Active tab and triggers the refresh that the
        // next wait checks for.
        main.onBackPressed();
        ActiveOrders before = Global.ActiveOrders;
        waitUntil("the card after the refresh that follows Back", () -> Global.ActiveOrders != before
                && main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ActiveDeliveriesFragment
                && card() != null && "En Route".equals(cardText(R.id.orderStateText)));
        // Running delayed tasks for another 200 ms shows that the card is not handed to the
        // pending list a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ActiveDeliveriesFragment);
    }

    @Test
    public void nextButtonSendsEachStateAlongTheRoute() throws IOException {
        openActiveTab();
        awaitCard("En Route");
        tap(R.id.next_state_button);
        // The leading space in " Arrived At Restaurant" is part of the text the card shows.
        awaitCard(" Arrived At Restaurant");
        // The first tap moves order 102, the route's active pickup, adding its third history
        // entry.
        assertServerState(102, "At Restaurant", 3);
        tap(R.id.next_state_button);
        awaitCard("En Route To Customer");
        assertServerState(102, "Picked Up", 4);
        // After the pickup, the card turns to the first drop-off, with that customer's name and
        // subtotal.
        assertEquals("Alex Kim", cardText(R.id.lblAddress));
        assertEquals("Subtotal: 24.50", cardText(R.id.txt_subtotalamount));
        tap(R.id.next_state_button);
        awaitCard("At Customer");
        assertServerState(101, "At Customer", 5);
    }

    @Test
    public void stateIsNotSentWhileGpsIsOff() throws IOException {
        openActiveTab();
        awaitCard("En Route");
        // GPS is turned off only after the card shows, so the tap meets the settings dialog and
        // sends nothing.
        setGps(false);
        tap(R.id.next_state_button);
        assertEquals("GPS is not enabled. Do you want to go to settings menu?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        setGps(true);
        tap(R.id.next_state_button);
        awaitCard(" Arrived At Restaurant");
        // A history of 3 after the second tap shows that the refused tap added no entry.
        assertServerState(102, "At Restaurant", 3);
    }

    @Test
    public void afterTheLastDeliveryTheDriverStandsBy() throws IOException {
        // With both orders picked up and delivered, only standby order 106 remains on the route.
        openActiveTab("102", "At Restaurant", "102", "Picked Up", "101", "At Customer", "101", "Delivered",
                "102", "At Customer", "102", "Delivered");
        awaitCard("En Route to Standby");
        assertEquals("Golden Wok", cardText(R.id.lblAddress));
        tap(R.id.next_state_button);
        awaitServerState(106, "At Standby");
        assertServerState(106, "At Standby", 3);
        // Once standby is reached, no active step is left and the list gives way to the no-records
        // view.
        awaitNoRecords();
    }

    @Test
    public void backButtonRollsTheLastStepBack() throws IOException {
        openActiveTab();
        awaitCard("En Route");
        // The previous-state button sends order 101 back to At Restaurant as its fifth entry, and
        // the card shows that step.
        tap(R.id.prev_state_button);
        awaitCard(" Arrived At Restaurant");
        assertServerState(101, "At Restaurant", 5);
    }

    @Test
    public void cancelThenHaveReceiptDeliversOnceAndOpensTheReceiptScreen() throws IOException {
        openActiveTab("102", "At Restaurant", "102", "Picked Up", "101", "At Customer");
        awaitCard("At Customer");
        tap(R.id.next_state_button);
        Dialog question = ShadowDialog.getLatestDialog();
        // Choosing NoCancel closes the question without sending a state; the next tap asks again.
        question.findViewById(R.id.NoCancel).performClick();
        assertFalse(question.isShowing());
        tap(R.id.next_state_button);
        question = ShadowDialog.getLatestDialog();
        // The AllDone choice is hidden on this question; it is visible for driver 5's order in
        // allDoneMarksTheOrderWithoutReceipt.
        assertEquals(View.GONE, question.findViewById(R.id.AllDone).getVisibility());
        question.findViewById(R.id.HaveReceipt).performClick();
        Intent[] receiptScreen = new Intent[1];
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        waitUntil("the receipt screen", () -> (receiptScreen[0] = startedActivity(CameraActivity.class)) != null);
        // A history of 6 means Delivered was added once, although the question was opened twice.
        assertServerState(101, "Delivered", 6);
        // The receipt screen receives the whole order as a Serializable extra, including its
        // CustomerAddress.
        DataActiveDelivery order = (DataActiveDelivery) receiptScreen[0].getSerializableExtra("order");
        assertEquals(101, order.id);
        assertEquals("88 King St", order.CustomerAddress.getAddress());
    }

    @Test
    public void allDoneMarksTheOrderWithoutReceipt() {
        openActiveTabAs(5);
        awaitCard("At Customer");
        tap(R.id.next_state_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.AllDone).performClick();
        awaitServerState(150, "Delivered");
        // AllDone delivers the order with the server's no_receipt flag set.
        assertTrue(server.order(150).get("no_receipt").getAsBoolean());
        assertServerState(150, "Delivered", 5);
        awaitNoRecords();
    }

    @Test
    public void addressTypeIsAskedBeforeDelivered() throws IOException {
        openActiveTab("102", "At Restaurant", "102", "Picked Up", "101", "At Customer", "101", "Delivered", "102", "At Customer");
        awaitCard("At Customer");
        tap(R.id.next_state_button);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Tapping the business icon updates the address record at once, before submit; the wait
        // checks customer address record 2.
        prompt.findViewById(R.id.receiptBusinessIcon).performClick();
        waitUntil("the address type", () -> server.record("customer_addresses", 2).get("address_type").getAsString().equals("business"));
        prompt.findViewById(R.id.submitOrderButton).performClick();
        awaitServerState(102, "Delivered");
        // The submit adds exactly one Delivered entry, the sixth in order 102's history.
        assertServerState(102, "Delivered", 6);
    }

    @Test
    public void routeOverviewShowsTheStepsWithTheActiveOneInBold() throws IOException {
        openActiveTab();
        awaitCard("En Route");
        tap(R.id.viewRouteButton);
        ActivityController<RouteOverviewActivity> screen = Robolectric.buildActivity(RouteOverviewActivity.class,
                startedActivity(RouteOverviewActivity.class));
        // Leaving the block releases the server's lock, so the route's answer then reaches the
        // recreated screen.
        synchronized (server) { // the route's answer waits: the screen is turned while it loads
            screen.setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            screen.recreate();
            // The loading dialog of the first screen must be gone after the recreate, not left on
            // the old window.
            assertFalse(loading.isShowing());
        }
        RouteOverviewActivity overview = screen.get();
        TextView route = overview.findViewById(R.id.routeText);
        waitUntil("the route", () -> route.getText().length() > 0);
        Spanned text = (Spanned) route.getText();
        // Each step starts after a blank line and ends with a space; only the active step carries
        // the "Active" prefix.
        assertEquals("\n\nStep 1: Pickup 120 Market St, San Francisco. for Alex Kim "
                + "\n\nActive Step 2: Pickup 455 Valencia St, San Francisco. for Jordan Lee "
                + "\n\nStep 3: Dropoff 88 King St, 4B, San Francisco. for Alex Kim "
                + "\n\nStep 4: Dropoff 1500 Haight St, San Francisco. for Jordan Lee "
                + "\n\nStep 5: Standby 120 Market St, San Francisco. ", text.toString());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        // Exactly one bold span is expected, and it covers exactly the active step's text.
        assertEquals(1, bold.length);
        assertEquals("Active Step 2: Pickup 455 Valencia St, San Francisco. for Jordan Lee ",
                text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
    }
}
