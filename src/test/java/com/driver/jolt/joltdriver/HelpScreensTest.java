/*
 * Covers the three help screens opened from an active card: at the restaurant, after pick-up and
 * at the customer. Each problem button opens a prompt or records an incident on the server
 * replacement, call buttons start dial intents for dispatch or the restaurant, and the payment and
 * totals buttons open the correction screens for the card's order. prompt and
 * assertOpensTheCorrectionScreens tap buttons and read back the latest dialog or the started
 * intents. One test stops the server to show that a failed address correction keeps its dialog
 * open and shows an error toast.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.AtCustomerHelpActivity;
import com.driver.jolt.joltdriver.activity.AtRestHelpActivity;
import com.driver.jolt.joltdriver.activity.PaymentSourceIncorrectActivity;
import com.driver.jolt.joltdriver.activity.PickedUpHelpActivity;
import com.driver.jolt.joltdriver.activity.TotalsIncorrectActivity;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import stubserver.DriverApiServer;

public class HelpScreensTest extends ActiveCardTestCase {

    /** Clicks a help screen's button and returns the prompt it opens. */
    private static Dialog prompt(Activity help, int button) {
        help.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void assertOpensTheCorrectionScreens(Activity help, int paymentButton, int totalsButton, int orderId) {
        help.findViewById(paymentButton).performClick();
        help.findViewById(totalsButton).performClick();
        // Both taps start a screen, so the first two started intents are the payment screen and
        // then the totals screen, in tap order.
        List<Intent> screens = startedIntents();
        assertEquals(PaymentSourceIncorrectActivity.class.getName(), screens.get(0).getComponent().getClassName());
        assertEquals(TotalsIncorrectActivity.class.getName(), screens.get(1).getComponent().getClassName());
        // Each screen receives the order as a serializable extra, and its id shows that the help
        // screen passed on its own order.
        assertEquals(orderId, ((DataActiveDelivery) screens.get(0).getSerializableExtra("order")).id);
        assertEquals(orderId, ((DataActiveDelivery) screens.get(1).getSerializableExtra("order")).id);
    }

    @Test
    public void atTheRestaurantTheDriverReportsProblemsCallsDispatchAndOpensTheCorrectionScreens() throws Exception {
        View card = openActiveCard(" Arrived At Restaurant", "102:At Restaurant");
        AtRestHelpActivity help = openHelp(card, AtRestHelpActivity.class);
        // The food-not-ready option is shown for this order; the last step of the test shows it
        // hidden for an order placed just now.
        assertEquals(View.VISIBLE, help.findViewById(R.id.ButtonFoodNotReady).getVisibility());
        prompt(help, R.id.ButtonFoodNotReady).findViewById(R.id.submitFoodNotReady).performClick();
        waitUntil("the food-not-ready incident", () -> incidents(102).contains("food_not_ready"));
        // Reporting the problem also closes the help screen, so a fresh one is opened for each
        // later step.
        waitUntil("the help screen to close", help::isFinishing);

        help = openHelp(card, AtRestHelpActivity.class);
        Dialog differentOrder = prompt(help, R.id.ButtonDiffOrder);
        differentOrder.findViewById(R.id.differentOrderCall).performClick();
        assertEquals("tel:5550100199", startedIntents().get(0).getDataString());
        waitUntil("the different-order incident", () -> incidents(102).contains("different_order"));
        waitUntil("the help screen to close", help::isFinishing);
        assertFalse(differentOrder.isShowing());

        help = openHelp(card, AtRestHelpActivity.class);
        help.findViewById(R.id.ButtonCallDispatch).performClick();
        Intent call = startedIntents().get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100199", call.getDataString());
        assertOpensTheCorrectionScreens(help, R.id.ButtonDiffPayment, R.id.ButtonDiffTotal, 102);

        DataActiveDelivery justPlaced = (DataActiveDelivery) help.getIntent().getSerializableExtra("order");
        // Sets the order's creation time to now, as a UTC timestamp with milliseconds. Reopened
        // with this order, the screen hides the food-not-ready button, so that option depends on
        // how long ago the order was placed.
        justPlaced.createdAtString = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC).format(Instant.now());
        help = Robolectric.buildActivity(AtRestHelpActivity.class, help.getIntent()).setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.ButtonFoodNotReady).getVisibility());
    }

    @Test
    public void afterPickUpTheDriverSendsTheRightAddressCallsDispatchAndOpensTheCorrectionScreens() throws Exception {
        // With order 102 picked up, the help screen passes order 101 to the correction screens and
        // dials a different dispatch number than at the restaurant.
        View card = openActiveCard("En Route To Customer", "102:At Restaurant", "102:Picked Up");
        PickedUpHelpActivity help = openHelp(card, PickedUpHelpActivity.class);
        assertTrue(prompt(help, R.id.ButtonMissingFood).isShowing());
        help.findViewById(R.id.BtnCallDispatch).performClick();
        assertEquals("tel:5550100000", startedIntents().get(0).getDataString());
        assertOpensTheCorrectionScreens(help, R.id.BtnDiffPayment, R.id.BtnDiffTotal, 101);

        Dialog address = prompt(help, R.id.ButtonIncorrectAddress);
        ((TextView) address.findViewById(R.id.correctStreetAddressTxt)).setText("77 Pine St");
        ((TextView) address.findViewById(R.id.correctAptAddress)).setText("9");
        ((TextView) address.findViewById(R.id.correctZipAddress)).setText("94108");
        // Stopping the server makes the address post fail, so the dialog stays open and a toast
        // starting with "Incident not sent: " appears.
        server.stop();
        address.findViewById(R.id.postCorrectAddressButton).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        waitUntil("the unsent incident", () -> !sending.isShowing());
        assertTrue(address.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Incident not sent: "));
        // A new server on the same port, loaded from the same data, is up again. The map button
        // opens maps at the corrected street and zip without the apartment. By the time the screen
        // closes, the server holds the new address and a single wrong_address incident.
        server = DriverApiServer.start(8089, "stubs/server-data.json");
        address.findViewById(R.id.mapCorrectAddressBtn).performClick();
        assertEquals("http://maps.google.com?q=77 Pine St 94108", startedIntents().get(0).getDataString());
        waitUntil("the help screen to close", help::isFinishing);
        assertFalse(address.isShowing());
        JsonObject customerAddress = server.record("customer_addresses", 1);
        assertEquals("77 Pine St", customerAddress.get("address").getAsString());
        assertEquals("9", customerAddress.get("apt_num").getAsString());
        assertEquals("94108", customerAddress.get("zip_code").getAsString());
        assertEquals(List.of("wrong_address"), incidents(101));
    }

    @Test
    public void atTheCustomerEachProblemIsRecordedAndTheRestaurantCanBeCalled() throws Exception {
        View card = openActiveCard("At Customer", "102:At Restaurant", "102:Picked Up", "101:At Customer");
        AtCustomerHelpActivity help = openHelp(card, AtCustomerHelpActivity.class);
        prompt(help, R.id.AtCustButtonMissingFood);
        // Neither the missing-food prompt nor the not-answering prompt below gets a tap, yet both
        // incidents are expected, so opening those prompts is enough to record them.
        Dialog notHome = prompt(help, R.id.AtCustButtonCustomerNotHome);
        assertEquals("Customer: Alex Kim", ((TextView) notHome.findViewById(R.id.custNotHomeCustName)).getText().toString());
        notHome.findViewById(R.id.AtCustCallRestaurant).performClick();
        assertEquals("tel:4155550101", dialled(startedIntents().get(0)));
        prompt(help, R.id.AtCustButtonCustomerNotAnswering);
        prompt(help, R.id.AtCustButtonCustomerCancelledOrder).findViewById(R.id.cancelledFoodCallRestaurant).performClick();
        assertEquals("tel:4155550101", dialled(startedIntents().get(0)));
        // The incidents reach the server asynchronously, so the test waits for all four before
        // checking their names in any order.
        waitUntil("four incidents", () -> incidents(101).size() == 4);
        assertTrue(incidents(101).containsAll(List.of("missing_food", "cust_not_home", "cust_not_answering", "cust_cancelled_order")));

        Dialog address = prompt(help, R.id.AtCustButtonIncorrectAddress);
        ((TextView) address.findViewById(R.id.correctStreetAddressTxt)).setText("90 King St");
        ((TextView) address.findViewById(R.id.correctZipAddress)).setText("94107");
        address.findViewById(R.id.postCorrectAddressButton).performClick();
        waitUntil("the help screen to close", help::isFinishing);
        assertEquals("90 King St", server.record("customer_addresses", 1).get("address").getAsString());
        assertTrue(incidents(101).contains("wrong_address"));

        // On a second visit, tapping map without editing the address still closes both the screen
        // and the address prompt.
        help = openHelp(card, AtCustomerHelpActivity.class);
        address = prompt(help, R.id.AtCustButtonIncorrectAddress);
        address.findViewById(R.id.mapCorrectAddressBtn).performClick();
        waitUntil("the help screen to close", help::isFinishing);
        assertFalse(address.isShowing());
    }
}
