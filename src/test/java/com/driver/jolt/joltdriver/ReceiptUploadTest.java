/*
 * Drives the receipt screen, CameraActivity, under Robolectric and checks what the test server
 * holds afterwards. orderFromServer fetches an order through the app's WebAPI interface and
 * rebuilds the DataActiveDelivery that the screen takes as its "order" extra. takePhoto and
 * answerGallery act as the camera and gallery apps: they take the intent the screen started,
 * supply a JPEG and feed back RESULT_OK. Stored receipts are compared with asUploaded of the same
 * photo, and order and address records are read back from the server.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.driver.jolt.joltdriver.activity.CameraActivity;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.Datum;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReceiptUploadTest extends AppTestCase {

    /** The order as the app builds it for its screens from the server's answer. */
    static DataActiveDelivery orderFromServer(int id) {
        // The reference carries the order out of the Retrofit callback; it stays null until
        // success runs, and that null is what the wait below tests.
        AtomicReference<Datum> answer = new AtomicReference<>();
        new RestAdapter.Builder().setEndpoint(Constants.URL).build().create(WebAPI.class).get_next_order(id, new Callback<ActiveOrders>() {
            public void success(ActiveOrders orders, Response response) {
                answer.set(orders.getData());
            }

            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitUntil("order " + id, () -> answer.get() != null);
        Datum data = answer.get();
        DataActiveDelivery order = new DataActiveDelivery();
        order.id = data.getId();
        order.CustomerAddress = data.getCustomerAddress();
        order.Phone = data.getCustomer().getPhoneNumber();
        // Each amount gets a leading dollar sign, so a subtotal of 15.00 becomes "$15.00".
        order.Subtotal = "$" + data.getSubtotal();
        order.DeliveryFee = "$" + data.getDeliveryFee();
        order.Tip = "$" + data.getGratuity();
        return order;
    }

    /** A small JPEG in one colour. */
    static byte[] jpeg(int color) {
        // The bitmap is saved at quality 90 and asUploaded saves at 70, so the tests compare the
        // server's bytes with asUploaded(photo), not with these.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The JPEG the app sends for a photo: decoded and compressed again at quality 70. */
    static byte[] asUploaded(byte[] photo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Undecodable input makes decodeByteArray return null, so this line throws rather than
        // returning bytes.
        BitmapFactory.decodeByteArray(photo, 0, photo.length).compress(Bitmap.CompressFormat.JPEG, 70, out);
        return out.toByteArray();
    }

    /** Opens the screen's camera and answers it as the camera app does, writing the photo where it asked. */
    static void takePhoto(Activity activity, Runnable openCamera, byte[] photo) throws IOException {
        // FileProvider keeps the folders of the run's first test, but each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // openCamera has to make the screen start the capture intent; getNextStartedActivity hands
        // back the oldest started intent not yet taken, so an earlier leftover intent would fail
        // the action check.
        openCamera.run();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path is joined to getFilesDir(), and the photo is written there before
        // the result is sent, as a camera app would do before returning.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), output.getPath()))) {
            out.write(photo);
        }
        // The result carries no data intent, so the screen has to read the photo from the file it
        // named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Answers the gallery request the screen started with a picked image file. */
    static void answerGallery(Activity activity, byte[] photo) throws IOException {
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(photo);
        }
        answerGallery(activity, Uri.fromFile(picked));
    }

    /** Answers the gallery request the screen started with the picked image's URI. */
    static void answerGallery(Activity activity, Uri picked) {
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private CameraActivity openReceiptScreen(DataActiveDelivery order) {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        Intent intent = new Intent(app, CameraActivity.class).putExtra("order", order);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    @Test
    public void photographedReceiptWithTipAndAddressTypeReachesTheServer() throws IOException {
        // Order 601's address is expected to be customer_addresses record 4 in the data file,
        // since that is the record the wait reads after the business icon is tapped.
        CameraActivity activity = openReceiptScreen(orderFromServer(601));
        activity.findViewById(R.id.receiptBusinessIcon).performClick();
        waitUntil("the address type", () -> server.record("customer_addresses", 4).get("address_type").getAsString().equals("business"));
        ((EditText) activity.findViewById(R.id.txtTip)).setText("650");
        byte[] photo = jpeg(Color.RED);
        // The runnable taps the receipt area, then item 0 of the chooser dialog, the camera; item
        // 1 picks the gallery in the next test.
        takePhoto(activity, () -> {
            activity.findViewById(R.id.linlay_signreceipt).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }, photo);
        activity.findViewById(R.id.ButtonYes).performClick();
        // The activity finishing is taken as the sign that the upload and the server call are
        // done, so the checks below run after it.
        waitUntil("the receipt", activity::isFinishing);
        JsonObject order = server.order(601);
        // The 650 typed into the tip field is expected on the order as gratuity "6.50".
        assertEquals("6.50", order.get("gratuity").getAsString());
        // receipturl on the order is the object key in the receiptsforjoltorders bucket, and the
        // stored bytes have to match the re-encoded photo exactly.
        assertArrayEquals(asUploaded(photo), server.s3Object("receiptsforjoltorders", order.get("receipturl").getAsString()));
    }

    @Test
    public void noImageIsRefusedAndAGalleryImageIsUploaded() throws IOException {
        DataActiveDelivery order = orderFromServer(601);
        order.Tip = "";
        CameraActivity activity = openReceiptScreen(order);
        assertEquals("", ((EditText) activity.findViewById(R.id.txtTip)).getText().toString());
        activity.findViewById(R.id.ButtonYes).performClick();
        // Submitting without an image must show the refusal dialog with its exact text, and after
        // OK nothing may be uploaded: the bucket has no keys and receipturl is still JSON null.
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals("Missing image of receipt to upload.",
                ((TextView) refusal.findViewById(R.id.txtMessage)).getText().toString());
        refusal.findViewById(R.id.OKButton).performClick();
        assertTrue(server.s3Keys("receiptsforjoltorders").isEmpty());
        assertTrue(server.order(601).get("receipturl").isJsonNull());
        activity.findViewById(R.id.linlay_signreceipt).performClick();
        // Item 1 of the chooser starts the gallery pick that answerGallery then consumes and
        // answers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        byte[] photo = jpeg(Color.BLUE);
        answerGallery(activity, photo);
        activity.findViewById(R.id.ButtonYes).performClick();
        waitUntil("the receipt", activity::isFinishing);
        assertArrayEquals(asUploaded(photo), server.s3Object("receiptsforjoltorders", server.order(601).get("receipturl").getAsString()));
    }
}
