/*
 * Exercises the settings tab of the main screen against the test server. Each test opens the
 * container, switches to the tab with openTab, acts on its views and then checks the screen, the
 * server's copy of driver 1 and the app's Settings store. Besides availability, email and
 * password, it covers command words typed into the email field, the delivered-orders list with its
 * daily totals, failed history requests with the error banner, calling dispatch and signing out.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.driver.jolt.joltdriver.activity.LoginActivity;
import com.driver.jolt.joltdriver.activity.ShowDeliveredActivity;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.common.Settings;
import com.driver.jolt.joltdriver.fragment.SettingsFragment;
import com.driver.jolt.joltdriver.model.Orders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

public class SettingsTest extends ScreenTestCase {

    private MainAppContainer main;

    private View openSettings() {
        main = openMainScreen();
        return openTab(main, R.id.ButtonSettings, SettingsFragment.class).getView();
    }

    private void typeEmail(View screen, String email) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        screen.findViewById(R.id.UpdateEmail).performClick();
    }

    @Test
    public void availabilitySwitchTellsTheServerAndRecoloursTheStatus() {
        View screen = openSettings();
        ((Switch) screen.findViewById(R.id.status_driver)).setChecked(false);
        // Unchecking the switch must reach the server, turn the text to UNAVAILABLE, colour the
        // status strip driver_state_off and store false locally.
        waitUntil("the server to mark the driver unavailable", () -> !server.driver(1).get("available").getAsBoolean());
        waitUntil("the status text", () -> text(screen.findViewById(R.id.view_driver_status)).contains("UNAVAILABLE"));
        assertEquals(main.getResources().getColor(R.color.driver_state_off),
                ((ColorDrawable) screen.findViewById(R.id.the_visual_driver_status).getBackground()).getColor());
        assertFalse(new Settings(app).getAvailable());

        ((Switch) screen.findViewById(R.id.status_driver)).setChecked(true);
        waitUntil("the server to mark the driver available", () -> server.driver(1).get("available").getAsBoolean());
        // The full phrase is checked because "AVAILABLE" alone is also inside "UNAVAILABLE".
        waitUntil("the status text",
                () -> text(screen.findViewById(R.id.view_driver_status)).contains("You are currently AVAILABLE"));
        assertTrue(new Settings(app).getAvailable());
    }

    @Test
    public void changeEmailAsksThenStoresTheTypedAddress() {
        View screen = openSettings();
        typeEmail(screen, "dana.reyes@example.com");
        // The confirmation must quote the typed address before Yes is pressed; afterwards the
        // server and Settings both hold it.
        assertTrue(text(dialogWith(R.id.YesButton).findViewById(R.id.txtMessage)).contains("dana.reyes@example.com"));
        press(R.id.YesButton);
        waitForMessage("Your email address has been updated.");
        assertEquals("dana.reyes@example.com", server.driver(1).get("email").getAsString());
        assertEquals("dana.reyes@example.com", new Settings(app).getEmail());
    }

    @Test
    public void diagnosticCommandsShowAndClearTheStoredIds() {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        new Settings(app).setRegistrationId("");
        // The registration id was emptied before the container is built here, so the wait below
        // sees the device registered again; the tab shown first has to hold the email field, since
        // typeEmail uses its views.
        main = Robolectric.buildActivity(MainAppContainer.class).setup().get();
        View screen = shownTab(main).getView();
        waitUntil("the device registration", () -> !new Settings(app).getRegistrationId().isEmpty());
        String registrationId = new Settings(app).getRegistrationId();
        // "regid" must show the stored registration id, "id" the driver id 1, and "GCM" clears the
        // stored id; each message box is closed with OK before the next word.
        typeEmail(screen, "regid");
        waitForMessage(registrationId);
        press(R.id.OKButton);
        typeEmail(screen, "id");
        waitForMessage("1");
        press(R.id.OKButton);
        typeEmail(screen, "GCM");
        waitForMessage("RegID has been cleared.");
        assertEquals("", new Settings(app).getRegistrationId());
    }

    @Test
    public void changePasswordKeepsToItsRulesThenSendsTheNewPassword() {
        View screen = openSettings();
        screen.findViewById(R.id.buttonChangePass).performClick();
        Dialog dialog = dialogWith(R.id.submitChangePass);
        EditText typed = dialog.findViewById(R.id.passwordField1);
        typed.requestFocus();
        // Idling the main looper lets the focus request settle before keys arrive; A, B and DEL
        // then leave "a" in the field, lower case since no shift is held.
        shadowOf(Looper.getMainLooper()).idle();
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_DEL}) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("a", text(typed));
        // Each row is first field, second field and expected message; the rows break one rule
        // each: a mismatch, 7 characters in "Abcde12", no upper case, no digit. None of them may
        // change the server's password.
        String[][] refused = {{"Abcdef12", "Abcdef13", "Passwords must match."},
                {"Abcde12", "Abcde12", "Password must be 8 characters or greater in length."},
                {"abcdefg1", "abcdefg1", "Password must have lower and upper case letters."},
                {"abcdEFGH", "abcdEFGH", "Password must contain letters and numbers."}};
        for (String[] attempt : refused) {
            ((EditText) dialog.findViewById(R.id.passwordField1)).setText(attempt[0]);
            ((EditText) dialog.findViewById(R.id.passwordField2)).setText(attempt[1]);
            dialog.findViewById(R.id.submitChangePass).performClick();
            assertEquals(attempt[2], text(dialog.findViewById(R.id.validationText)));
        }
        assertEquals("Secret123", server.driver(1).get("password").getAsString());

        ((EditText) dialog.findViewById(R.id.passwordField1)).setText("Abcdef12");
        ((EditText) dialog.findViewById(R.id.passwordField2)).setText("Abcdef12");
        // Abcdef12 passes every rule: 8 characters, both cases, a digit, and both fields equal;
        // the same validationText view then carries the success message.
        dialog.findViewById(R.id.submitChangePass).performClick();
        waitUntil("the new password", () -> server.driver(1).get("password").getAsString().equals("Abcdef12"));
        assertEquals("Password changed successfully.", text(dialog.findViewById(R.id.validationText)));
    }

    @Test
    public void deliveredOrdersShowEachOrderAndTheDaysTotals() {
        View screen = openSettings();
        screen.findViewById(R.id.ButtonShowHistoricOrders).performClick();
        // The history screen is shown as a fragment in the container, and the wait also needs its
        // adapter to hold the three delivered orders.
        waitUntil("the delivered orders", () -> shownTab(main) instanceof ShowDeliveredActivity
                && ((ListView) shownTab(main).getView().findViewById(android.R.id.list)).getAdapter().getCount() == 3);
        // rows() lays the list out 1080 by 20000 so every row becomes a child; row 0 is the latest
        // delivery, since the server sorts most recent first.
        List<View> rows = rows(shownTab(main).getView().findViewById(android.R.id.list));
        View latest = rows.get(0);
        assertEquals("Bella Pizza", text(latest.findViewById(R.id.lblAddressTitle)));
        assertTrue(text(latest.findViewById(R.id.lblAddress)).startsWith("Chris Moore\n742 Noe St"));
        assertTrue(text(latest.findViewById(R.id.lblTime)).startsWith("Delivered At: "));
        assertEquals("Tip: $2.00", text(latest.findViewById(R.id.lblCompletedTip)));
        assertEquals("Fee: $4.00", text(latest.findViewById(R.id.lblCompletedFee)));
        assertEquals("Subtotal: $15.00", text(latest.findViewById(R.id.lblCompletedSubtotal)));
        assertEquals(View.GONE, latest.findViewById(R.id.lblTipTotal).getVisibility());
        View last = rows.get(2);
        // These totals cover the data file's deliveries within the past 24 hours, shown only on
        // the last row; the latest row alone adds 2.00 and 4.00 to them.
        assertEquals("Total Tips - Past 24 Hours: 11.75", text(last.findViewById(R.id.lblTipTotal)));
        assertEquals("Total Fees - Past 24 Hours: 15.50", text(last.findViewById(R.id.lblFeeTotal)));

        main.onBackPressed();
        waitUntil("the settings", () -> shownTab(main) instanceof SettingsFragment && shownTab(main).getView() != null);
        // Kept to compare by identity: the later wait passes only once a new answer has replaced
        // the list object.
        Orders shown = Global.DeliveredOrders;
        shownTab(main).getView().findViewById(R.id.ButtonShowHistoricOrders).performClick();
        waitUntil("the delivered orders", () -> shownTab(main) instanceof ShowDeliveredActivity);
        // Leaving before the second answer arrives; after it lands and 300 ms pass, settings must
        // still be shown, so a late answer does not bring the history back.
        main.onBackPressed();
        waitUntil("the delivered orders' answer", () -> Global.DeliveredOrders != shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shownTab(main) instanceof SettingsFragment);
    }

    @Test
    public void failedDeliveredOrdersRequestsCloseTheirProgressAndTheFifthShowsTheBanner() {
        openSettings();
        server.stop();
        for (int failure = 1; failure <= 5; failure++) {
            shownTab(main).getView().findViewById(R.id.ButtonShowHistoricOrders).performClick();
            // The latest dialog right after the click has to be the progress dialog, so it must be
            // shown before the failing request ends.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            waitUntil("the failure", () -> !progress.isShowing() && shownTab(main) instanceof ShowDeliveredActivity);
            main.onBackPressed();
            waitUntil("the settings", () -> shownTab(main) instanceof SettingsFragment && shownTab(main).getView() != null);
        }
        // Of the five failures, four show a "Historic Deliveries" dialog, and the error banner is
        // visible after the fifth.
        assertEquals(4, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> String.valueOf(shadowOf(dialog).getTitle()).contains("Historic Deliveries")).count());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ErrorBanner).getVisibility());
    }

    @Test
    public void callDispatcherDialsAndSignOutOpensTheLoginScreen() {
        View screen = openSettings();
        screen.findViewById(R.id.ButtonCallDispatch).performClick();
        // nextStartedActivity skips the overlay-permission settings intent, so the first other
        // intent must be the call.
        Intent call = nextStartedActivity(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555550100", call.getDataString());

        screen.findViewById(R.id.ButtonSignOut).performClick();
        // Sign-out needs a Yes in the confirmation; the container then finishes, the server marks
        // driver 1 unavailable and the login screen is started.
        press(R.id.YesButton);
        waitUntil("the login screen", main::isFinishing);
        assertFalse(server.driver(1).get("available").getAsBoolean());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
    }
}
