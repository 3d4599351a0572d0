package com.driver.jolt.joltdriver;

import static com.driver.jolt.joltdriver.ReceiptUploadTest.answerGallery;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.asUploaded;
import static com.driver.jolt.joltdriver.ReceiptUploadTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.widget.DatePicker;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.ShowUpdateInfoActivity;
import com.driver.jolt.joltdriver.common.Global;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.LocalDate;

public class DriverInfoUploadTest extends AppTestCase {

    @Test
    public void expiringLicenceIsRenewedWithItsImageAndDate() throws IOException {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        String expiring = LocalDate.now().plusDays(10).toString();
        Global.licenseexpiration = expiring;
        Global.licenseExpirationWarning = true;
        ShowUpdateInfoActivity activity = Robolectric.setupActivity(ShowUpdateInfoActivity.class);
        assertEquals("Your Driver's License expires soon.", ((TextView) activity.findViewById(R.id.updateInfoText)).getText().toString());
        assertEquals("Expiration Date: " + expiring, ((TextView) activity.findViewById(R.id.expirationDateText)).getText().toString());
        activity.findViewById(R.id.btnSubmitNewInfo).performClick();
        assertFalse(server.driver(1).has("info_uploads"));
        activity.findViewById(R.id.chooseTheExistingImg).performClick();
        byte[] photo = jpeg(Color.CYAN);
        answerGallery(activity, photo);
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
}
