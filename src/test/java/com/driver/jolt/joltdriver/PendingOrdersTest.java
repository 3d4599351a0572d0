/*
 * Covers the pending-deliveries tab. The tests check how each kind of offered order is drawn,
 * accepting and declining orders, the store-instructions message and its cap, and the hand-over to
 * the active tab when nothing is pending. pendingRows switches to the tab and waits for an exact
 * row count before rendering the rows. The tests therefore read either driver 1's five orders in
 * the server's order or driver 2's single order. Accepting and declining are checked against the
 * server's order records as well as on screen.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.fragment.ActiveDeliveriesFragment;
import com.driver.jolt.joltdriver.fragment.PendingDeliveriesFragment;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PendingOrdersTest extends ScreenTestCase {

    /**
     * The same text is used to wait for the accept message and to pre-seed the opt-out
     * preferences, so both uses must match.
     */
    private static final String TAQUERIA_INSTRUCTIONS = "Use the back door and ask for Marco at the pass.";

    /**
     * The pending tab's rows, in the server's order; driver 1's are 103 Preparation, 104 Entered,
     * 105 Future Accepted, 106 Assigned Standby and 107 Future.
     */
    private List<View> pendingRows(MainAppContainer main, int count) {
        // The wait only ends when the adapter count equals count exactly, which keeps rows from
        // being read before the server's list has loaded.
        PendingDeliveriesFragment pending = openTab(main, R.id.ButtonPendingDeliveries, PendingDeliveriesFragment.class);
        ListView list = pending.getView().findViewById(R.id.ListPendingDeliveries);
        waitUntil("the pending orders", () -> list.getAdapter().getCount() == count);
        return rows(list);
    }

    @Test
    public void pendingListShowsEachOfferedOrder() {
        List<View> rows = pendingRows(openMainScreen(), 5);
        View preparation = rows.get(0);
        // Name and address are joined by a newline; the drop-off text then adds subtotal and tip
        // after a blank line.
        assertEquals("Taqueria Sol\n2901 Mission St", text(preparation.findViewById(R.id.txtDelivery_Pickup)));
        assertEquals("Priya Shah\n1 Ferry Building \n\nSub: $18.20 Tip: $3.00",
                text(preparation.findViewById(R.id.txtDelivery_DropOff)));
        assertEquals("D/C: $4.50", text(preparation.findViewById(R.id.deliveryChargeValue)));
        // The payment icon depends on the order: prepaid for 103, cash for 104 and card for 105,
        // while the standby row's icon is INVISIBLE.
        assertEquals(R.drawable.prepaid, imageOf(preparation.findViewById(R.id.pendingDeliveryPaymentType)));
        View entered = rows.get(1);
        assertEquals("Chris Moore\n742 Noe St \n\nSub: $12.00 Tip: $2.50", text(entered.findViewById(R.id.txtDelivery_DropOff)));
        assertEquals(R.drawable.cash_payment, imageOf(entered.findViewById(R.id.pendingDeliveryPaymentType)));

        View futureAccepted = rows.get(2);
        // A future order that has already been accepted hides the accept and decline buttons and
        // shows the accepted row with its pickup time instead.
        assertEquals(View.GONE, futureAccepted.findViewById(R.id.TableRowPendingDeliveriesButtons).getVisibility());
        assertEquals(View.VISIBLE, futureAccepted.findViewById(R.id.TableRowFutureOrderAccepted).getVisibility());
        assertTrue(text(futureAccepted.findViewById(R.id.txtFutureOrderAccepted)).startsWith("Future Accepted:\nPickup At: "));
        assertEquals(R.drawable.card_payment, imageOf(futureAccepted.findViewById(R.id.pendingDeliveryPaymentType)));

        View standby = rows.get(3);
        // The standby row shows a fixed text in place of the drop-off and keeps its buttons.
        assertEquals("Stand By at Restaurant.", text(standby.findViewById(R.id.txtDelivery_DropOff)));
        assertEquals(View.INVISIBLE, standby.findViewById(R.id.pendingDeliveryPaymentType).getVisibility());
        assertEquals(View.VISIBLE, standby.findViewById(R.id.TableRowPendingDeliveriesButtons).getVisibility());
    }

    @Test
    public void acceptingAPreparationOrderShowsTheStoreInstructionsThenTheActiveTab() {
        MainAppContainer main = openMainScreen();
        pendingRows(main, 5).get(0).findViewById(R.id.ButtonAcceptDelivery).performClick();
        // Accepting 103 assigns it to driver 1 on the server and first shows the store's
        // instructions; the active tab appears only after OK is pressed.
        waitForMessage(TAQUERIA_INSTRUCTIONS);
        assertEquals(1, server.order(103).get("Driver_id").getAsInt());
        assertNull(main.getFragmentManager().findFragmentByTag("ActiveDeliveriesFragment"));

        press(R.id.OKButton);
        waitUntil("the active tab", () -> main.getFragmentManager().findFragmentByTag("ActiveDeliveriesFragment") != null);
    }

    @Test
    public void acceptingAnOrderAnotherDriverTookShowsTheServersAnswer() throws Exception {
        MainAppContainer main = openMainScreen();
        List<View> rows = pendingRows(main, 5);
        // Assigning 103 to driver 2 after the rows are drawn leaves a stale row. Accepting that
        // row shows the server's refusal, leaves the order with driver 2 and doesn't switch to the
        // active tab.
        serverPost("order_details/assignordertodriver_mobile", "orderid=103&driverid=2");
        rows.get(0).findViewById(R.id.ButtonAcceptDelivery).performClick();
        waitForMessage("Order 103 is already assigned");
        assertEquals(2, server.order(103).get("Driver_id").getAsInt());
        assertNull(main.getFragmentManager().findFragmentByTag("ActiveDeliveriesFragment"));
    }

    @Test
    public void storeInstructionsStopShowingAfterFifteenTimes() {
        // Pre-seeds the "jolt_opt-out" preferences with the instructions under key "3" and a count
        // of 15 under "3_count". With that count, accepting goes straight to the active tab with a
        // toast and no OK dialog.
        app.getSharedPreferences("jolt_opt-out", Context.MODE_PRIVATE).edit()
                .putString("3", TAQUERIA_INSTRUCTIONS).putInt("3_count", 15).commit();
        MainAppContainer main = openMainScreen();
        pendingRows(main, 5).get(0).findViewById(R.id.ButtonAcceptDelivery).performClick();
        waitUntil("the active tab", () -> main.getFragmentManager().findFragmentByTag("ActiveDeliveriesFragment") != null);
        assertTrue(ShadowToast.showedToast("Order accepted."));
        assertNull(dialogWith(R.id.OKButton));
    }

    @Test
    public void decliningAnOrderRemovesItFromThePendingList() {
        MainAppContainer main = openMainScreen();
        // Declining the second row, order 104, removes driver 1 from that order's offered_to list
        // on the server, and the list shrinks from 5 to 4.
        pendingRows(main, 5).get(1).findViewById(R.id.ButtonDeclineDelivery).performClick();
        waitUntil("the declined order to leave the list", () -> ((ListView) shownTab(main).getView()
                .findViewById(R.id.ListPendingDeliveries)).getAdapter().getCount() == 4);
        assertFalse(server.order(104).getAsJsonArray("offered_to").contains(new JsonPrimitive(1)));
        assertTrue(ShadowToast.showedToast("Order declined."));
    }

    @Test
    public void anEmptyPendingListHandsOverToTheActiveTab() {
        // Driver 2 has exactly one pending order; accepting it and pressing OK shows the active
        // tab.
        logIn(2, "AKIASTUBDRIVER2", "stub-secret-driver-2");
        MainAppContainer main = Robolectric.buildActivity(MainAppContainer.class).setup().get();
        pendingRows(main, 1).get(0).findViewById(R.id.ButtonAcceptDelivery).performClick();
        press(R.id.OKButton);
        waitUntil("the accepted order as active", () -> shownTab(main) instanceof ActiveDeliveriesFragment);

        // Keeps the current fragment so the wait can tell a new active fragment apart from this
        // one. Pressing the pending button with nothing pending must show a new active fragment
        // while the active button keeps the focus image.
        Fragment accepted = shownTab(main);
        main.findViewById(R.id.ButtonPendingDeliveries).performClick();
        waitUntil("the hand-over to the active tab",
                () -> shownTab(main) != accepted && shownTab(main) instanceof ActiveDeliveriesFragment);
        assertEquals(R.drawable.bottom_bar_delivery_focus, imageOf(main.findViewById(R.id.ButtonActiveDeliveries)));
        assertEquals(R.drawable.bottom_bar_pending, imageOf(main.findViewById(R.id.ButtonPendingDeliveries)));
    }
}
