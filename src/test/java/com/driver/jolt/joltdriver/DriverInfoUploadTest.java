/*
 * Checks the screen that renews an expiring or expired driver document. The warning or cutoff
 * flags and the expiration dates in Global choose the text shown. A submit with an image and a
 * date adds an info upload record to the driver on the server replacement and stores the image
 * bytes in the driver-info bucket. PathlessGallery is a content provider whose rows hold only
 * nulls, so a picked image from it can only be read through the content resolver, not through a
 * file path.
 */
package com.driver.jolt.joltdriver;

import static com.driver.jolt.joltdriver.ReceiptUploadTest.answerGallery;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.asUploaded;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.ShowUpdateInfoActivity;
import com.driver.jolt.joltdriver.common.Global;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;

public class DriverInfoUploadTest extends AppTestCase {

    /** A gallery that knows no file path for its images: their DATA column is null. The test serves their bytes. */
    public static class PathlessGallery extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each query answers one row with every requested column null, so a DATA column lookup
            // yields null whatever the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }

        public String getType(Uri uri) {
            // Reports every uri as a JPEG.
            return "image/jpeg";
        }

        /**
         * Inserts, deletes and updates change nothing; the tests only read from this provider.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void expiringLicenceIsRenewedWithItsImageAndDate() throws IOException {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        // The date is ten days ahead and the warning flag is set, as for a license that is
        // expiring rather than already expired.
        String expiring = LocalDate.now().plusDays(10).toString();
        Global.licenseexpiration = expiring;
        Global.licenseExpirationWarning = true;
        ShowUpdateInfoActivity activity = Robolectric.setupActivity(ShowUpdateInfoActivity.class);
        assertEquals("Your Driver's License expires soon.", ((TextView) activity.findViewById(R.id.updateInfoText)).getText().toString());
        assertEquals("Expiration Date: " + expiring, ((TextView) activity.findViewById(R.id.expirationDateText)).getText().toString());
        // Submitting before an image is chosen must send nothing, so the driver has no
        // info_uploads yet.
        activity.findViewById(R.id.btnSubmitNewInfo).performClick();
        assertFalse(server.driver(1).has("info_uploads"));
        activity.findViewById(R.id.chooseTheExistingImg).performClick();
        byte[] photo = jpeg(Color.CYAN);
        answerGallery(activity, photo);
        // June 30 two years from now. DatePicker months count from zero, so June is passed as 5.
        LocalDate renewed = LocalDate.now().plusYears(2).withMonth(6).withDayOfMonth(30);
        ((DatePicker) activity.findViewById(R.id.newDateInfo)).updateDate(renewed.getYear(), 5, 30);
        activity.findViewById(R.id.btnSubmitNewInfo).performClick();
        waitUntil("the new licence", activity::isFinishing);
        JsonObject driver = server.driver(1);
        assertEquals(renewed.toString(), driver.get("licenseexpiration").getAsString());
        JsonArray uploads = driver.getAsJsonArray("info_uploads");
        assertEquals("license", uploads.get(0).getAsJsonObject().get("infotype").getAsString());
        assertArrayEquals(asUploaded(photo), server.s3Object("joltdriverinfo", uploads.get(0).getAsJsonObject().get("infourl").getAsString()));
    }

    @Test
    public void insuranceCutoffIsRenewedWithAnImageThatHasNoFilePath() throws IOException {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        Global.insuranceexpiration = LocalDate.now().minusDays(3).toString();
        Global.insuranceExpirationCutoff = true;
        // The license warning is set as well, yet the heading checked below names the insurance,
        // so the insurance cutoff wins over the license warning.
        Global.licenseExpirationWarning = true;
        ShowUpdateInfoActivity activity = Robolectric.setupActivity(ShowUpdateInfoActivity.class);
        assertEquals("Your Insurance info is out of date.", ((TextView) activity.findViewById(R.id.updateInfoText)).getText().toString());
        // Registers the pathless provider under its authority so that the content uri below
        // resolves to it.
        Robolectric.setupContentProvider(PathlessGallery.class, "pathless.gallery");
        Uri picked = Uri.parse("content://pathless.gallery/images/1");
        byte[] photo = jpeg(Color.MAGENTA);
        // Robolectric's content resolver serves the photo bytes for this uri; the provider itself
        // holds none.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        activity.findViewById(R.id.chooseTheExistingImg).performClick();
        answerGallery(activity, picked);
        activity.findViewById(R.id.btnSubmitNewInfo).performClick();
        waitUntil("the new insurance", activity::isFinishing);
        JsonObject upload = server.driver(1).getAsJsonArray("info_uploads").get(0).getAsJsonObject();
        assertEquals("insurance", upload.get("infotype").getAsString());
        assertArrayEquals(asUploaded(photo), server.s3Object("joltdriverinfo", upload.get("infourl").getAsString()));
    }
}
