/*
 * Handles the new-order push. It stores the message's pending_orders_count in the shared Constants
 * field, then takes one of two paths. If Global.appIsVisible is true, it forwards the count in a
 * "jolt_main" broadcast and returns. Otherwise it posts a notification that opens MainAppContainer
 * with a "Pending" extra.
 */
package com.driver.jolt.joltdriver.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.MainAppContainer;

/**
 * Receives the push message of new orders. Its "pending_orders_count" goes to the open main screen
 * through the "jolt_main" broadcast, or else a notification opens the main screen on the pending tab.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "jolt_orders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The count is stored before the branch, so both paths and any later reader of Constants
        // see the newest value; a push without the extra stores null.
        Constants.pending_orders_count = intent.getStringExtra("pending_orders_count");

        if (Global.appIsVisible) {
            context.sendBroadcast(new Intent("jolt_main")
                    .putExtra("pending_orders_count", Constants.pending_orders_count));
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0. Creating the channel again on each push
        // with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "New orders",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent openPending = new Intent(context, MainAppContainer.class).putExtra("Pending", "Pending");
        openPending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openPending,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes each push replace the earlier notification instead of adding
        // another; setAutoCancel removes it once tapped.
        notificationManager.notify(1, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("New pending order detected")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
