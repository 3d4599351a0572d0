/*
 * Exercises the main screen once a driver is logged in. The tests cover the bottom-bar tabs and
 * their highlighting, opening a tab from the "Pending" extra, and the permission prompt. They also
 * cover the menu's logout, refresh and exit items, and how an expired licence is handled. Helpers
 * from ScreenTestCase open the screen, switch tabs and read views, and assertions then read shared
 * Global fields, stored Settings and the server's driver and order records. Each test's
 * expectations therefore depend on which driver it logs in as.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.LoginActivity;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.common.Settings;
import com.driver.jolt.joltdriver.fragment.PendingDeliveriesFragment;
import com.driver.jolt.joltdriver.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends ScreenTestCase {

    /**
     * A tab counts as highlighted only when its button shows the focus image and its label is
     * drawn in joltBlue; the test checks both.
     */
    private void assertHighlighted(MainAppContainer main, int buttonId, int focusImage, int labelId) {
        assertEquals(focusImage, imageOf(main.findViewById(buttonId)));
        assertEquals(main.getResources().getColor(R.color.joltBlue),
                ((TextView) main.findViewById(labelId)).getCurrentTextColor());
    }

    @Test
    public void bottomBarLoadsEachTabAndUpdatesShowThePendingCount() {
        MainAppContainer main = openMainScreen();
        // Driver 1 has five pending orders; waiting for that count ensures the server's data has
        // arrived before the Global fields are read.
        waitUntil("the pending count", () -> "5".equals(text(main.findViewById(R.id.PendingCount))));
        assertEquals("2099-12-31", Global.licenseexpiration);
        assertTrue(shownTab(main) instanceof SettingsFragment);
        assertHighlighted(main, R.id.ButtonSettings, R.drawable.bottom_bar_setup_focus, R.id.lblSettings);

        // Sets up a pending alarm clock and a formatted next-alarm string before the pending tab
        // opens; the check after opening the tab shows the string has been set to empty.
        app.getSystemService(AlarmManager.class).setAlarmClock(
                new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3600000, null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        android.provider.Settings.System.putString(app.getContentResolver(),
                android.provider.Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:00 AM");
        openTab(main, R.id.ButtonPendingDeliveries, PendingDeliveriesFragment.class);
        assertHighlighted(main, R.id.ButtonPendingDeliveries, R.drawable.bottom_bar_pending_focus, R.id.lblPending);
        assertEquals("", android.provider.Settings.System.getString(app.getContentResolver(),
                android.provider.Settings.System.NEXT_ALARM_FORMATTED));

        // The button is highlighted as soon as it is clicked, while the fragment is added later,
        // so the test waits for it by its tag.
        main.findViewById(R.id.ButtonActiveDeliveries).performClick();
        assertHighlighted(main, R.id.ButtonActiveDeliveries, R.drawable.bottom_bar_delivery_focus, R.id.lblActive);
        waitUntil("the active tab", () -> main.getFragmentManager().findFragmentByTag("ActiveDeliveriesFragment") != null);
    }

    @Test
    public void pendingExtraOpensThePendingTab() {
        // Logs in as driver 1 directly, without going through the login screen, before building
        // the activity with the extra.
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        Intent intent = new Intent(app, MainAppContainer.class).putExtra("Pending", "Pending");
        MainAppContainer main = Robolectric.buildActivity(MainAppContainer.class, intent).setup().get();
        waitUntil("the pending tab", () -> shownTab(main) instanceof PendingDeliveriesFragment);
        assertHighlighted(main, R.id.ButtonPendingDeliveries, R.drawable.bottom_bar_pending_focus, R.id.lblPending);
    }

    @Test
    public void missingPermissionsAreAskedForTogetherOnceAfterTheExplanation() {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        // Denies call-phone and camera and makes a rationale due for camera, so the screen first
        // shows an explanation dialog. Pressing its positive button and idling the main looper
        // lets the permission request go out.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<MainAppContainer> controller = Robolectric.buildActivity(MainAppContainer.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Both missing permissions are asked for in one request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA}, asked.requestedPermissions);

        // The system prompt closes with both denied for good, which resumes the screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // After a pause and resume with no rationale due, the screen must not ask again, since the
        // last request is still the same object. It must also go on to load the driver's orders.
        controller.pause().resume();
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
        waitUntil("the driver's orders", () -> Global.ActiveOrders.getData() != null);
    }

    @Test
    public void logOutMarksTheDriverUnavailableAndOpensTheLoginScreen() {
        MainAppContainer main = openMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Logout asks for confirmation, and YesButton confirms it.
        press(R.id.YesButton);
        waitUntil("the login screen", main::isFinishing);
        // After logout, driver 1's server record has available set to false and the stored driver
        // id is back to 0.
        assertFalse(server.driver(1).get("available").getAsBoolean());
        assertEquals(0, new Settings(app).getDriverID());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
    }

    @Test
    public void refreshFetchesTheServersChangesAndExitGoesHome() throws Exception {
        MainAppContainer main = openMainScreen();
        waitUntil("the pending count", () -> "5".equals(text(main.findViewById(R.id.PendingCount))));
        // Assigning order 103 to driver 2 on the server takes it off driver 1's list, so a refresh
        // should bring the count from 5 to 4.
        serverPost("order_details/assignordertodriver_mobile", "orderid=103&driverid=2");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitUntil("the new pending count", () -> "4".equals(text(main.findViewById(R.id.PendingCount))));

        shadowOf(main).clickMenuItem(R.id.action_exit);
        // Exit may start other intents first; these are skipped until the ACTION_MAIN intent,
        // which must carry the home category.
        Intent home = nextStartedActivity(main);
        while (!Intent.ACTION_MAIN.equals(home.getAction())) {
            home = nextStartedActivity(main);
        }
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void expiredLicenceMarksTheDriverUnavailableAndAsksForNewInfo() {
        // As the assertions show, driver 2's licence has expired while the insurance and
        // registration are still valid. The screen marks driver 2 unavailable both on the server
        // and in Settings.
        logIn(2, "AKIASTUBDRIVER2", "stub-secret-driver-2");
        MainAppContainer main = Robolectric.buildActivity(MainAppContainer.class).setup().get();
        waitUntil("the server to mark the driver unavailable", () -> !server.driver(2).get("available").getAsBoolean());
        assertTrue(Global.licenseExpirationCutoff);
        assertFalse(Global.insuranceExpirationCutoff || Global.registrationExpirationCutoff);
        assertFalse(new Settings(app).getAvailable());

        // The settings tab then shows the blocked status text and the update-info button, and
        // hides the status control.
        SettingsFragment settings = openTab(main, R.id.ButtonSettings, SettingsFragment.class);
        View screen = settings.getView();
        assertEquals("UNABLE TO ACCEPT WORK FROM YOU. YOU MUST UPDATE INFO.", text(screen.findViewById(R.id.view_driver_status)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.updateInfoButton).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.status_driver).getVisibility());
    }
}
