/*
 * Checks how the app handles push messages: device registration on first start, and new-order
 * messages that arrive while the main screen is open, while it isn't, and with a non-numeric
 * count. push finds the receiver the app declares for the receive action, checks the permission it
 * requires, and calls its onReceive directly with the message. The results are read from the main
 * screen's views, started intents, posted notifications and the server's driver record.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.driver.jolt.joltdriver.activity.RouteOverviewActivity;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.common.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppTestCase {

    /** Delivers a new-order push message to the receiver the app declares for it, as the push service does. */
    private void push(String pendingOrdersCount) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("pending_orders_count", pendingOrdersCount);
        // Uses only the first matching receiver; if the app declares none, get(0) throws.
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(message, 0).get(0).activityInfo;
        assertEquals("com.google.android.c2dm.permission.SEND", receiver.permission);
        ((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance()).onReceive(app, message);
    }

    /** Waits until the main screen shows the new pending count and has opened the route overview. */
    private static void assertCountShownAndOverviewOpened(MainAppContainer main, String count) {
        TextView newPendingCount = main.findViewById(R.id.txtNewPendingCount);
        waitUntil("the new pending count", () -> newPendingCount.getText().toString().equals(count));
        // Skips queued intents that name no component; the first one that does must open the route
        // overview.
        Intent started = shadowOf(main).getNextStartedActivity();
        while (started.getComponent() == null) {
            started = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(RouteOverviewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstStartRegistersTheDeviceAndStoresTheAcceptedId() {
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        Settings settings = new Settings(app);
        // An empty stored registration id is the first-start case, and the wait ends once a
        // non-empty id has been stored.
        settings.setRegistrationId("");
        Robolectric.buildActivity(MainAppContainer.class).setup();
        waitUntil("the stored registration id", () -> !settings.getRegistrationId().isEmpty());
        String registrationId = server.driver(1).get("registration_id").getAsString();
        // The id the server recorded must start with the sender-id prefix and equal the stored
        // one, and the server must flag the driver's device as android.
        assertTrue(registrationId.startsWith("YOUR_GCM_SENDER_ID:"));
        assertEquals(registrationId, settings.getRegistrationId());
        assertEquals("yes", server.driver(1).get("android").getAsString());
    }

    @Test
    public void pushWhileTheAppIsOpenShowsTheCountAndTheRouteOverview() throws Exception {
        MainAppContainer main = openMainScreen();
        push("2");
        // The count arrives as "2" and is shown in brackets.
        assertCountShownAndOverviewOpened(main, "(2)");
    }

    @Test
    public void pushWhileTheAppIsHiddenNotifiesAndItsIntentOpensThePendingOrders() throws Exception {
        // No screen is open and no driver is logged in yet, so the message becomes a notification
        // whose content intent targets the main screen with the "Pending" extra.
        push("3");
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainAppContainer.class.getName(), opened.getComponent().getClassName());
        assertEquals("Pending", opened.getStringExtra("Pending"));
        // Opening that intent after logging in shows the count and the overview, and the shared
        // pending count is then reset to "0".
        logIn(1, "AKIASTUBDRIVER1", "stub-secret-driver-1");
        assertCountShownAndOverviewOpened(Robolectric.buildActivity(MainAppContainer.class, opened).setup().get(), "(3)");
        assertEquals("0", Constants.pending_orders_count);
    }

    @Test
    public void nonNumericCountIsShownAsAMessageWithoutTheOverview() throws Exception {
        MainAppContainer main = openMainScreen();
        push("soon");
        // A non-numeric count is shown as the dialog's message text; the null check is there
        // because the latest dialog may lack that view.
        waitUntil("the message", () -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage);
            return message != null && message.getText().toString().equals("soon");
        });
        Intent started;
        // Drains every intent started since, and none of them may target the route overview.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            assertNotEquals(new ComponentName(app, RouteOverviewActivity.class), started.getComponent());
        }
    }
}
