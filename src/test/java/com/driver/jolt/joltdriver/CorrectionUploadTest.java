/*
 * Drives the totals-correction screen for one order against the server replacement. It checks that
 * a corrected subtotal or tip, sent with a receipt image taken with the camera or picked from the
 * gallery, changes the order's totals on the server and stores the image bytes under the key its
 * newest incident records. openTotalsScreen logs driver 1 in, opens the screen with the order as
 * the server holds it, and waits for the pay-source progress dialog to close before any field is
 * touched. The last test checks that submit sends nothing without both an image and an amount.
 */
package com.driver.jolt.joltdriver;

import static com.driver.jolt.joltdriver.ReceiptUploadTest.takePhoto;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.answerGallery;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.asUploaded;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.jpeg;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.orderFromServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.TotalsIncorrectActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

public class CorrectionUploadTest extends AppTestCase {

    private TotalsIncorrectActivity openTotalsScreen(int orderId) {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        Intent intent = new Intent(app, TotalsIncorrectActivity.class).putExtra("order", orderFromServer(orderId));
        TotalsIncorrectActivity activity = Robolectric.buildActivity(TotalsIncorrectActivity.class, intent).setup().get();
        // The progress dialog shown during setup is captured now, so its isShowing tells when the
        // pay source has been loaded.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("the pay source", () -> !progress.isShowing());
        // One more 100 ms of the main looper lets tasks posted as the dialog closed run before the
        // test taps anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static JsonObject lastIncident(JsonObject order) {
        // The incident added by a submit is the last element of the order's incidents array: with
        // three incidents, index 2 is read.
        return order.getAsJsonArray("incidents").get(order.getAsJsonArray("incidents").size() - 1).getAsJsonObject();
    }

    @Test
    public void photographedSubtotalCorrectionReachesTheServer() throws IOException {
        TotalsIncorrectActivity activity = openTotalsScreen(101);
        assertEquals("Original Subtotal: $24.50", ((TextView) activity.findViewById(R.id.originalSubtotalText)).getText().toString());
        // Order 101 hides the tip field, unlike prepaid order 110 below, so only its subtotal can
        // be corrected.
        assertEquals(View.GONE, activity.findViewById(R.id.newTipField).getVisibility());
        byte[] photo = jpeg(Color.GREEN);
        takePhoto(activity, activity.findViewById(R.id.takeSubtotalPhoto)::performClick, photo);
        ((EditText) activity.findViewById(R.id.newSubtotalField)).setText("26.10");
        activity.findViewById(R.id.btnSubmitNewTotals).performClick();
        waitUntil("the corrected totals", activity::isFinishing);
        JsonObject order = server.order(101);
        assertEquals("26.10", order.get("subtotal").getAsString());
        // The gratuity stays at 4.00 because only the subtotal field was filled in.
        assertEquals("4.00", order.get("gratuity").getAsString());
        String key = lastIncident(order).get("receipturl").getAsString();
        assertArrayEquals(asUploaded(photo), server.s3Object("receiptsforjoltorders", key));
    }

    @Test
    public void prepaidOrderShowsTheTipAndSendsAPickedImage() throws IOException {
        TotalsIncorrectActivity activity = openTotalsScreen(110);
        View newTip = activity.findViewById(R.id.newTipField);
        assertEquals(View.VISIBLE, newTip.getVisibility());
        assertEquals("Original Tip: $5.50", ((TextView) activity.findViewById(R.id.originalTipText)).getText().toString());
        activity.findViewById(R.id.chooseExistingSubtotalImg).performClick();
        byte[] photo = jpeg(Color.YELLOW);
        answerGallery(activity, photo);
        ((EditText) newTip).setText("7.25");
        activity.findViewById(R.id.btnSubmitNewTotals).performClick();
        waitUntil("the corrected tip", activity::isFinishing);
        JsonObject order = server.order(110);
        assertEquals("7.25", order.get("gratuity").getAsString());
        // Here the subtotal stays at 33.10 and only the tip changes, to 7.25.
        assertEquals("33.10", order.get("subtotal").getAsString());
        assertArrayEquals(asUploaded(photo), server.s3Object("receiptsforjoltorders", lastIncident(order).get("receipturl").getAsString()));
    }

    @Test
    public void submitNeedsAnImageAndAnAmount() throws IOException {
        TotalsIncorrectActivity activity = openTotalsScreen(101);
        TextView error = activity.findViewById(R.id.errorText);
        ((EditText) activity.findViewById(R.id.newSubtotalField)).setText("26.10");
        // With an amount but no image, submit stops at the image check.
        activity.findViewById(R.id.btnSubmitNewTotals).performClick();
        assertEquals("Must add image.", error.getText().toString());
        ((EditText) activity.findViewById(R.id.newSubtotalField)).setText("");
        activity.findViewById(R.id.chooseExistingSubtotalImg).performClick();
        answerGallery(activity, jpeg(Color.BLACK));
        // With an image but an empty amount, the amount check fails instead. Neither attempt
        // uploads anything or changes the subtotal, as the last two assertions show.
        activity.findViewById(R.id.btnSubmitNewTotals).performClick();
        assertEquals("Must add a corrected amount.", error.getText().toString());
        assertTrue(server.s3Keys("receiptsforjoltorders").isEmpty());
        assertEquals("24.50", server.order(101).get("subtotal").getAsString());
    }
}
