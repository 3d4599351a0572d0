/*
 * Drives the login form through Robolectric. Each test fills the email and password fields and
 * clicks sign-in through submit. It then checks either what was stored after the server answered
 * or the errors left on the form. A successful login is confirmed by reading the driver's fields
 * back through fresh Settings and SessionManager objects on the app context. The failure cases
 * check that no driver id is stored and that an error dialog or a field error appears.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.LoginActivity;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.common.Settings;
import com.driver.jolt.joltdriver.util.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestCase {

    /**
     * Builds a fresh, fully set-up LoginActivity on every call, types both fields and clicks
     * sign-in. It returns the activity so callers can wait on it or read its views after the
     * click.
     */
    private LoginActivity submit(String email, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensTheMainScreen() {
        LoginActivity activity = submit("driver@example.com", "Secret123");
        // The login activity finishing is the signal that login succeeded, so the started intents
        // are only read after this wait.
        waitUntil("the main screen", () -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips queued intents that name no component until it reaches the one naming the next
        // screen; if the queue runs out, next is null and the assertion below throws.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainAppContainer.class.getName(), next.getComponent().getClassName());
        // New Settings and SessionManager instances only see what the login wrote to storage, not
        // what the activity merely held in memory.
        Settings settings = new Settings(app);
        assertEquals(1, settings.getDriverID());
        assertEquals("driver@example.com", settings.getEmail());
        assertEquals(true, settings.getAvailable());
        SessionManager session = new SessionManager(app);
        assertEquals("AKIASTUBDRIVER1", session.getAwsKey());
        assertEquals("stub-secret-driver-1", session.getAwsSecretKey());
    }

    @Test
    public void wrongPasswordKeepsTheDriverOnTheForm() {
        LoginActivity activity = submit("driver@example.com", "Wrong123");
        // Captures the progress dialog right after the click; once it is hidden the server has
        // answered, and the latest dialog after that is the error dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("the server's answer", () -> !progress.isShowing());
        assertFalse(activity.isFinishing());
        // A driver id of 0 means nothing was stored for the rejected login.
        assertEquals(0, new Settings(app).getDriverID());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.error_bad_login_title), shadowOf(error).getTitle().toString());
        // The message is a fixed prefix followed by the server's own error text.
        assertEquals("Response from server: Invalid email or password",
                ((TextView) error.findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void badEmailsAreRefusedOnTheFormWithoutAServerCall() {
        // Each click in this test must be refused by the form itself, with its own error each
        // time: an empty email, an email with no at sign, one that ends at the at sign, and a
        // valid email with an empty password.
        LoginActivity activity = submit("", "Secret123");
        EditText email = activity.findViewById(R.id.email);
        assertEquals(activity.getString(R.string.error_field_required), email.getError().toString());
        email.setText("driver.example.com");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email_not_even_close), email.getError().toString());
        email.setText("driver@");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        ((EditText) activity.findViewById(R.id.password)).setText("");
        email.setText("driver@example.com");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(activity.getString(R.string.error_invalid_password),
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        // No dialog at all means no progress dialog was shown, so no request went to the server.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
