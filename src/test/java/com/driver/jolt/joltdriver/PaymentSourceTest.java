/*
 * Checks the screen where a driver reports that order 102 was paid with a different source than
 * recorded. openPaymentScreen logs in, opens the screen with the order fetched through
 * ReceiptUploadTest.orderFromServer, and waits for the progress dialog that loads the current
 * source to close. One test switches the source to credit card and checks the server's order and
 * incident. The other stops the server first and expects an error toast and no incident.
 */
package com.driver.jolt.joltdriver;

import static com.driver.jolt.joltdriver.ReceiptUploadTest.orderFromServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.PaymentSourceIncorrectActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class PaymentSourceTest extends AppTestCase {

    private PaymentSourceIncorrectActivity openPaymentScreen() {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        Intent intent = new Intent(app, PaymentSourceIncorrectActivity.class).putExtra("order", orderFromServer(102));
        PaymentSourceIncorrectActivity activity = Robolectric.buildActivity(PaymentSourceIncorrectActivity.class, intent).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("the current source", () -> !progress.isShowing());
        // Idling the main looper for 100 ms lets any work posted after the dialog closes run
        // before the buttons are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    @Test
    public void anotherSourceIsReportedForTheOrder() {
        PaymentSourceIncorrectActivity activity = openPaymentScreen();
        assertEquals("Original Payment: Cash", ((TextView) activity.findViewById(R.id.originalPaymentText)).getText().toString());
        Button credit = activity.findViewById(R.id.ButtonPayment2);
        assertEquals("Credit Card", credit.getText().toString());
        // Submitting before a new source is picked sends nothing, so the order still has no
        // incidents.
        activity.findViewById(R.id.btnSubmitNewSrc).performClick();
        assertFalse(server.order(102).has("incidents"));
        credit.performClick();
        activity.findViewById(R.id.btnSubmitNewSrc).performClick();
        waitUntil("the report", activity::isFinishing);
        JsonObject order = server.order(102);
        // The order now holds the new payment type, and the first incident keeps the old one.
        assertEquals("credit", order.get("orderpaymenttype").getAsString());
        assertEquals("cash", order.getAsJsonArray("incidents").get(0).getAsJsonObject().get("old_payment_type").getAsString());
    }

    @Test
    public void aReportTheServerNeverGotIsShownAsAnError() {
        PaymentSourceIncorrectActivity activity = openPaymentScreen();
        activity.findViewById(R.id.ButtonPayment2).performClick();
        // Stopping the server before submitting makes the request fail; the screen still finishes
        // and reports the failure as a toast starting with "Server error:".
        server.stop();
        activity.findViewById(R.id.btnSubmitNewSrc).performClick();
        waitUntil("the failed report", activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server error:"));
        assertFalse(server.order(102).has("incidents"));
    }
}
