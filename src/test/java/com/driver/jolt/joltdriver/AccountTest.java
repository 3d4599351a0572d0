/*
 * Robolectric tests of the login screen's forgot-password flow against the test server. A valid
 * email asks for confirmation, sends the reset and shows the server's confirmation. A malformed
 * email is refused on the field before any dialog appears. An unknown email reaches the server,
 * and the server's error is shown.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.driver.jolt.joltdriver.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends ScreenTestCase {

    /**
     * Opens a fresh login screen, types the email and taps forgot password; callers then confirm
     * with YesButton or check the refusal.
     */
    private LoginActivity forgotPassword(String email) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.ButtonForgotPassword).performClick();
        return activity;
    }

    @Test
    public void forgotPasswordAsksThenSendsTheResetAndConfirms() {
        forgotPassword("driver@example.com");
        press(R.id.YesButton);
        waitForMessage("A password reset email was sent to driver@example.com.");
        // Exactly one reset request on driver 1's record shows that the confirmation sent the
        // request once.
        assertEquals(1, server.driver(1).getAsJsonArray("password_reset_requests").size());
    }

    @Test
    public void forgotPasswordRefusesABadEmailAndReportsAnUnknownOne() {
        LoginActivity activity = forgotPassword("driver@");
        assertEquals(activity.getString(R.string.error_invalid_email),
                ((EditText) activity.findViewById(R.id.email)).getError().toString());
        // A refused email must not open the confirmation dialog at all.
        assertNull(dialogWith(R.id.YesButton));

        forgotPassword("nobody@example.com");
        press(R.id.YesButton);
        waitForMessage("Response from server: No driver account uses nobody@example.com");
    }
}
